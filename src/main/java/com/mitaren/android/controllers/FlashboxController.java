package com.mitaren.android.controllers;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.adapters.FlashboxAdapter;
import com.mitaren.android.async.CancelCountdownTask;
import com.mitaren.android.async.SendFlashbackTask;
import com.mitaren.android.broadcast_receivers.ConnectionReceiver;
import com.mitaren.android.database.DBReadTask;
import com.mitaren.android.database.DBWriteTask;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.utils.AnimationUtil;
import com.mitaren.android.utils.NotificationUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that keep the in-memory Flashbox, its list view and the database in step. All
 * state is reached through the context's application context, which must be a
 * MitarenApplication, or the casts throw ClassCastException.
 */
public class FlashboxController {

	/**
	 * Action of the broadcast sent by sendBroadcast. Receivers must match this string exactly,
	 * spelling included.
	 */
	public static final String BROADCAST_INTENT = "com.mitaren.android.broadcast_recievers.SEND_FLASHBACKS";
	
	public static int max_items = 5;
	private static final String TAG = "FlashboxController";
	
	/**
	 * Gives the application a flashbox and adapter when a flashback starts without the home
	 * screen, from a share or the widget.
	 */
	public static void setUpFlashboxWithoutHome(Context context) {
		MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		//have to test for both flashbox and flashboxAdapter
		if (appState.getFlashbox() == null) {
			appState.setFlashbox(MitarenApplication.base_flashbox);
			appState.getFlashbox().header.setName(MitarenApplication.HEADER_SHARE_NAME);
			appState.setFlashboxAdapter(new FlashboxAdapter(context));
			FlashboxController.notifyDataChanged(appState.getHandler());
		}
		else if (appState.getFlashboxAdapter() == null) {
			appState.setFlashboxAdapter(new FlashboxAdapter(context));
			FlashboxController.notifyDataChanged(appState.getHandler());
		}
	}

	/**
	 * Sends Broadcast 
	 * {@link HomeActivity} is the host. 
	 * @param homeActivity
	 */
	public static void sendBroadcast(HomeActivity homeActivity){
		// The intent carries only an action, so any receiver registered for BROADCAST_INTENT picks
		// it up.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_INTENT);
		homeActivity.sendBroadcast(intent);
	}
	
	/**
	 * Attempts to send each of the unsent items queued in {@link Flashbox}
	 * 1. Get the Flashbox and check if it null
	 * 2. Get a list of all queued items and send them in order
	 * @param context
	 * @param handler 
	 */
	public static void sendAllUnsentItems(final Context context, Handler handler) {
		
		final MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		Boolean allSent = true;
		Flashbox flashbox = appState.getFlashbox();
		// A null flashbox, or one with no unsent ids, disables the connection receiver because
		// there is nothing left to send.
		if(flashbox != null){
			final List<Long> ids = flashbox.getAllUnsentFlashbackIDs();
			Log.d(TAG, "ids is empty: " + ids.isEmpty());
			// The toast is posted through the handler so it runs on that handler's thread. It
			// shows once per batch, not once per item.
			if(!ids.isEmpty()){
				handler.post(new Runnable() {
	    			
	    			@Override
	    			public void run() {
	    				ToastController.startSendingFromServiceToast(context);
	    			}
	    		});
				Iterator<Long> iter = ids.iterator();
				while(iter.hasNext()){
					
					// The && short-circuits. After the first false from startSendFlashbackTask,
					// the remaining ids are still taken from the iterator but not passed to it in
					// this call.
					Long id = iter.next();
					allSent = allSent && FlashbackController.startSendFlashbackTask(context, 
																		 appState.getFlashbackFromId(id),
																		 true);
				}
			}else{
				//Stop Broadcast Receiver;
				FlashboxController.listenForConnection(context, false);
			}
		}else{
			//Stop Broadcast Receiver;
			FlashboxController.listenForConnection(context, false);
		}
	
	}
	/**
	 * Adds a sent item to Flashbox View and notifies the SQL Database of changes
	 * 1. Changes the status of FlashboxItem to sent
	 * 2. Saves Flashbox to MitarenApplication
	 * 3. Notify Database Changed
	 * @param appState Global state variables
	 * @param flashboxId ID of item sent
	 * @param context Context
	 */
	public static void addSentItem(MitarenApplication appState, long flashboxId, Context context, int user_id) {
		//Get Flashbox
		Flashbox flashbox = appState.getFlashbox();
		// Assumes flashboxId is present in the flashbox. The result is used without a null check.
		FlashboxItem flashboxItem = flashbox.get(flashboxId);
		//Get HomeActivity
		HomeActivity ha = appState.getHomeActivity();
		
		//Set timestamp
		flashboxItem.setTimestamp(MitarenApplication.getTimestamp());
		// Cleared here. offlineSave sets this flag when a send fails for lack of network.
		flashboxItem.pendingFlashbackFlag = false;
		
		// With no HomeActivity attached, the status still changes to sent, but without animation.
		if(ha != null){
			//Animate change before determining status
			flashbox.changeStatus(flashboxItem, Flashbox.FLASHBOX_STATUS_TYPE_SENT, new AnimationUtil(context, ha.lv_flashbox));
		}else{
			flashbox.changeStatus(flashboxItem, Flashbox.FLASHBOX_STATUS_TYPE_SENT);
		}
		//Update flashbox and listview
		appState.setFlashbox(flashbox, false);
		// Invalidated after setFlashbox so the list redraws from the stored flashbox.
		appState.getFlashboxAdapter().notifyDataSetInvalidated();
		
		//Save FlashboxItem state in database
		Log.d("DBService", "ADD SENT ITEM");
		// Written last, after the timestamp and sent status are set in memory, so the database
		// write sees the sent state.
		FlashboxController.addSentItemToDB(context, flashboxItem, appState.getFlashbackFromId(flashboxItem.getFlashbackId()), user_id);
	}
	
	/**
	 * Moves the item to the failed list, where a tap sends it again, and persists it with
	 * ADD_ITEM and ADD_FLASHBACK.
	 */
	public static void addFailedItem(MitarenApplication appState, long flashboxId, Context context, int user_id) {
		//Get Flashbox
		Flashbox flashbox = appState.getFlashbox();
		FlashboxItem flashboxItem = flashbox.get(flashboxId);
		flashbox.changeStatus(flashboxItem, Flashbox.FLASHBOX_STATUS_TYPE_FAILED);
		//Get HomeActivity
		appState.getHomeActivity();
		Flashback flashback = appState.getFlashbackFromId(flashboxItem.getFlashbackId());
		
		//Update flashbox and listview
		appState.setFlashbox(flashbox, false);
		appState.getFlashboxAdapter().notifyDataSetInvalidated();
		
		//Save FlashboxItem state in database
		FlashboxController.addItemToDB(context, flashboxItem, flashback, user_id);
	}
	
	/**
	 * Hidden items are removed from the flashbox and the database. Other items only get
	 * cancelledFlag and stay in memory.
	 */
	public static void addCancelledItem(MitarenApplication appState, long flashboxId, Context context, int user_id) {
		//Get Flashbox
		Flashbox flashbox = appState.getFlashbox();
		FlashboxItem flashboxItem = flashbox.get(flashboxId);
		
		//Get Flashback
		Flashback flashback = appState.getFlashbackFromId(flashboxItem.getFlashbackId());
		//Hidden items are removed with an animation, others are only flagged as cancelled
		if(flashboxItem.hiddenFlag){
			// Requires a non-null HomeActivity here, unlike addSentItem, which checks for it.
			AnimationUtil au = new AnimationUtil(context, appState.getHomeActivity().lv_flashbox);
			// Order matters: onPreDelete runs before the item leaves the flashbox, and
			// animateDelete runs after.
			au.onPreDelete(flashboxItem);
			flashbox.removeItem(flashboxItem, Flashbox.FLASHBOX_STATUS_TYPE_SENDING);
			au.animateDelete();
			deleteItemFromDB(context, flashboxItem, flashback);
		}else{
			flashboxItem.cancelledFlag = true;
		}
		appState.setFlashbox(flashbox);
	}
	
	/**
	 * Uses the shared thread pool when appstate reports later than Honeycomb, so database tasks
	 * can run in parallel. Otherwise it uses plain execute.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void executeTask(Context context, DBWriteTask task, Boolean[] params){
		// Execute the async task
        // Do an honecomb check for multi threading
		MitarenApplication appstate = (MitarenApplication) context.getApplicationContext();
        if (appstate.isLaterThanHoneycomb()) {
        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
        	task.execute(params);
        }
	}
	
	/**
	 * Same dispatch as the DBWriteTask overload. It needs its own overload because the task types
	 * are separate.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void executeTask(Context context, DBReadTask task, Boolean[] params){
		// Execute the async task
        // Do an honecomb check for multi threading
		MitarenApplication appstate = (MitarenApplication) context.getApplicationContext();
        if (appstate.isLaterThanHoneycomb()) {
        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
        	task.execute(params);
        }
	}
	
	/**
	 * Creates a {@link DBWriteTask} with correct parameters and executes it
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void addItemToDB(Context context, FlashboxItem flashboxItem, int user_id) {
		DBWriteTask task = new DBWriteTask(context, flashboxItem, null, user_id);
		// PARAM_BASE is cloned so setting flags never changes the shared template array that every
		// task starts from.
		Boolean[] params = DBWriteTask.PARAM_BASE.clone();
		// Only ADD_ITEM is set, and the task gets no Flashback.
		params[DBWriteTask.ADD_ITEM] = true;
		//Execute the async task
        //Do an honeycomb check for multi threading
		executeTask(context, task, params);
	}
	
	/**
	 * Creates a {@link DBWriteTask} with correct parameters and executes it
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void addSentItemToDB(Context context, FlashboxItem flashboxItem, Flashback flashback, int user_id) {
		DBWriteTask task = new DBWriteTask(context, flashboxItem, flashback, user_id);
		Boolean[] params = DBWriteTask.PARAM_BASE.clone();
		params[DBWriteTask.ADD_ITEM] = true;
		// DELETE_FLASHBACK on top of ADD_ITEM separates a sent-item write from the other
		// addItemToDB variants, which set ADD_ITEM and ADD_FLASHBACK.
		params[DBWriteTask.DELETE_FLASHBACK] = true;
		//Execute the async task
        //Do an honeycomb check for multi threading
		executeTask(context, task, params);
	}
	
	/**
	 * Creates a {@link DBWriteTask} with correct parameters and executes it
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void addItemToDB(Context context, FlashboxItem flashboxItem, Flashback flashback, boolean allItemsCancelled, int user_id) {
		// allItemsCancelled goes to the task constructor. The flags match the four-argument
		// addItemToDB.
		DBWriteTask task = new DBWriteTask(context, flashboxItem, flashback, allItemsCancelled, user_id);
		Boolean[] params = DBWriteTask.PARAM_BASE.clone();
		params[DBWriteTask.ADD_ITEM] = true;
		params[DBWriteTask.ADD_FLASHBACK] = true;
		//Execute the async task
        //Do an honeycomb check for multi threading
		executeTask(context, task, params);
	}
	
	/**
	 * Creates a {@link DBWriteTask} with correct parameters and executes it
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void addItemToDB(Context context, FlashboxItem flashboxItem, Flashback flashback, int user_id) {
		// ADD_ITEM and ADD_FLASHBACK. Used by offlineSave, addFailedItem and checkDBIsUpdated.
		DBWriteTask task = new DBWriteTask(context, flashboxItem, flashback, user_id);
		Boolean[] params = DBWriteTask.PARAM_BASE.clone();
		params[DBWriteTask.ADD_ITEM] = true;
		params[DBWriteTask.ADD_FLASHBACK] = true;
		//Execute the async task
        //Do an honeycomb check for multi threading
		executeTask(context, task, params);
	}
	
	/**
	 * Creates a {@link DBWriteTask} with correct parameters and executes it
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void deleteItemFromDB(Context context, FlashboxItem flashboxItem) {
		// Sets DELETE_ITEM alone, with a null Flashback.
		DBWriteTask task = new DBWriteTask(context, flashboxItem, null);
		Boolean[] params = DBWriteTask.PARAM_BASE.clone();
		params[DBWriteTask.DELETE_ITEM] = true;
		//Execute the async task
        //Do an honeycomb check for multi threading
		executeTask(context, task, params);
	}
	
	/**
	 * Creates a {@link DBWriteTask} with correct parameters and executes it
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void deleteItemFromDB(Context context, Flashback flashback) {
		// Sets DELETE_FLASHBACK alone, with a null FlashboxItem.
		DBWriteTask task = new DBWriteTask(context, null, flashback);
		Boolean[] params = DBWriteTask.PARAM_BASE.clone();
		params[DBWriteTask.DELETE_FLASHBACK] = true;
		//Execute the async task
        //Do an honeycomb check for multi threading
		executeTask(context, task, params);
	}
	
	/**
	 * Creates a {@link DBWriteTask} with correct parameters and executes it
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void deleteItemFromDB(Context context, FlashboxItem flashboxItem, Flashback flashback) {
		// Sets DELETE_ITEM and DELETE_FLASHBACK together, with both the item and the Flashback.
		DBWriteTask task = new DBWriteTask(context, flashboxItem, flashback);
		Boolean[] params = DBWriteTask.PARAM_BASE.clone();
		params[DBWriteTask.DELETE_ITEM] = true;
		params[DBWriteTask.DELETE_FLASHBACK] = true;
		//Execute the async task
        //Do an honeycomb check for multi threading
		executeTask(context, task, params);
	}
	
	/**
	 * Creates a {@link DBWriteTask} with correct parameters and executes it
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void deleteUnsentFromDB(Context context) {
		// deleteUnsentFromDB sets DELETE_UNSENT, deleteSentFromDB sets DELETE_SENT, and
		// deleteAllFromDB sets both. None of these tasks gets an item or a Flashback.
		DBWriteTask task = new DBWriteTask(context, null, null);
		Boolean[] params = DBWriteTask.PARAM_BASE.clone();
		params[DBWriteTask.DELETE_UNSENT] = true;
		//Execute the async task
        //Do an honeycomb check for multi threading
		executeTask(context, task, params);
	}
	
	/**
	 * Creates a {@link DBWriteTask} with correct parameters and executes it
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void deleteSentFromDB(Context context) {
		DBWriteTask task = new DBWriteTask(context, null, null);
		Boolean[] params = DBWriteTask.PARAM_BASE.clone();
		params[DBWriteTask.DELETE_SENT] = true;
		//Execute the async task
        //Do an honeycomb check for multi threading
		executeTask(context, task, params);
	}
	
	/**
	 * Creates a {@link DBWriteTask} with correct parameters and executes it
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void deleteAllFromDB(Context context) {
		DBWriteTask task = new DBWriteTask(context, null, null);
		Boolean[] params = DBWriteTask.PARAM_BASE.clone();
		params[DBWriteTask.DELETE_UNSENT] = true;
		params[DBWriteTask.DELETE_SENT] = true;
		//Execute the async task
        //Do an honeycomb check for multi threading
		executeTask(context, task, params);
	}
	
	/**
	 * Enables or disables the {@link ConnectionReceiver} component
	 * @param context
	 * @param listen
	 */
	public static void listenForConnection(Context context, boolean listen) {
		// The enabled state set through PackageManager persists across app restarts until it is
		// changed again.
		int enabledState = listen ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName receiver = new ComponentName(context, ConnectionReceiver.class);
		// firstConnection is reset on both enable and disable.
		ConnectionReceiver.firstConnection = true;

		PackageManager pm = context.getPackageManager();

		// DONT_KILL_APP keeps the running process alive while the component state changes.
		pm.setComponentEnabledSetting(receiver,
		        enabledState,
		        PackageManager.DONT_KILL_APP);
	}

	
	/**
	 * Flashback failed to send because no network was available.
	 * Here; the item is set to reflect this 
	 * 1. ConnectionReceiver is enabled
	 * 2. Item is flagged as pending and its status is changed
	 * 3. flashboxItem is updated within flashbox and saved to the database
	 * 
	 * 
	 * @param context			Context
	 * @param flashback			Flashback that failed to send
	 * @return					Always false
	 */
	public static boolean offlineSave(Context context, Flashback flashback, boolean triggerConnectionReceiver, int user_id){
		//Get the flashbox item
		MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		Flashbox flashbox = appState.getFlashbox();
		// Assumes a non-null flashbox that contains the Flashback's flashbox id.
		FlashboxItem flashboxItem = flashbox.get(flashback.getFlashboxId());

		if(flashboxItem.getProgress() > 0){
			
		}
		
		//Toggle connection receiver
		listenForConnection(context, true);
		
		//Set pending flag 
		flashboxItem.pendingFlashbackFlag = true;
		
		//Animate change before determining status
		HomeActivity ha = appState.getHomeActivity();
		if(ha != null){
			// Failed here, where addSentItem uses sent.
			flashbox.changeStatus(flashboxItem, Flashbox.FLASHBOX_STATUS_TYPE_FAILED, new AnimationUtil(context, ha.lv_flashbox));
		}else{
			flashbox.changeStatus(flashboxItem, Flashbox.FLASHBOX_STATUS_TYPE_FAILED);
		}
		//Setting flashbox synchronously because of database write call
		appState.setFlashbox(flashbox, false);
		appState.getFlashboxAdapter().notifyDataSetInvalidated();
		
		//Save FlashboxItem state in database
		FlashboxController.addItemToDB(context, flashboxItem, flashback, user_id);
		
		//Trigger no connection toast message
		ToastController.flashbackingToast(context, true);
		return false;
	}

	/**
	 * Creates a {@link DBReadTask} with correct parameters and executes it
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void getAllFlashboxItems(Context context) {
		// A full read sets GET_ALL_UNSENT and GET_X_SENT.
		DBReadTask task = new DBReadTask(context);
		Boolean[] params = DBReadTask.PARAM_BASE.clone();
		//Set task parameters 
		params[DBReadTask.GET_ALL_UNSENT] = true;
		params[DBReadTask.GET_X_SENT] = true;
		//Execute the async task
        //Do an honeycomb check for multi threading
		executeTask(context, task, params);
	}
	
	/**
	 * With a null flashbox, falls back to a full read. Otherwise it freezes list layout and passes
	 * lastId, the saved scroll position and the row to the task.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void getXFlashboxItems(Flashbox flashbox, int lastId, Context context, View row) {
		//Set task parameters 
		if(flashbox == null){
			Log.d(TAG, "you gave me a null flashbox you asshole");
			getAllFlashboxItems(context);
		}else{
			// Each blockChildren call must be matched by an unblockChildren call, or the list
			// stays blocked.
			int[] pos = blockChildren(context);
			DBReadTask task = new DBReadTask(context, flashbox, lastId, pos, row);
			Boolean[] params = DBReadTask.PARAM_BASE.clone();
			params[DBReadTask.GET_X_SENT] = true;
			Log.d(TAG, " Get x items: " + params[DBReadTask.GET_X_SENT] + " Get all unsent: " + params[DBReadTask.GET_ALL_UNSENT]);
			//Execute the async task
	        //Do an honeycomb check for multi threading
			executeTask(context, task, params);
		}
	}
	
	/**
	 * pos[0] is the first visible position and pos[1] is the pixel top of that row, or 0 if no
	 * child is attached. For example, {12, -40} means row 12 is scrolled 40 px above the top.
	 * Requires a non-null HomeActivity.
	 */
	private static int[] blockChildren(Context context){
		int pos[] = new int[2];
		MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		HomeActivity ha = appState.getHomeActivity();
		pos[0] = ha.lv_flashbox.getFirstVisiblePosition();
		View v = ha.lv_flashbox.getChildAt(0);
		pos[1] = (v == null) ? 0 : v.getTop();
		ha.lv_flashbox.setBlockLayoutChildren(true);		
		return pos;
	}
	
	public static void unblockChildren(Context context, int[] position){
		MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		HomeActivity ha = appState.getHomeActivity();
		ha.lv_flashbox.setBlockLayoutChildren(false);
		// Layout is unblocked first, then the position captured by blockChildren is restored.
		ha.lv_flashbox.setSelectionFromTop(position[0], position[1]);
	}
	
	/**
	 * Writes all sending items to the database
	 * @param context
	 * @param user_id
	 */
	public static void checkDBIsUpdated(Context context, int user_id){
		// Writes each sending item with ADD_ITEM and ADD_FLASHBACK. A null flashbox is a no-op.
		Log.d(TAG, "CheckDBIsUpdated");
		MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		Flashbox flashbox = appState.getFlashbox();
		FlashboxItem item;
		if(flashbox != null){
			//Get all Pending Items and update database
			Iterator<FlashboxItem> iterator = flashbox.getAllSendingItems();
			while(iterator.hasNext()){
				item = iterator.next();
				FlashboxController.addItemToDB(context, item, appState.getFlashbackFromId(item.getFlashbackId()), user_id);
			}
		}
	}
	
	/***
	 * 
	 * @param context
	 */
	public static void stopPendingFlashbacks(Context context, int user_id){
		Log.d(TAG, "StopPendingFlashbacks");
		MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		Flashbox flashbox = appState.getFlashbox();
		// Unlike checkDBIsUpdated, this assumes a non-null flashbox.
		FlashboxItem[] items = flashbox.getAllSendingItemsArray();
		boolean itemsChanged = false;
		for(int i = 0; i < items.length; i++){
			FlashboxItem item = items[i];
			// Set inside the loop, so itemsChanged is true exactly when the array is non-empty.
			itemsChanged = true;
			//Set pending flag 
			appState.getHomeActivity();
			Flashback fb = appState.getFlashbackFromId(item.getFlashbackId());
			// Each item is marked pending before its task is cancelled, so the write that follows
			// records it as pending.
			item.pendingFlashbackFlag = true;
			//Setting flashbox synchronously because of database write call
			appState.setFlashbox(flashbox, false);	
			SendFlashbackTask task = item.getSendingTask();
			if(task != null){
	    		task.cancelForSignOut();
	    	}
			if(i > items.length - 1){
				//Save FlashboxItem state in database
				FlashboxController.addItemToDB(context, item, fb, user_id);
			}else{
				//Save FlashboxItem state in database
				FlashboxController.addItemToDB(context, item, fb, true, user_id);
			}
		}
		NotificationUtil notUtil = appState.getNotUtil();
		if(notUtil != null){
			notUtil.onDestroy();
		}
		// The local flashbox is cleared only when there were no sending items. Otherwise those
		// items stay in memory.
		if(!itemsChanged){
			FlashboxController.clearLocalFlashbox(appState, flashbox);
		}
	}
	
	/**
	 * A null flashbox leaves all state untouched. Otherwise both lists are emptied, then the app's
	 * flashbox is set to null.
	 */
	public static void clearLocalFlashbox(MitarenApplication appState, Flashbox flashbox){
		if(flashbox != null){
			flashbox.deleteAllSent();
			flashbox.deleteAllUnsent();
			appState.setFlashbox(null, false);
		}
	}
	
	/**
	 * Dispatches Message to HomeActivity
	 * Tells FlashbarAdapter to Notify Listview Data Has Changed
	 * @param handler
	 * @return
	 */
	public static boolean notifyDataChanged(Handler handler){	
		// Returns false only when there is no handler. Delivery of the message is not checked.
		Boolean success = true;
		if(handler != null){
			Bundle data = new Bundle();
			// The receiving handler tells messages apart by Bundle key: NOTIFY_DATA_CHANGED_KEY
			// here, POSITION_KEY and PROGRESS_KEY in updateProgress.
			data.putBoolean(HomeActivity.NOTIFY_DATA_CHANGED_KEY, true);
			
			FlashboxController.sendMsg(data, handler);
		}else{
			success = false;
		}
		return success;
	}
	
	/**
	 * Dispatches Message to HomeActivity
	 * Passes the progress of the item at the given position
	 * @param handler
	 * @param viewPos
	 * @param progress
	 * @return
	 */
	public static boolean updateProgress(Handler handler, int viewPos, int progress){
		Boolean success = true;
		if(handler != null){
			Bundle data = new Bundle();
			data.putInt(HomeActivity.POSITION_KEY, viewPos);
			data.putInt(HomeActivity.PROGRESS_KEY, progress);
			
			FlashboxController.sendMsg(data, handler);
		}else{
			success = false;
		}
		return success;
	}
	
	/**
	 * Helper Function for Pushing Data to the UI Thread
	 * @param data
	 * @param handler
	 */
	private static void sendMsg(Bundle data, Handler handler){
		// Message.obtain takes a pooled message. setTarget plus sendToTarget hands it to handler,
		// which handles it on its own looper thread.
		Message msg = Message.obtain();
		msg.setData(data);
		msg.setTarget(handler);
		msg.sendToTarget();
	}
	
	/**
	 * 
	 * @param view
	 * @param lv
	 * @param context
	 */
	public static void removeItem(View view, ListView lv, Context context){
		MitarenApplication appState = (MitarenApplication) context.getApplicationContext();

		// The position is used directly as a flashbox index, so list order and flashbox order must
		// match.
		int itemIndex =  FlashboxController.getRealPositionFromView(view, lv);
	
		Flashbox flashbox = appState.getFlashbox();
		FlashboxItem item = flashbox.atIndex(itemIndex);
		
		removeItem(context, item, flashbox, appState, lv);
	}
	
	public static int getRealPositionFromView(View view, ListView lv){
		// A click on the inner stable_view is mapped to its parent, the row view the ListView
		// knows.
		if(view.getId() == R.id.stable_view){
			view = (View) view.getParent();
		}

		// getPositionForView already gives the adapter position, scrolled or not.
		return lv.getPositionForView(view);
	}
	
	/**
	 * Flags the item as pending cancellation and starts a {@link CancelCountdownTask} for it.
	 * Sending items also have their sending task cancelled and the notification updated.
	 * 
	 * @param item
	 * @param flashbox
	 * @param appState
	 * @param lv 
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void removeItem(Context context, FlashboxItem item, Flashbox flashbox, MitarenApplication appState, ListView lv) {
		// Sending items also have their send task cancelled and the notification set to cancelled.
		// Both branches then flag the item, store a new CancelCountdownTask on it and start that
		// task with the item id.
		if(item.getStatus() == Flashbox.FLASHBOX_STATUS_TYPE_SENDING){
			
			item.pendingCancelledFlag = true;
			appState.setFlashbox(flashbox);
			notifyDataChanged(appState.getHandler());
			
			//Since item is pending cancel notification:
			SendFlashbackTask sendingTask = item.getSendingTask();
			if(sendingTask != null){
	    		// cancel(true) allows the running send thread to be interrupted.
	    		sendingTask.cancel(true);
	    	}
			
			NotificationUtil notUtil = appState.getNotUtil();
			if(notUtil != null){
				notUtil.setStatus(item.getFlashbackId(), NotificationUtil.STATUS_CANCELLED);
				notUtil.updateNotification(true);
			}
			CancelCountdownTask task = new CancelCountdownTask(context, new AnimationUtil(context, lv));
			// Stored on the item before the task starts, so the countdown can be reached through
			// the item.
			item.setCancelTask(task);
			if(appState.isLaterThanHoneycomb()){
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getId());
			}else{
				task.execute(item.getId());
			}
			
		}else{
			item.pendingCancelledFlag = true;
			appState.setFlashbox(flashbox);
			notifyDataChanged(appState.getHandler());
			CancelCountdownTask task = new CancelCountdownTask(context, new AnimationUtil(context, lv));
			item.setCancelTask(task);
			//Execute the async task
	        //Do an honecomb check for multithreading
			if(appState.isLaterThanHoneycomb()){
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getId());
			}else{
				task.execute(item.getId());
			}
		}
	}
	
	
}
