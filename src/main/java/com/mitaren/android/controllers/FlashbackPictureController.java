/*
 * Starts photo capture or gallery picking for an Activity, then turns the result into an image
 * Flashback and hands it to the send task inherited from FlashbackController. The caller launches
 * newFlashbackFromCamera or newFlashbackFromGallery, and must forward its own onActivityResult
 * here so the request code picks the matching send path. The camera path shares state through the
 * static MitarenApplication.flashbackFilePath: the relative path stored before launching is read
 * back when the photo returns. The share, gallery and Facebook entry points first resolve a Uri to
 * a File through UriParser, and skip the Flashback when no file results.
 */
package com.mitaren.android.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.utils.AnalyticsUtil;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public class FlashbackPictureController extends FlashbackController {

	/**
	 * Request codes matched in onActivityResult; they differ from the note request code 4, so
	 * results from the two controllers can be told apart.
	 */
	public static final int REQUEST_CODE_CAMERA = 0;
	public static final int REQUEST_CODE_GALLERY = 1;
	private static String TAG = "FlashbackPictureController";

	/**
	 * Builds an image Flashback for the file and adds its flashbox entry. isShare is only passed on
	 * to newFlashboxItem. The file path is stored under a fresh map id, and the flashbox item is
	 * given that id rather than the path.
	 */
	public static Flashback getFlashbackFromImageFile(boolean isShare, File file, MitarenApplication appState,  
			String sourceLink, Context context) {	
		// Create a new Flashback
		long unique_id = getUniqueId();
		Flashback flashback = new Flashback(unique_id, appState.getCurrentUser().getId());
		flashback.setSource(appState.getSourceName());
		flashback.setKind(Flashback.Kind.IMAGE);
		flashback.setFile(file);
		flashback.setPageUrl(sourceLink);
		// Add to flashbox
		int id = appState.getNewMapID();
		appState.addFilepathMap(id, file.getAbsolutePath());
		long flashboxId = newFlashboxItem(isShare, file.getName(),
				id, "", MitarenApplication.FLASHBOX_TYPE_PIC,
				unique_id, appState);
		flashback.setFlashboxId(flashboxId);
		return flashback;
	}

	public static void newFlashbackFromCamera(Context context) {	
		// The cast requires an Activity context, since startActivityForResult is called on it.
		Activity act = (Activity) context;
		// Create file to save photo
		createFolder();
		// The path is relative to external storage and the date part gives a fresh name per
		// capture. The same relative string is later joined to the same root in
		// sendFlashbackFromCamera.
		String flashbackFilePath = "/mitaren/" + FLASHBACKED_PHOTO_NAME + getFileDate() + ".jpg";
		File file = new File(Environment.getExternalStorageDirectory(), flashbackFilePath);
		// Make sure the file exists
		if (!file.exists()) {
			// A creation failure is reported to analytics and logged, but the camera intent is
			// still sent below.
			try {
				file.createNewFile();
			} catch (IOException e) {
				new AnalyticsUtil(context).sendError("MitarenPictureController", false, e);
				e.printStackTrace();	
			}
		} else {
			// File exists...reset its content
			file.delete();
			// Deleting first and then recreating leaves an empty file for the camera to write
			// into.
			try {
				file.createNewFile();
			} catch (IOException e) {	
				new AnalyticsUtil(context).sendError("MitarenPictureController", false, e);
				e.printStackTrace();
			}
		}
		// Call the camera
		Uri outputFileUri = Uri.fromFile(file);
		// Must be set before launching, because the camera result path reads it back; a later call
		// to newFlashbackFromGallery overwrites it.
		MitarenApplication.flashbackFilePath = flashbackFilePath;
		Log.d(TAG, flashbackFilePath);
		// Capture image from camera
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		act.startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	public static void newFlashbackFromGallery(Context context) {
		Activity act = (Activity) context;

		// Unlike the camera path, this target lies in app-private storage, and its parent
		// directories are created before the picker is asked to write to it.
		File tmpFile = context.getFileStreamPath(FLASHBACKED_PHOTO_NAME + getFileDate() + ".png");
		MitarenApplication.flashbackFilePath = tmpFile.getPath();
		tmpFile.getParentFile().mkdirs();

		// Call the gallery
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
		act.startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_GALLERY);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data, Context context) {
		Log.d(TAG, "ResultCode: " + resultCode);
		// Non-OK results and unknown request codes are ignored, so nothing is created when the
		// user backs out.
		if (resultCode == Activity.RESULT_OK) { 
			switch (requestCode) {
			case REQUEST_CODE_CAMERA:
				sendFlashbackFromCamera(context);
				break;
			case REQUEST_CODE_GALLERY:
				sendFlashbackFromGallery(data, context);
				break;
			}
		}
	}

	private static void sendFlashbackFromCamera(Context context) {
		// Rebuilds the capture file from the stored relative path. The media scan makes the new
		// photo visible to gallery apps before it is sent.
		File file = new File(Environment.getExternalStorageDirectory(), MitarenApplication.flashbackFilePath);
		Uri imageUri = Uri.fromFile(file);
		galleryAddPic(context, imageUri);
		Flashback flashback = getFlashbackFromImageFile(false, file, (MitarenApplication) context.getApplicationContext(), "", context);

		startSendFlashbackTask(context, flashback, false);
	}

	public static void sendFlashbackFromGallery(Intent intent, Context context) {
		Uri imageUri = intent.getData();
		File f = getPhotoFile(imageUri, context, intent);

		// A Uri that cannot be resolved to a file yields no Flashback and no flashbox entry.
		if (f != null) {
			Flashback flashback = getFlashbackFromImageFile(false, f, (MitarenApplication) context.getApplicationContext(), "", context);
			flashback.isShareItem = false;

			startSendFlashbackTask(context, flashback, false);	
		}
	}

	public static void sendFlashbackFromSharePhoto(Uri uri, Context context) {
		String flashbackFilePath = UriParser.parseImageUri(context, uri, null);
		File f = UriParser.getFile(flashbackFilePath, context);

		if (f != null) {
			Flashback flashback = getFlashbackFromImageFile(true, f, (MitarenApplication) context.getApplicationContext(), "", context);
			flashback.isShareItem = true;

			startSendFlashbackTask(context, flashback, false);
		}
	}

	public static File getPhotoFile(Uri uri, Context context, Intent intent) {
		String flashbackFilePath = UriParser.parseImageUri(context, uri, intent);

		// May return null; both callers shown here check the result before using it.
		return UriParser.getFile(flashbackFilePath, context);
	}

	public static void sendFlashbackFromFb(long fb_id, Uri photoUri, Context context) {
		File f = getPhotoFile(photoUri, context, null);
		if (f == null) {
			return;
		}

		// The page URL is applied only when it matches Patterns.WEB_URL; otherwise the empty link
		// set by getFlashbackFromImageFile remains. The source is then replaced with "facebook".
		String pageurl = "http://fb.com/" + String.valueOf(fb_id);
		Log.d(TAG, "page url: " + pageurl);
		Pattern webUrlPattern = Patterns.WEB_URL;
		Flashback flashback = getFlashbackFromImageFile(true, f, (MitarenApplication) context.getApplicationContext(), "", context);

		if (webUrlPattern.matcher(pageurl).matches()) {
			flashback.setPageUrl(pageurl);
			Log.d(TAG, "MATCHED");
		}
		flashback.setSource("facebook");
		flashback.isShareItem = true;

		startSendFlashbackTask(context, flashback, false);
	}

	public static void galleryAddPic(Context context, Uri imageUri) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(imageUri);
		context.sendBroadcast(mediaScanIntent);
	}
}
