/*
 * Shared base for the flashback controllers. It makes timestamp ids and file-date strings,
 * registers new Flashbox items in sending state, and decides how a built flashback is sent.
 * startSendFlashbackTask checks the session's submission limit and records the flashback in the
 * application's flashback map. It then starts a SendFlashbackTask when a connection exists, saves
 * the flashback offline when it does not, or removes the item and shows a toast when the limit is
 * reached. Flashbacks and Flashbox items are linked by id: the item's id is stored on the
 * flashback as its flashbox id and looked up again when sending.
 */
package com.mitaren.android.controllers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.async.SendFlashbackTask;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.utils.AnimationUtil;
import com.mitaren.android.utils.NetworkUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FlashbackController {

	private static final String TAG = FlashbackController.class.getSimpleName();
	public static final int AUDIO_LENGTH = 2;
	public static final String FLASHBACKED_PHOTO_NAME = "flashbacked photo ";

	/**
	 * Ids are the current local time as yyyyMMddHHmmss digits parsed into a long, which is 14
	 * digits and fits easily in a long.
	 */
	public static long getUniqueId() {
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		return Long.valueOf(dateFormat.format(cal.getTime()));
	}

	public static long newFlashboxItem(String name, int thumbnailId,
			String content, int type, long flashbackId,
			MitarenApplication appState) {
		return newFlashboxItem(false, name, thumbnailId, content, type,
				flashbackId, appState);
	}

	/**
	 * A thumbnailId of -1 selects the constructor without a thumbnail. The item is added and the
	 * handler notified before any sending starts, so the list can show it at once. The returned id
	 * is the key the item is stored under.
	 */
	public static long newFlashboxItem(boolean isShare, String name,
			int thumbnailId, String content, int type, long flashbackId,
			MitarenApplication appState) {

		long uniqueId = getUniqueId();

		FlashboxItem newItem;
		if (thumbnailId == -1) {
			newItem = new FlashboxItem(uniqueId, name, type, flashbackId);
		} else {
			newItem = new FlashboxItem(uniqueId, name, type, flashbackId,
					thumbnailId);
		}
		newItem.setExtra(content);
		newItem.setStatus(Flashbox.FLASHBOX_STATUS_TYPE_SENDING);
		Flashbox flashbox = appState.getFlashbox();

		flashbox.addItem(newItem, uniqueId);
		FlashboxController.notifyDataChanged(appState.getHandler());

		return uniqueId;
	}

	/**
	 * Creates only the last "mitaren" directory. It returns true when the directory already exists
	 * and false if mkdir fails.
	 */
	protected static Boolean createFolder() {
		boolean success = true;
		File mitarenDir = new File(Environment.getExternalStorageDirectory()
				+ "/mitaren");
		if (!mitarenDir.exists()) {
			success = mitarenDir.mkdir();
		}
		return success;
	}

	/**
	 * Day, month and year are separated by spaces, with the time as six digits, so file names
	 * built from it contain spaces.
	 */
	public static String getFileDate() {
		Calendar cal = Calendar.getInstance();
		DateFormat df = new SimpleDateFormat("dd MM yyyy HHmmss", Locale.ENGLISH);
		return df.format(cal.getTime());
	}

	public static boolean startSendFlashbackTask(Context context,
			Flashback flashback) {
		return startSendFlashbackTask(context, flashback, false);
	}

	public static boolean startSendFlashbackTask(Context context,
			Flashback flashback, boolean fromService) {
		Log.d(TAG, "Check connection.");

		boolean started = false;

		MitarenApplication appState = (MitarenApplication) context
				.getApplicationContext();
		// Check that the user's submission limit hasn't been reached
		if (flashback != null && appState.getSession().maxNotReached()) {
			long id = flashback.getId();
			// The flashback is registered before the network check, so it is in the map for the
			// online route and the offline route alike.
			appState.addFlashbackMap(id, flashback);

			if (flashback.isShareItem)
				FlashboxController.addItemToDB(context, appState.getFlashbox()
						.get(flashback.getFlashboxId()), flashback, appState
						.getCurrentUser().getId());

			// When there is no connection, the return value is whatever offlineSave reports.
			if (NetworkUtil.getConnection(context, false)) {
				Flashbox flashbox = appState.getFlashbox();
				FlashboxItem item = flashbox.get(flashback.getFlashboxId());

				if (!item.fileNotFound) {
					// A failed item is set back to sending before resending. It is animated only if
					// the home activity exists.
					if (item.getStatus() == Flashbox.FLASHBOX_STATUS_TYPE_FAILED) {
						HomeActivity ha = appState.getHomeActivity();
						if (ha != null) {
							flashbox.changeStatus(item, Flashbox.FLASHBOX_STATUS_TYPE_SENDING,
									new AnimationUtil(context, ha.lv_flashbox));
						} else {
							flashbox.changeStatus(item, Flashbox.FLASHBOX_STATUS_TYPE_SENDING);
						}
					}

					// Above Honeycomb every type starts at once. Below it, audio, pictures, Chrome
					// shares and videos start only if the thumbnail is drawn or the icon code is
					// one of those listed.
					if (appState.isLaterThanHoneycomb()
							|| (item.getType() != MitarenApplication.FLASHBOX_TYPE_AUDIO
									&& item.getType() != MitarenApplication.FLASHBOX_TYPE_PIC
									&& item.getType() != MitarenApplication.FLASHBOX_TYPE_CHROME
									&& item.getType() != MitarenApplication.FLASHBOX_TYPE_VIDEO))
						startTask(context, flashback, flashbox, item, appState,
								fromService);
					else if (item.thumbDrawn)
						startTask(context, flashback, flashbox, item, appState,
								fromService);
					else if (item.getThumbnailResId() == MitarenApplication.ICON_PERM_CODE_AUDIO
							|| item.getThumbnailResId() == MitarenApplication.ICON_PERM_CODE_PICTURE
							|| item.getThumbnailResId() == MitarenApplication.ICON_PERM_CODE_VIDEO
							|| item.getThumbnailResId() == MitarenApplication.ICON_PERM_CODE_GREY)
						startTask(context, flashback, flashbox, item, appState,
								fromService);

					// Set to true once the file is found with a connection, even when the
					// thumbnail checks above left the task unstarted.
					started = true;

				} else {
					// A missing file marks the item failed and starts nothing.
					HomeActivity ha = appState.getHomeActivity();
					if (ha != null) {
						flashbox.changeStatus(item, Flashbox.FLASHBOX_STATUS_TYPE_FAILED,
								new AnimationUtil(context, ha.lv_flashbox));
					} else {
						flashbox.changeStatus(item, Flashbox.FLASHBOX_STATUS_TYPE_FAILED);
					}

					ToastController.noFileToast(context);
					FlashboxController.notifyDataChanged(appState.getHandler());
				}
			} else {
				started = FlashboxController.offlineSave(context, flashback,
						fromService, appState.getCurrentUser().getId());
			}
		} else if (flashback == null
				&& appState.getSession().maxNotReached()) {
			// A null flashback within the limit only shows a toast and returns false.
			ToastController.noFlashbackToast(context);
		} else {
			// Once the limit is reached, an existing flashback's item is taken out of the flashbox
			// before the limit toast, so it does not stay listed as sending.
			if (flashback != null) {
				Flashbox flashbox = appState.getFlashbox();
				FlashboxItem item = flashbox.get(flashback.getFlashboxId());
				flashbox.removeItem(item);
				FlashboxController.notifyDataChanged(appState.getHandler());
			}
			ToastController.maxReachedToast(context);
		}

		return started;
	}

	/**
	 * The task is stored on the item before it runs, and the flashbox is set back on the
	 * application so the task can be reached through application state.
	 */
	private static void startTask(Context context, Flashback flashback,
			Flashbox flashbox, FlashboxItem item,
			MitarenApplication appState, boolean fromService) {
		SendFlashbackTask sendFlashbackAsync = new SendFlashbackTask(context,
				flashback, fromService);
		item.setSendingTask(sendFlashbackAsync);
		appState.setFlashbox(flashbox);
		sendFlashbackAsync.execute((Void) null);
	}
}
