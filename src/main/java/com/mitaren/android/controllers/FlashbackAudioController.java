/*
 * Builds audio flashbacks from a new recording or from an audio file that is picked or shared,
 * then hands each one to the shared send path in FlashbackController. newFlashbackFromRecording
 * and newFlashbackFromAudioFile only launch an activity for result. The hosting activity must
 * forward that result to onActivityResult, which routes by request code to the matching send
 * method. Every route ends in getFlashbackFromFile, which names the flashback, puts the clip
 * length in its comment and adds a Flashbox item in sending state before startSendFlashbackTask
 * takes over. The launching methods cast their context to Activity.
 */
package com.mitaren.android.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.activities.AudioRecordingActivity;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.utils.AnalyticsUtil;
import com.mitaren.android.utils.AudioRecorder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FlashbackAudioController extends FlashbackController {

	private static String TAG = FlashbackAudioController.class.getSimpleName();
	/**
	 * onActivityResult matches on these two codes, so they must stay distinct from any other
	 * request codes the hosting activity uses.
	 */
	public static final int REQUEST_CODE_RECORDING = 2;
	public static final int REQUEST_CODE_AUDIO = 3;
	public static final String FLASHBACKED_RECORDING_NAME = "flashbacked recording ";
	public static final String FLASHBACKED_AUDIO_NAME = "flashbacked audio ";

	/**
	 * Uses the path as content, the album id as thumbnail path ("" or "-1" for none), and the song
	 * name and artist for the name. At least four entries are needed.
	 */
	private static Flashback getFlashbackFromFile(boolean isShare, File file,
			String[] info, MitarenApplication appState, Context context) {
		// This id becomes the flashback's id; newFlashboxItem takes a separate timestamp id for
		// the item.
		long uniqueId = getUniqueId();
		String name;

		// Both title and artist must be non-empty. For example, "Song" with an empty artist gives
		// the file name rather than "Song by ".
		if (!"".equals(info[UriParser.INDEX_SONG_NAME]) && !"".equals(info[UriParser.INDEX_ARTIST])) {
			name = info[UriParser.INDEX_SONG_NAME] + " by " + info[UriParser.INDEX_ARTIST];
		} else {
			name = file.getName();
		}

		Flashback currentFlashback = new Flashback(uniqueId,
				appState.getCurrentUser().getId());
		currentFlashback.setSource(appState.getSourceName());
		currentFlashback.setKind(Flashback.Kind.AUDIO);
		currentFlashback.setFile(file);
		currentFlashback.setName(name);
		currentFlashback.setComment(getAudioLength(file, context));
		// The audio icon is used when there is no thumbnail path. Otherwise a new map id is linked
		// to that path.
		int id = MitarenApplication.ICON_PERM_CODE_AUDIO;
		if (!"".equals(info[UriParser.INDEX_ALBUM_ID]) && !"-1".equals(info[UriParser.INDEX_ALBUM_ID])) {
			id = appState.getNewMapID();
			appState.addFilepathMap(id, info[UriParser.INDEX_ALBUM_ID]);
		}
		// The item's content is the path from the parsed info, not the File object, and the
		// returned value is the item's own id, which links the flashback back to it.
		long position = newFlashboxItem(name, id, info[UriParser.INDEX_PATH],
				MitarenApplication.FLASHBOX_TYPE_AUDIO, uniqueId, appState);
		currentFlashback.setFlashboxId(position);

		return currentFlashback;
	}

	/**
	 * Reads the clip's duration by preparing a MediaPlayer on the file's descriptor. If opening or
	 * preparing throws, the error is sent to analytics and the method still goes on to
	 * getDuration.
	 */
	private static String getAudioLength(File file, Context context) {
		MediaPlayer mp;
		FileInputStream fis = null;
		mp = new MediaPlayer();
		FileDescriptor thisfd;

		try {

			fis = new FileInputStream(file);
			thisfd = fis.getFD();

			mp.setDataSource(thisfd);
			mp.prepare();
		} catch (FileNotFoundException e) {
			new AnalyticsUtil(context).sendError(
					"MitarenAudioController", 
					false, e);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			new AnalyticsUtil(context).sendError(
					"MitarenAudioController", 
					false, e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					new AnalyticsUtil(context).sendError(
							"MitarenAudioController", 
							false, e);
					e.printStackTrace();
				}
			}
		}

		int lengthInMillis = mp.getDuration();

		// The player is only used to read the duration, so it is released straight away.
		mp.release();

		String formattedTime = AudioRecorder.formatTime(lengthInMillis);

		// Drop a leading zero
		int start = 0;
		if (formattedTime.startsWith("0")) {
			start = 1;
		}
		// formatTime must return at least five characters, or substring throws. A result with a
		// leading zero comes out four characters long, and any other comes out five.
		return formattedTime.substring(start, 5);
	}

	public static void newFlashbackFromRecording(Context context) {
		Activity activity = (Activity) context;

		createFolder();

		Intent i = new Intent(context, AudioRecordingActivity.class);
		// The recording activity gets the target name, for example "flashbacked recording
		// <date>.m4a". It returns the path under INTENT_KEY_FILE_PATH.
		i.putExtra(MitarenApplication.INTENT_KEY_FILE_NAME, FLASHBACKED_RECORDING_NAME + getFileDate() + ".m4a");
		activity.startActivityForResult(i, REQUEST_CODE_RECORDING);
	}

	public static void newFlashbackFromAudioFile(Context context) {
		Activity activity = (Activity) context;

		// The picker's output target is a file in the app's own files directory, named with
		// getFileDate, for example "flashbacked audio " followed by "dd MM yyyy HHmmss" and
		// ".m4a". Its path is kept in the static flashbackFilePath.
		File tempFile = context.getFileStreamPath(FLASHBACKED_AUDIO_NAME
				+ getFileDate() + ".m4a");
		tempFile.getParentFile().mkdirs();
		MitarenApplication.flashbackFilePath = tempFile.getPath();
		// From KitKat an openable-category GET_CONTENT is started directly. Earlier versions wrap
		// the intent in a chooser titled "Select Audio ".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			startAudioChooser(tempFile, activity);
		} else {
			startKitKatAudioChooser(tempFile, activity);
		}
	}

	private static void startAudioChooser(File tempFile, Activity activity) {
		Intent intent = new Intent();
		intent.setType("audio/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		activity.startActivityForResult(
				Intent.createChooser(intent, "Select Audio "),
				REQUEST_CODE_AUDIO);
	}

	@SuppressLint("InlinedApi")
	private static void startKitKatAudioChooser(File tempFile, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("audio/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));

		activity.startActivityForResult(intent, REQUEST_CODE_AUDIO);
	}

	/**
	 * Results that are not RESULT_OK, and request codes this controller did not issue, are dropped
	 * silently, so the activity can pass every result here.
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data, Context context) {
		Log.d(TAG, "ResultCode: " + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_RECORDING:
				sendFlashbackFromRecording(data, context);
				break;
			case REQUEST_CODE_AUDIO:
				sendFlashbackFromAudioFile(data, context);
				break;
			default:
				break;
			}
		}
	}

	public static void sendFlashbackFromShareAudio(Uri data, Context context) {
		sendAudioFlashback(context, data, null, true);
	}

	/**
	 * The share and pick flows both come here, and a share passes no Intent, so UriParser works
	 * from the URI alone. isShareItem is set after the Flashbox item exists, and
	 * startSendFlashbackTask then also stores share items in the database.
	 */
	public static void sendAudioFlashback(Context context, Uri uri,
			Intent data, boolean isShare) {
		String[] fileInfo = UriParser.parseAudioUri(context, uri, data);

		File flashbackFile = UriParser.getFile(fileInfo[UriParser.INDEX_PATH], context);

		Flashback currentFlashback = getFlashbackFromFile(isShare,
				flashbackFile, fileInfo,
				(MitarenApplication) context.getApplicationContext(),
				context);
		currentFlashback.isShareItem = isShare;
		startSendFlashbackTask(context, currentFlashback, false);
	}

	private static void sendFlashbackFromRecording(Intent data, Context context) {
		// The recording activity must return INTENT_KEY_FILE_PATH, and this path is logged and
		// used as is.
		String filePath = data.getStringExtra(MitarenApplication.INTENT_KEY_FILE_PATH);
		Log.d(TAG, filePath);

		File flashbackFile = UriParser.getFile(filePath, context);
		// A recording has no thumbnail or title, so the name falls back to the file name and the
		// thumbnail id to the audio icon.
		String[] info = { filePath, "", "", "" };

		Flashback currentFlashback = getFlashbackFromFile(false, flashbackFile,
				info,
				(MitarenApplication) context.getApplicationContext(),
				context);

		startSendFlashbackTask(context, currentFlashback, false);
	}

	public static void sendFlashbackFromAudioFile(Intent data, Context context) {
		Uri uri = data.getData();
		sendAudioFlashback(context, uri, data, false);
	}
}
