/*
 * Builds the app's pick-list dialogs (image source, audio source, flashbox item actions, bulk
 * delete) and carries out whichever entry the user taps. A public showDialog call selects an
 * option array, a private overload builds an AlertDialog, and its click listener routes the tapped
 * index back to a per-type handler. Image, audio and delete handlers act on the index, so their
 * option arrays must keep their order. The flashbox handler instead matches the tapped label text
 * and reads and changes shared state held by MitarenApplication.
 */
package com.mitaren.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.controllers.FlashbackAudioController;
import com.mitaren.android.controllers.FlashbackController;
import com.mitaren.android.controllers.FlashbackPictureController;
import com.mitaren.android.controllers.FlashbackTextController;
import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.controllers.ItemViewController;
import com.mitaren.android.controllers.ToastController;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;

public class DialogUtil {

	private Context context;
	private MitarenApplication appState;

	public static final int DIALOG_IMAGE = 0;
	public static final int DIALOG_AUDIO = 1;
	public static final int DIALOG_FLASHBOX = 2;
	public static final int DIALOG_DELETE = 3;


	public DialogUtil(Context context) {
		this.context = context;
		this.appState = ((MitarenApplication)context.getApplicationContext());
	}


	public void showDialog(int type) {
		showDialog(type,-1);
	}

	/**
	 * flashboxId is only read for DIALOG_FLASHBOX; the other types ignore it and pass -1 on.
	 */
	public void showDialog(int type, long flashboxId) {
		switch (type) {
		case DIALOG_IMAGE:
			showDialog(type,IMAGE_OPTS);
			break;
		case DIALOG_AUDIO:
			showDialog(type,AUDIO_OPTS);
			break;
		case DIALOG_FLASHBOX:
			FlashboxItem item = appState.getFlashbox().get(flashboxId);
			// The checks run in priority order: draft, then failed or pending, then sent, then
			// sending. An item matching none of them gets no dialog at all.
			if(item.draftFlag) {
				showDialog(type, DRAFT_OPTS, flashboxId);
			} else if (item.getStatus() == Flashbox.FLASHBOX_STATUS_TYPE_FAILED
					|| item.pendingFlashbackFlag) {
				showDialog(type, FAILED_PENDING_OPTS, flashboxId);
			} else if (item.getStatus() == Flashbox.FLASHBOX_STATUS_TYPE_SENT) {
				showDialog(type, SENT_OPTS, flashboxId);
			} else if (item.getStatus() == Flashbox.FLASHBOX_STATUS_TYPE_SENDING) {
				showDialog(type, SENDING_OPTS, flashboxId);
			}
			break;
		case DIALOG_DELETE:
			showDialog(type, DELETE_OPTS);
			break; 
		}
	}




	private void showDialog(final int type, final String[] OPTS) {
		showDialog(type,OPTS,-1);
	}

	/**
	 * ID is captured by the listener so the flashbox handler can look the item up again once the
	 * user taps.
	 */
	private void showDialog(final int type, 
			final String[] OPTS, 
			final long ID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setItems(OPTS, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (type) {
				case DIALOG_IMAGE:
					imageDialog(which);	
					break;
				case DIALOG_AUDIO:
					audioDialog(which);
					break;
				case DIALOG_FLASHBOX:
					flashboxDialog(OPTS,which,ID);
					break;
				case DIALOG_DELETE:
					deleteDialog(which);
					break;
				}
			}
		});

		AlertDialog ad = builder.create();
		ad.show();
	}




	private void imageDialog(int which) {
		switch (which) {
		case 0:
			FlashbackPictureController.newFlashbackFromCamera(context);
			break;
		case 1:
			FlashbackPictureController.newFlashbackFromGallery(context);
			break;
		}
	}


	private void audioDialog(int which) {
		switch (which) {
		case 0:
			FlashbackAudioController.newFlashbackFromRecording(context);
			break;
		case 1:
			FlashbackAudioController.newFlashbackFromAudioFile(context);
			break;
		}
	}


	/**
	 * Options are recognised by the start of their label, not by their position, because the same
	 * label (for example "Cancel sending") appears in several option arrays at different indexes.
	 */
	private void flashboxDialog(String[] opts, int which, long flashboxId) {
		
		Flashbox flashbox = appState.getFlashbox();
		FlashboxItem item = flashbox.get(flashboxId);
		HomeActivity activity = appState.getHomeActivity();
		
		if(opts[which].startsWith("View")) {
			ItemViewController.showItem(item,context);
		} else if(opts[which].startsWith("Send")) {
			// Only "Send Note" needs non-empty extra text. For example, a draft whose extra is ""
			// shows the invalid-note toast, while "Send flashback" always resends.
			if(opts[which].equals(DRAFT_OPTS[2]) && item.getExtra().length() > 0
					|| !opts[which].equals(DRAFT_OPTS[2])) {
				resend(
						item,
						flashbox);
			} else {
				ToastController.invalidNoteToast(context);
			}
		} else if (opts[which] == "Edit Note") {
			FlashbackTextController.newFlashbackFromNote(
					context,
					item, 
					flashbox);
		} else if (opts[which] == "Delete flashback"
				|| opts[which].startsWith("Cancel")
				|| opts[which].startsWith("Hide")) {
			if(isValid(opts[which],item)) {
				FlashboxController.removeItem(
						context,
						item, 
						flashbox, 
						appState, 
						activity.lv_flashbox);
			} else {
				ToastController.tooLateToast(context);
			}
		}
	}


	/**
	 * Items that are failed, draft or pending have their flags cleared and are moved to SENDING
	 * with a list animation. Any other item has its cancel task stopped instead. Both paths then
	 * restart the upload when the flashback can still be found by its id.
	 */
	public void resend(FlashboxItem item, Flashbox flashbox) {
		if(item.getStatus() == Flashbox.FLASHBOX_STATUS_TYPE_FAILED
				|| item.draftFlag
				|| item.pendingFlashbackFlag) {
			item.draftFlag = false;
			item.pendingFlashbackFlag = false;
			HomeActivity activity = appState.getHomeActivity();
			appState.getFlashbox().changeStatus(item,
					Flashbox.FLASHBOX_STATUS_TYPE_SENDING,
					new AnimationUtil(context,
							activity.lv_flashbox));

		} else {
			item.getCancelTask().cancel(true);
		}

		Flashback flashback =
				appState.getFlashbackFromId(item.getFlashbackId());
		if(flashback != null) {
			FlashbackController.startSendFlashbackTask(context, flashback);
		} else {
			ToastController.noFlashbackToast(context);
		}
	}



	/**
	 * Returns false only for the label "Cancel flashback" on an item that is not SENDING, which
	 * leads the caller to show the too-late toast. Every other label passes.
	 */
	private boolean isValid(String opts, FlashboxItem item) {
		int status = item.getStatus();
		if(opts == "Cancel flashback"
				&& status != Flashbox.FLASHBOX_STATUS_TYPE_SENDING) {
			return false;
		} else {
			return true;
		}
	}


	/**
	 * Each case clears the in-memory flashbox, removes the matching rows from the database, and
	 * then stores the same flashbox object back on the application. The indexes follow the order
	 * of DELETE_OPTS.
	 */
	private void deleteDialog(int which) {
		Flashbox flashbox = appState.getFlashbox();
		switch (which) {
		case 0:
			flashbox.deleteAllUnsent();
			FlashboxController.deleteUnsentFromDB(this.context);
			appState.setFlashbox(flashbox);
			break;
		case 1:
			flashbox.deleteAllSent();
			FlashboxController.deleteSentFromDB(this.context);
			appState.setFlashbox(flashbox);
			break;
		case 2:
			flashbox.deleteAllSent();
			flashbox.deleteAllUnsent();
			FlashboxController.deleteAllFromDB(this.context);
			appState.setFlashbox(flashbox);
			break;
		}
	}



	


	/**
	 * Entry order here is the index order that imageDialog and audioDialog switch on.
	 */
	private static final String[] IMAGE_OPTS = new String[] 
			{"Take a photo",
		"Choose from gallery"};

	private static final String[] AUDIO_OPTS = new String[] 
			{"Make a recording",
		"Choose an audio file"};

	/**
	 * DRAFT_OPTS[2] is compared by flashboxDialog to spot "Send Note", so moving that entry
	 * changes which option requires a note.
	 */
	private static final String[] DRAFT_OPTS = new String[]
			{"Edit Note","View Note","Send Note","Delete flashback"};

	private static final String[] FAILED_PENDING_OPTS = new String[]
			{"Send flashback","Cancel sending"};

	private static final String[] SENT_OPTS = new String[]
			{"View flashback","Hide from list"};

	private static final String[] SENDING_OPTS = new String[]
			{"View flashback","Cancel sending"};


	private static final String[] DELETE_OPTS = new String[]
			{"Delete all unsent items",
		"Delete all sent items",
		"Delete all items"};

}
