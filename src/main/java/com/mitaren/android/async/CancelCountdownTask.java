/*
 * Gives the user a short window to undo deleting a Flashbox item. The background loop waits about
 * 2.5 seconds. If the wait runs out, onPostExecute deletes the item, or only hides it while its
 * upload is still running. If the task is cancelled first, onCancelled clears the pending-cancel
 * flag. For a sending or failed item it also replaces the item with a fresh one and restarts the
 * send.
 */
package com.mitaren.android.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.controllers.FlashbackController;
import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.utils.AnimationUtil;

public class CancelCountdownTask extends AsyncTask<Long, Void, Long> {

	long flashboxItemId;

	final String TAG = "CancelCountdownTask";

	MitarenApplication appState;

	AnimationUtil au; //Responsible for delete animations

	Context context;

	public CancelCountdownTask(Context context, AnimationUtil au) {
		this.context = context;
		appState = (MitarenApplication) context.getApplicationContext();
		this.au = au;
	}

	@Override
	protected Long doInBackground(Long... id) {
		this.flashboxItemId = id[0];
		int count = 0;
		try {
			// 25 steps of 100 ms give roughly 2.5 seconds. Checking isCancelled on each step lets
			// an undo end the wait within about 100 ms.
			while (count < 25 && !isCancelled()) {
				Log.d(TAG, "TOCK " + count);
				count++;
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// When the interrupt comes from cancel(true), the task is already cancelled, so
			// AsyncTask passes this result to onCancelled and not to onPostExecute.
			return id[0];
		}
		return id[0];
	}

	@Override
	protected void onPostExecute(final Long id) {
		//Cancel has not occurred yet, delete item
		Flashbox flashbox = appState.getFlashbox();
		FlashboxItem item = flashbox.get(id);
		if (item.getStatus() == Flashbox.FLASHBOX_STATUS_TYPE_SENDING) {
			deleteSending(item, flashbox);
		} else {
			delete(item, flashbox);
		}
		appState.setFlashbox(flashbox);
		// The Flashbox is written back to the application state before the UI handler is told the
		// list changed.
		FlashboxController.notifyDataChanged(appState.getHandler());
	}

	private void deleteSending(FlashboxItem item, Flashbox flashbox) {
		// Only a running upload keeps its item hidden until it ends. A draft or a failed item has
		// none, so it is deleted at once.
		if (item.cancelledFlag || item.draftFlag
				|| item.getStatus() == Flashbox.FLASHBOX_STATUS_TYPE_FAILED) {
			delete(item, flashbox);
		} else {
			item.hiddenFlag = true;
			flashbox.clearRecentItems();
		}
	}

	private void delete(FlashboxItem item, Flashbox flashbox) {
		au.onPreDelete(item);
		flashbox.removeItem(item, item.getStatus());
		au.animateDelete();
		FlashboxController.deleteItemFromDB(context, item);
	}

	@Override
	protected void onCancelled() { 
		// The no-argument form uses the id stored by doInBackground, so it depends on
		// doInBackground having started.
		onCancelled(flashboxItemId);
	}

	@Override
	protected void onCancelled(Long id) {
		Flashbox flashbox = appState.getFlashbox();
		FlashboxItem item = flashbox.get(id);

		item.pendingCancelledFlag = false;

		switch (item.getStatus()) {


		case Flashbox.FLASHBOX_STATUS_TYPE_SENDING:
		case Flashbox.FLASHBOX_STATUS_TYPE_FAILED:

			// Replace the item with a new one and restart sending
			deleteSending(item, flashbox);

			// The replacement copies name, thumbnail, extra, type and flashback id. The flashback
			// is then pointed at the new item id before sending restarts, so progress goes to the
			// new item.
			long newId = FlashbackController.newFlashboxItem(item.getName(), 
					item.getThumbnailResId(), item.getExtra(), 
					item.getType(), item.getFlashbackId(), appState);
			FlashboxItem newItem = flashbox.get(newId);
			newItem.thumbDrawn = item.thumbDrawn;
			appState.setFlashbox(flashbox);
			Flashback flashback = 
					appState.getFlashbackFromId(newItem.getFlashbackId());
			flashback.setFlashboxId(newId);

			FlashbackController.startSendFlashbackTask(context, flashback);

			break;
		case Flashbox.FLASHBOX_STATUS_TYPE_SENT:
			appState.setFlashbox(flashbox);
			break;
		default:
			break;
		}
	}
}
