/*
 * Shows fixed user messages as Android toasts. Each public method pairs one message with one of
 * three display helpers: short, long, or short pinned to the top of the screen. Methods that take
 * a showToast flag do nothing when it is false, so callers can silence them. Two messages are read
 * from MitarenApplication constants rather than from the strings held here.
 */
package com.mitaren.android.controllers;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.mitaren.android.MitarenApplication;

public class ToastController {
	
	//Toast Text

	private static final String LOST_CONNECTION_TOAST = "The connection with mitaren was lost. \nMake sure you have a good connection.";
	private static final String NOT_SIGNED_SIGNED_IN_TOAST =
			"Some kind of error occured and you have been signed out. \nPlease sign in again";
	/**
	 * The embedded newline makes the toast show this message on two lines; several other constants
	 * use the same split.
	 */
	private static final String MAX_REACHED_TOAST = "Max number of flashbox items reached." +
			"\nPlease delete items before sending anymore.";
	private static final String SENDING_UNSENT_TOAST = "flashbacking unsent items...";
	private static final String INVAL_EMAIL_PASS_TOAST = "Please enter a valid email and password";
	private static final String CONN_TOAST = "Connection lost, flashback has been saved";
	private static final String BAD_FILE_PATH_TOAST = "File path could not be found.\nPlease pick another file.";
	private static final String CANT_SEND_AUDIO_FLASHBACK_TOAST = "Please make a recording before sending";
	private static final String STOPPED_RECORDING_TOAST = "Audio has stopped recording and has been saved.";
	private static final String NO_FLASHBACK_TOAST = "Flashback could not be found";
	private static final String NO_FILE_TOAST = "File could not be found";
	private static final String STOPPED_PLAYING_TOAST = "Audio playback has been stopped.";
	private static final String CANT_SEND_NOTE_FLASHBACK_TOAST = "Please fill in the content field before sending";
	private static final String SENT_TOAST = "flashback has already sent";
	private static final String INVAL_LENGTH_NOTE_NAME_TOAST = "Note name must not be more than 250 characters";
	private static final String INVAL_LENGTH_SOURCE_NAME_TOAST = "Device name must be 1-50 characters long. \nPlease try again.";
	private static final String PLEASE_SIGN_IN_TOAST = "Please sign in before sending any flashbacks";
	private static final String INVAL_PASS_TOAST = "Please enter a password";
	private static final String INVAL_EMAIL_TOAST = "Please enter a valid email";
	private static final String START_SEND_FROM_SHARE_TOAST = "flashbacking...";
	private static final String NOT_VALID_DATA_TOAST = "Data on clipboard is not text.\nCannot send flashback.";
	
	//Toasts taking in context, boolean
	
	public static void flashbackingToast(Context context, boolean showToast){
		// Passing false skips the toast entirely; no other work happens in this method.
		if (showToast) {
			showShortToast(context, START_SEND_FROM_SHARE_TOAST);
		}
	}
	
	public static void successToast(Context context, boolean showToast){
		if (showToast) {
			// The text lives in MitarenApplication.FLASHBACK_STATUS_POS, so editing it there
			// changes this toast too.
			showShortToast(context, MitarenApplication.FLASHBACK_STATUS_POS);
		}
	}
	
	public static void failedToast(Context context, boolean showToast){
		if (showToast) {
			// The text comes from MitarenApplication.FLASHBACK_STATUS_NEG, the counterpart of the
			// success message.
			showShortToast(context, MitarenApplication.FLASHBACK_STATUS_NEG);
		}
	}
	
	public static void notSignedInToast(Context context, boolean showToast){
		if (showToast) {
			// Unlike the other flag-gated toasts, this one uses the long duration, giving the user
			// more time to read the sign-in request.
			showLongToast(context, NOT_SIGNED_SIGNED_IN_TOAST);
		}
	}
	
	//Toasts taking in context
	public static void badFilePathToast(Context context){
		// Shown long because the message spans two lines and asks the user to act.
		showLongToast(context, BAD_FILE_PATH_TOAST);
	}
	
	public static void startSendingFromServiceToast(Context context){
		// Uses the long duration, like the sign-out and max-reached messages.
		showLongToast(context, SENDING_UNSENT_TOAST);
	}
	
	public static void maxReachedToast(Context context){
		// Shown long since the user must delete items before sending succeeds.
		showLongToast(context, MAX_REACHED_TOAST);
	}
	
	public static void noRecordingToast(Context context){
		showShortToast(context, CANT_SEND_AUDIO_FLASHBACK_TOAST);
	}
	
	public static void stoppedRecordingToast(Context context){
		showShortToast(context, STOPPED_RECORDING_TOAST);
	}
	
	public static void noFlashbackToast(Context context){
		showShortToast(context, NO_FLASHBACK_TOAST);
	}
	
	public static void noFileToast(Context context){
		showShortToast(context, NO_FILE_TOAST);
	}
	
	public static void stoppedPlayingToast(Context context){
		showShortToast(context, STOPPED_PLAYING_TOAST);
	}
	
	public static void invalidNoteToast(Context context){
		showShortToast(context, CANT_SEND_NOTE_FLASHBACK_TOAST);
	}
	
	public static void tooLateToast(Context context){
		showShortToast(context, SENT_TOAST);
	}
	
	public static void noteNameLengthToast(Context context){
		showShortToast(context, INVAL_LENGTH_NOTE_NAME_TOAST);
	}
	
	public static void sourceNameLengthToast(Context context){
		showShortToast(context, INVAL_LENGTH_SOURCE_NAME_TOAST);
	}
	
	public static void pleaseSignInToast(Context context){
		showShortToast(context, PLEASE_SIGN_IN_TOAST);
	}
	
	public static void badConnToast(Context context){
		showShortToast(context, LOST_CONNECTION_TOAST);
	}
	
	public static void notValidDataToast(Context context){
		showShortToast(context, NOT_VALID_DATA_TOAST);
	}
	
	
	//Toasts shown at the top of the screen
	public static void badEmailAndPassToast(Context context){
		// Top placement keeps the message near the sign-in fields instead of at the default bottom
		// position.
		showTopToast(context, INVAL_EMAIL_PASS_TOAST);
	}
	
	public static void badEmailToast(Context context){
		showTopToast(context, INVAL_EMAIL_TOAST);
	}
	
	public static void badPassToast(Context context){
		showTopToast(context, INVAL_PASS_TOAST);
	}
	
	//Toasts taking in context, boolean
	public static void badConnWhileSendingToast(Context context, boolean showToast){
		// The flag gates this toast the same way as the other boolean variants.
		if (showToast) {
			showShortToast(context, CONN_TOAST);
		}
	}

	public static void showTopToast(Context context, String s){
		// Toast.makeText needs a thread with a Looper, normally the main thread, or it throws.
		Toast toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
		// The y offset of 5 moves the toast 5 pixels down from the top edge; the x offset of 0
		// leaves it horizontally in place.
		toast.setGravity(Gravity.TOP, 0, 5);
		toast.show();
	}
	
	public static void showShortToast(Context context, String s){
		// LENGTH_SHORT is a platform duration flag, not a millisecond count.
		Toast toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showLongToast(Context context, String s){
		// LENGTH_LONG keeps the toast visible longer than showShortToast does; it is the only
		// difference between the two helpers.
		Toast toast = Toast.makeText(context, s, Toast.LENGTH_LONG);
		toast.show();
	}
}
