/*
 * Drives a single status-bar notification that reports upload progress for a queue of flashbacks.
 * Three parallel lists hold, at the same position, each item's id, status and progress, and index
 * marks the item being shown. Callers record state with newItem, updateProgress and setStatus,
 * then call updateNotification to render it. Finished items advance index until the last one ends,
 * which posts a final, dismissable message and empties the queue. setUpNotification creates the
 * manager and builder that every render uses.
 */
package com.mitaren.android.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.activities.GateActivity;
import com.mitaren.android.models.Flashback;

import java.util.LinkedList;
import java.util.List;

public class NotificationUtil {

	private static final String TAG = "NotificationUtil";
	
	private Context context;
	private MitarenApplication appState;
	public static final String APP_NAME = "mitaren";
	
	private NotificationManager uploadNotification;
	private Notification.Builder uploadNotificationBuilder;
	private PendingIntent notificationIntent;

	/**
	 * Every update reuses this one id, so each notify call replaces the previous notification
	 * instead of adding another.
	 */
	private final int NOTIFICATION_ID = 0;

	/**
	 * A one-shot flag: when set, onDestroy skips failing the queue and resets the flag.
	 */
	public boolean dontCancel = false;

	public NotificationUtil(Context context) {
		this.context = context;
		this.appState = ((MitarenApplication)context.getApplicationContext());
	}


	public static final int STATUS_SENDING = 0;
	public static final int STATUS_SENT = 1;
	public static final int STATUS_PENDING = 2;

	public static final int STATUS_CONNECTING = -1;

	public static final int STATUS_FAILED = -2;
	public static final int STATUS_CANCELLED = -3;

	/**
	 * queue, queueStatus and queueProgress must stay the same length; every add and remove touches
	 * all three at the same position.
	 */
	List<Long> queue = new LinkedList<Long>();
	List<Integer> queueStatus = new LinkedList<Integer>();
	List<Integer> queueProgress = new LinkedList<Integer>();

	int index = 0;


	/**
	 * A repeated id is taken out and re-appended, so it moves to the end of the queue as PENDING
	 * with progress 0.
	 */
	public void newItem(long id) {
		Log.d(TAG, "New item");

		if(queue.contains(id)) {
			int i = queue.indexOf(id);
			queue.remove(i);
			queueStatus.remove(i);
			queueProgress.remove(i);
		}

		queue.add(id);
		queueStatus.add(STATUS_PENDING);
		queueProgress.add(0);
	}

	/**
	 * Replacing an entry is done by removing and then inserting at the same position, which keeps
	 * it aligned with the other two lists. An unknown id is first queued as a new item.
	 */
	public void updateProgress(long id, int progress) {

		Log.d(TAG, "update progress");
		
		int i = queue.indexOf(id);

		if(i == -1) {
			newItem(id);
			i = queue.indexOf(id);
		}

		queueProgress.remove(i);
		queueProgress.add(i,progress);

	}

	public void setStatus(long id, int result) {

		int i = queue.indexOf(id);
		if(i != -1) {
			queueStatus.remove(i);
			queueStatus.add(i,result);
		} else {
			newItem(id);
			setStatus(id,result);
		}

	}


	/**
	 * With zero or one queued item the message has no "(n of m)" prefix; otherwise the multi-item
	 * renderer is used.
	 */
	public void updateNotification(boolean noMessage) {

		if(queue.size() <= 1) {
			updateSingleNotification(noMessage);
		} else {
			updateMultipleNotification(noMessage);
		}
	}

	private void updateMultipleNotification(boolean noMessage) {

		String message;

		// Only the item at index is rendered. Items further along just wait until index reaches
		// them.
		int status = queueStatus.get(index);
		
		Log.d(TAG,"index at update: "+index);

		switch(status) {
		case STATUS_SENDING:

			if(noMessage) {
				// With noMessage false the text stays as it was and only the progress bar changes.
				message = getMessage("("+(index+1)+" of "
						+queue.size()+") "+MitarenApplication.FLASHBACK_STATUS_UPLOAD,queue.get(index));
				addMessage(message);
			}
			uploadNotificationBuilder.setProgress(100, queueProgress.get(index),false);
			notifyNotification();
			break;
		case STATUS_SENT:
			message = getMessage("("+(index+1)+" of "
					+queue.size()+") "+MitarenApplication.FLASHBACK_STATUS_POS,queue.get(index));
			// The message is built before updateQueueOnResult moves index, so it still names the
			// finished item. When that call returns false, a nested update has already drawn a
			// newer item, so nothing is posted here.
			if(updateQueueOnResult()) {
				addMessage(message);
				notifyNotification();
			}
			break;
		case STATUS_PENDING:
			// PENDING is turned into CONNECTING so that later updates only refresh the text. The
			// notification is created only for the first item, because later items reuse the one
			// already set up.
			queueStatus.remove(index);
			queueStatus.add(index,STATUS_CONNECTING);
			if(index == 0) {
				setUpNotification();
			}
			updateConnectingMessage();
			break;
		case STATUS_CONNECTING:
			updateConnectingMessage();
			break;
		case STATUS_FAILED:
			message = getMessage("("+(index+1)+" of "
					+queue.size()+") "+MitarenApplication.FLASHBACK_STATUS_NEG,queue.get(index));
			if(updateQueueOnResult()) {
				addMessage(message);
				notifyNotification();
			}
			break;
		case STATUS_CANCELLED:

			Log.d(TAG,"UPDATE TO CANCELLED");
			message = getMessage("("+(index+1)+" of "
					+queue.size()+") "+MitarenApplication.FLASHBACK_STATUS_CANCEL,queue.get(index));
			if(updateQueueOnResult()) {
				addMessage(message);
				notifyNotification();
			}
			break;
		}

	}


	/**
	 * Returns true when the caller should post its message. At the last item it finalises the
	 * notification and clears the queue. Otherwise it advances index, and if the next item has
	 * already finished it renders that item at once and returns false. Example: in a queue of
	 * three where item 0 is SENT and item 1 is already FAILED, index moves to 1, the nested update
	 * shows "(2 of 3)" and reports failure.
	 */
	private boolean updateQueueOnResult() {

		Log.d(TAG,"UpdateQueueOnResult: ");
		if(index == queue.size()-1) {
			Log.d(TAG,"End of queue");
			setUpFinalNotification();
			queue.clear();
			queueStatus.clear();
			queueProgress.clear();
			index = 0;
			return true;
		} else {
			Log.d(TAG,"old index: "+index);
			index+=1;
			if(nextStatus(index)) {
				updateNotification(true);
				return false;
			}
			return true;
		}
	}


	/**
	 * True for the three final states (CANCELLED, FAILED, SENT); PENDING, CONNECTING and SENDING
	 * return false.
	 */
	private boolean nextStatus(int i) {
		if(queueStatus.get(i)==STATUS_CANCELLED) {
			Log.d(TAG,"index "+i+": CANCELLED");
			return true;
		} if(queueStatus.get(i)==STATUS_FAILED) {
			Log.d(TAG,"index "+i+": FAILED");
			return true;
		}else if(queueStatus.get(i)==STATUS_SENT) {
			Log.d(TAG,"index "+i+": SENT");
			return true;
		} else {
			Log.d(TAG,"index "+i+": OTHER");
			return false;
		}
	}

	private void notifyNotification() {
		uploadNotification.notify(NOTIFICATION_ID, uploadNotificationBuilder.build());
	}


	private void updateConnectingMessage() {
		String message;
		message = "("+(index+1)+" of "
				+queue.size()+") "+MitarenApplication.FLASHBACK_STATUS_CONNECT;
		addMessage(message);
		uploadNotificationBuilder.setProgress(0,0,true);
		notifyNotification();
	}

	/**
	 * In each final branch the message is read from queue.get(0) before updateQueueOnResult,
	 * because with a single item that call clears the queue.
	 */
	private void updateSingleNotification(boolean noMessage) {
		String message;
		if(queueStatus.get(0) == STATUS_PENDING) {
			queueStatus.clear();
			queueStatus.add(STATUS_CONNECTING);
			index = 0;
			setUpNotification();
			uploadNotificationBuilder.setProgress(0,0,true);
			notifyNotification();
		} else if (queueStatus.get(0) == STATUS_SENDING) {

			if(noMessage) {
				message = getMessage(MitarenApplication.FLASHBACK_STATUS_UPLOAD,queue.get(index));
				addMessage(message);
			}

			uploadNotificationBuilder.setProgress(100, queueProgress.get(0),false);

			notifyNotification();
		} else if(queueStatus.get(0) == STATUS_SENT) {
			setUpFinalNotification();
			message = getMessage(MitarenApplication.FLASHBACK_STATUS_POS,queue.get(0));
			updateQueueOnResult();
			addMessage(message);
			notifyNotification();
		} else if(queueStatus.get(0) == STATUS_CANCELLED) {
			setUpFinalNotification();
			message = getMessage(MitarenApplication.FLASHBACK_STATUS_CANCEL,queue.get(0));
			updateQueueOnResult();
			addMessage(message);
			notifyNotification();
		} else if(queueStatus.get(0) == STATUS_FAILED) {
			setUpFinalNotification();
			message = getMessage(MitarenApplication.FLASHBACK_STATUS_NEG,queue.get(0));
			updateQueueOnResult();
			addMessage(message);
			notifyNotification();
		} else if(queueStatus.get(0) == STATUS_CONNECTING) {
		}
	}

	/**
	 * The ongoing notification is cancelled and the builder made dismissable, so the next
	 * notifyNotification posts the result as a new notification that the user can swipe away.
	 */
	private void setUpFinalNotification() {
		uploadNotificationBuilder.setProgress(0, 0, false);
		uploadNotification.cancel(NOTIFICATION_ID);
		uploadNotificationBuilder.setOngoing(false);
		uploadNotificationBuilder.setContentIntent(notificationIntent);
	}


	private void addMessage(String message) {
		uploadNotificationBuilder.setContentText(message);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2) {
			addTicker(message);
		}
	}


	/**
	 * Must run before any render: the manager and builder stay null until this method assigns
	 * them. setLights blinks the LED for 1000 ms on and 1000 ms off.
	 */
	public void setUpNotification() {

		notificationIntent = getPendingIntent();

		uploadNotification = 
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		uploadNotificationBuilder = 
				new Notification.Builder(context)
		.setSmallIcon(R.drawable.ic_notification)
		.setContentTitle(APP_NAME)
		.setContentText(MitarenApplication.FLASHBACK_STATUS_CONNECT)
		.setOngoing(true)
		.setContentIntent(notificationIntent)
		.setLights(0xff38aae0,1000,1000);

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2) {
			addTicker(MitarenApplication.FLASHBACK_STATUS_CONNECT);
			setBigView();
		}

	}


	/**
	 * The parent stack of GateActivity is added so that Back from the opened screen follows the
	 * app's hierarchy. FLAG_UPDATE_CURRENT reuses any existing pending intent and updates it.
	 */
	private PendingIntent getPendingIntent() {
		Intent resultIntent = new Intent(context,GateActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(GateActivity.class);
		stackBuilder.addNextIntent(resultIntent);

		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	private void addTicker(String tickerMessage) {
		uploadNotificationBuilder.setTicker(tickerMessage);
	}

	@SuppressLint("NewApi")
	public void setBigView() {
	}





	private String getMessage(String start, long id) {
		return getMessage(start, appState.getFlashbackFromId(id));
	}


	/**
	 * A flashback without a file is labelled by its text type; one with a file uses its name, then
	 * its text, then its kind. Any result over 40 characters is cut to 38 characters plus "...",
	 * so a 50-character message becomes 41 characters.
	 */
	private String getMessage(String start, Flashback currentFlashback) {

		String message;
		if(currentFlashback == null) {
			message = "flashbacking...";
		} else {
			if(currentFlashback.getFile() == null) {
				String type = getTextType(currentFlashback);

				if(type.equals("bookmark")) {
					message = start+currentFlashback.getName();
				} else if(type.equals("twitter")) {
					// For twitter items the label comes from the flashbox entry's name, not from
					// the flashback itself.
					String tweet =
							appState.getFlashbox().get(currentFlashback.getFlashboxId()).getName();
					message = start+tweet;
				} else if(type.equals("dropbox")) {
					message = start+"Dropbox item";
				} else if(type.equals("shazam")) {
					message = start+"Shazam link: "+currentFlashback.getName();
				} else if(type.equals("instagram")) {
					message = start+"Instagram link: "+currentFlashback.getPageUrl();
				} else {
					if(currentFlashback.getName().length()>0){
						message = start+"note '"+currentFlashback.getName()+"'";
					} else {
						message = start+"note '"+currentFlashback.getText()+"'";
					}
				}
			} else {
				if(currentFlashback.getName().length()>0) {
					message = start+currentFlashback.getName();
				} else if(currentFlashback.getText().length()>0) {
					message = start+currentFlashback.getText();
				} else {
					message = start+currentFlashback.getKind().toString();
				}

			}
		}
		if(message.length()>40) {
			message = message.substring(0, 38)+"...";
		}
		return message;
	}


	/**
	 * The source is checked before the kind, so a bookmark from a known source such as twitter is
	 * typed by that source.
	 */
	public static String getTextType(Flashback currentFlashback) {
		String type = "other";
		String source = currentFlashback.getSource();
		if(source.equals("twitter")) {
			type = "twitter";
		} else if(source.equals("dropbox")) {
			type = "dropbox";
		} else if(source.equals("shazam")) {
			type = "shazam";
		} else if(source.equals("instagram")) {
			type = "instagram";
		} else if(currentFlashback.getKind().equals(Flashback.Kind.BOOKMARK)) {
			type = "bookmark";
		} else {
			type = "other";
		}
		return type;
	}



	/**
	 * Marks every queued item FAILED and renders once. setStatus only replaces statuses for ids
	 * that are already queued, so the loop never changes queue while iterating over it.
	 */
	public void onDestroy() {
		if(!dontCancel) {
			boolean cancel = false;
			for(long idx: queue) {
				cancel = true;
				setStatus(idx, STATUS_FAILED);
			}

			if(cancel) {
				updateNotification(true);
			}

		} else { 
			dontCancel = false;
		}
	}

}
