/*
 * Performs DBService writes and deletes on a background thread, chosen by a Boolean array whose
 * positions are the operation constants. doInBackground runs adds, item delete, flashback delete
 * and bulk delete in that order and combines their results. onPostExecute then invalidates the
 * application's Flashbox adapter and, for a task built as the last one, clears the local flashbox
 * through FlashboxController.
 */
package com.mitaren.android.database;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.models.FlashboxItem;

public class DBWriteTask extends AsyncTask<Boolean, Void, Boolean> {

	private Context context;
	private FlashboxItem item;
	private Flashback flashback;
	private String TAG = "DBInsertTask";
	private boolean isLast = false;
	/**
	 * Stays -1 unless a constructor with a user argument is used; it is passed unchanged to the
	 * add methods.
	 */
	private int userID = -1;
	
	public static final int ADD_ITEM = 0;
	public static final int ADD_FLASHBACK = 1;
	public static final int DELETE_ITEM = 2;
	public static final int DELETE_FLASHBACK = 3;
	public static final int DELETE_SENT = 4;
	public static final int DELETE_UNSENT = 5;
	
	/**
	 * Holds one false entry for each operation index, 0 to 5; doInBackground reads all six
	 * positions, so params needs at least that many entries.
	 */
	public static final Boolean[] PARAM_BASE = new Boolean[]{
		false, 
		false, 
		false, 
		false, 
		false, 
		false
		};

	public DBWriteTask(Context context, FlashboxItem item, Flashback flashback){
		this.context = context;
		this.item = item;
		this.flashback = flashback;
	};
	
	public DBWriteTask(Context context, FlashboxItem item, Flashback flashback, int user){
		this.context = context;
		this.item = item;
		this.flashback = flashback;
		userID = user;
	}

	public DBWriteTask(Context context, FlashboxItem item, Flashback flashback, boolean last, int user){
		this.context = context;
		this.item = item;
		this.flashback = flashback;
		this.isLast = last;
		userID = user;
	};
	
	@Override
	protected Boolean doInBackground(Boolean... params){
		// Each operation joined with status && is skipped once an earlier one has failed.
		Boolean status = true;
		// With both add flags set, the combined DBService.addItem writes the flashback and then
		// the item; ADD_FLASHBACK alone does nothing.
		if (params[ADD_FLASHBACK]&&params[ADD_ITEM]){
			Log.d(TAG, "Add item and flashback");
			Log.d(TAG, "UserID = " + userID);
			status = status && DBService.addItem(item, flashback, context, userID);
		}else if(params[ADD_ITEM]){
			Log.d(TAG, "Add item");
			status = status && DBService.addItem(item, context, userID);
		}
		if (params[DELETE_ITEM]){
			Log.d(TAG, "Delete item");
			status = status && DBService.deleteItem(item, context);
		}
		if (params[DELETE_FLASHBACK]){
			Log.d(TAG, "Delete flashback");
			status = status && DBService.deleteItem(flashback, context);
		}
		// Both delete flags together empty both tables, and DELETE_UNSENT alone also clears all
		// flashbacks.
		if (params[DELETE_UNSENT]&&params[DELETE_SENT]){
			Log.d(TAG, "Delete flashbox");
			status = status && DBService.deleteFlashbox(context);			
		}else if(params[DELETE_UNSENT]){
			Log.d(TAG, "Delete unsent");
			status = status && DBService.deleteUnsentFlashbox(context);				
		}else if(params[DELETE_SENT]){
			Log.d(TAG, "Delete sent");
			status = status && DBService.deleteSentFlashbox(context);				
		}
		return status;
	}

	@Override
	protected void onPostExecute(Boolean status) {
		MitarenApplication application = (MitarenApplication) context.getApplicationContext();
		application.getFlashboxAdapter().notifyDataSetInvalidated();

		Log.d(TAG, "INSERT SUCCESS? "+status);
		if(isLast){
			application = (MitarenApplication) context.getApplicationContext();
			FlashboxController.clearLocalFlashbox(application, application.getFlashbox());
		}
	}

	@Override
	protected void onCancelled() {
	}
}
