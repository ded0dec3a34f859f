/*
 * Uploads one flashback in the background and mirrors its state in the notification and the
 * Flashbox list. onPreExecute creates the notification and resets the item's progress.
 * doInBackground hands the work to FlashbackUtil.sendFlashback, which reports progress through
 * publicPublishProgress and may set httppost. onPostExecute records analytics, then marks the item
 * sent, passes it to offlineSave on a connection error, or marks it failed and handles sign-out
 * and missing-cookie errors. Cancelling marks the item cancelled unless the cancel came from
 * cancelForSignOut.
 */
package com.mitaren.android.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.activities.SignOutGateActivity;
import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.controllers.ToastController;
import com.mitaren.android.database.CookieDBController;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.utils.AnalyticsUtil;
import com.mitaren.android.utils.FlashbackUtil;
import com.mitaren.android.utils.NetworkUtil;
import com.mitaren.android.utils.NotificationUtil;

import org.apache.http.client.methods.HttpPost;

public class SendFlashbackTask extends AsyncTask<Void, Integer, NetworkUtil.Result> {
	//Fields
	private static final String TAG 		= "SendFlashbackTask";

	/**
	 * Aborted from publicPublishProgress once the task is cancelled.
	 */
	public  HttpPost httppost;

	/**
	 * Here it only tags log lines; the notification calls use the flashback id directly.
	 */
	private int notificationId = 0;

	boolean isFirst = true;

	private MitarenApplication appState;

	private Context context;

	private Flashback currentFlashback;
	/**
	 * Copied from the flashback at construction. Every Flashbox lookup and controller call in this
	 * task uses this value.
	 */
	private long flashboxId;
	private FlashbackUtil thisFlashbackUtil;
	
	public  SendFlashbackTask thisTask;
	/**
	 * True when the task is started from a service. It is passed to the failure toasts and
	 * offlineSave, and inverted for the start and success toasts.
	 */
	private boolean fromService = false;
	
	/**
	 * Set only by cancelForSignOut, so onCancelled leaves the notification and the item alone.
	 */
	private boolean dontDelete = false;

	//===============Boiler======================/

	/**
	 * Converts long to an int
	 */
	public static int safeLongToInt(long l) {
		// The cast keeps the low 32 bits, so 4294967297 becomes 1.
		return (int) l;
	}

	/**
	 * publishProgress is protected, so the upload code in FlashbackUtil reports progress through
	 * this public wrapper.
	 */
	public void publicPublishProgress(int intProg){
		// A cancelled task delivers no more progress updates, so the request is aborted here.
		if (isCancelled() && httppost != null) {
			httppost.abort();
		}
		publishProgress(intProg);
	}

	//Constructor
	public SendFlashbackTask(Context context, Flashback flashback, boolean fromService){
		this.context = context;
		this.currentFlashback = flashback;
		this.notificationId = safeLongToInt(flashback.getId());
		this.thisFlashbackUtil = new FlashbackUtil();
		this.thisTask = this;
		appState = (MitarenApplication) context.getApplicationContext();
		flashboxId = flashback.getFlashboxId();
		this.fromService = fromService;
		Log.d(TAG, notificationId + " Reached constructor.");

	}

	//===========Task stuff========================================================
	@Override
	protected void onPreExecute() {
		Log.d(TAG, notificationId + " Reached onPreExecute.");
		// A task cancelled before it starts creates no notification and leaves the item's progress
		// untouched.
		if ( !isCancelled() ) {
			setUpNotification();
			//			Notify progress to FlashboxController here
			Flashbox flashbox = appState.getFlashbox();
			FlashboxItem flashboxItem = flashbox.get(flashboxId);
			flashboxItem.setProgress(0);
			// The pending flag is cleared once the upload is actually about to run.
			flashboxItem.pendingFlashbackFlag = false;
			appState.setFlashbox(flashbox);
			FlashboxController.updateProgress(appState.getHandler(), 
					flashbox.getIndex(flashboxItem), 0);
			
			if (currentFlashback.isShareItem) {
				ToastController.flashbackingToast(context, (!fromService));
			}
		}
	}
	
    /**
     * cancel(true) may interrupt the upload thread. dontDelete must be set first so that
     * onCancelled sees it.
     */
    public void cancelForSignOut() {
    	dontDelete = true;
    	cancel(true);
    }

	@Override
	protected NetworkUtil.Result doInBackground(Void... params) {
		Log.d(TAG, notificationId + " Reached doInBackground.");
		if (!isCancelled() ) {
			return thisFlashbackUtil.sendFlashback(context, currentFlashback, this);
		} else {
			return null;
		}
	}

	protected void onPostExecute(final NetworkUtil.Result result) {
		thisTask = null;
		Log.d(TAG, "ONPOSTEXECUTE");

		//METRIC & ADMIN TRACKING
		AnalyticsUtil au = new AnalyticsUtil(context);

		String kind = "unknown";
		// A flashback without a file is text typed by NotificationUtil, with "other" reported as
		// "note". A file from facebook is "facebook". Any other file uses its kind name in lower
		// case.
		if (currentFlashback.getFile() == null) {
			kind = NotificationUtil.getTextType(currentFlashback);
			if (kind.equals("other")) kind = "note";
		} else {
			if (currentFlashback.getSource().equals("facebook")) {
				kind = "facebook";
			} else {
				kind = currentFlashback.getStringKind().toLowerCase();
			}
		}

		String action;
		if (currentFlashback.isShareItem) {
			action = "share";
		} else {
			action = "app";
		}
		//END METRIC & ADMIN TRACKING

		if (result.isGoodResult() ) {
			// The last argument is 0 on this success path and 1 on the failure path below.
			au.sendSendAction(kind, action, 0l);
			Log.d(TAG, "Flashback was sent.");

			appState.getNotUtil().setStatus(currentFlashback.getId(), NotificationUtil.STATUS_SENT);
			appState.getNotUtil().updateNotification(true);

			ToastController.successToast(context, (!fromService));
			//Update Flashbox
			FlashboxController.addSentItem(appState, flashboxId, 
					context, appState.getCurrentUser().getId());

			// After a successful send the cookie stored in the database is updated.
			CookieDBController.updateDBCookie(context);
			
		} else {
			au.sendSendAction(kind, action, 1l);
			appState.getNotUtil().setStatus(currentFlashback.getId(), NotificationUtil.STATUS_FAILED);
			appState.getNotUtil().updateNotification(true);
			Log.d(TAG, "Flashback was not sent");
			// A connection error hands the flashback to offlineSave instead of adding a failed
			// item.
			if (result.isConnectionError()) {
				FlashboxController.offlineSave(context, currentFlashback, fromService
						, appState.getCurrentUser().getId());
			} else {

				FlashboxController.addFailedItem(appState, flashboxId, 
						context, appState.getCurrentUser().getId());

				// A sign-out error shows a toast, opens the sign-out gate and finishes the home
				// activity if one is registered.
				if (result.isSignOutError()) {
					ToastController.notSignedInToast(context, fromService);
					Intent intent = new Intent(context, SignOutGateActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(intent); //Send to sign out gate
					HomeActivity ha = appState.getHomeActivity();
					if (ha != null) {
						ha.finish ();
					}
				} else if (result.isNullCookieError()) {
					if (context != null) {
						// With logOutIfUnsuccessful set, a failure to reload the cookie sends the
						// user to the sign-out gate.
						GetCookieFromDBTask task= new GetCookieFromDBTask (context, true);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
					} else {
						Intent intent = new Intent(context, SignOutGateActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.getApplicationContext().startActivity(intent); //Send to sign out gate
						HomeActivity ha = appState.getHomeActivity();
						if (ha != null) {
							ha.finish ();
						}
					}
				}else {
					ToastController.failedToast(context, fromService);
				}
			}
			
			au.sendFailedFlashback(action + " " + kind, result.statusLine, result.statusCode);
			Log.e(TAG,"SOME KIND OF ERROR OCCURED WHILE SENDING FLASHBACK");
			Log.e(TAG,"Status code: " + result.statusCode);
			Log.e(TAG,"Message: " + result.statusLine);
		}
	}

	@Override
	protected void onCancelled() {
		thisTask = null;
		Log.d(TAG, "CANCELLED");
		// Unless the cancel came from sign-out, the notification shows cancelled and the item
		// moves to the cancelled state.
		if (!dontDelete) {
			appState.getNotUtil().setStatus(currentFlashback.getId(), NotificationUtil.STATUS_CANCELLED);
			appState.getNotUtil().updateNotification(true);
			FlashboxController.addCancelledItem(appState, flashboxId, 
					context, appState.getCurrentUser().getId());

			Log.d(TAG, "Flashback was cancelled.");
		}
	}
	
	@Override
	protected void onCancelled(NetworkUtil.Result result) {
		onCancelled();
	}

	// Update notification and Flashbox progress.
	@Override
	protected void onProgressUpdate(Integer... percent) {
		//Update Flashbox here
		Flashbox flashbox = appState.getFlashbox();
		FlashboxItem flashboxItem = flashbox.get(flashboxId);

		// Progress is ignored once the item is no longer found in the Flashbox.
		if (flashboxItem != null) {
			if (isCancelled() && httppost != null) {
				Log.d(TAG, "abort");
				httppost.abort();
			} else {
				appState.getNotUtil().updateProgress(currentFlashback.getId(), percent[0]);
				//if first progress update, mark as "SENDING" to change icon
				if (isFirst){
					appState.getNotUtil().setStatus(currentFlashback.getId(), NotificationUtil.STATUS_SENDING);
					appState.getNotUtil().updateNotification(true);
				} else {
					appState.getNotUtil().updateNotification(false);
				}
				// A report of 100 is stored as 99 on the item. Only the notification and the
				// handler message carry the full 100.
				if (percent[0] == 100) {
					flashboxItem.setProgress(99);
				} else {
					flashboxItem.setProgress(percent[0]);
				}
				// The whole Flashbox is written back to the application state only at multiples of
				// 25 (0, 25, 50, 75, 100). Other values only change the item in memory.
				if (percent[0] % 25 == 0) {
					appState.setFlashbox(flashbox);
				}
				FlashboxController.updateProgress(appState.getHandler(), 
						flashbox.getIndex(flashboxItem), percent[0]);
				Log.d(TAG, "Progress = " + percent[0]);
			}
		}
	}

	//===========Functional methods===========================================
	/**
	 * Creates notification and sets up notification utility.
	 */
	private void setUpNotification() {
		// The notification utility is created on first use and shared through the application
		// state.
		if (appState.getNotUtil() == null) {
			appState.setNotUtil(new NotificationUtil(context));
		}
		appState.getNotUtil().newItem(currentFlashback.getId());
		appState.getNotUtil().updateNotification(true);
	}
}
