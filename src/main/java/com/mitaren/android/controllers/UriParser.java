package com.mitaren.android.controllers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.utils.AnalyticsUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class takes different types of Uris in order to parse them and prepare
 * the flashbacks for file transfers
 */
public class UriParser {
	private static String TAG = "UriParser";
	// Projection data to search for in the media file
	public static final String[] AUDIO_PROJ = { MediaStore.Audio.AudioColumns.DATA,
			MediaStore.Audio.AudioColumns.ALBUM_ID,
			MediaStore.Audio.AudioColumns.TITLE,
			MediaStore.Audio.AudioColumns.ARTIST };
	public static final String[] PIC_PROJ = { MediaStore.Images.Media.DATA };
	public static final String[] VIDEO_PROJ = { MediaStore.Video.VideoColumns.DATA };
	
	public static final String DOC_ID = "document_id";
	public static final String _ID = "_id";

	public static final int INDEX_PATH = 0;
	public static final int INDEX_ALBUM_ID = 1;
	public static final int INDEX_SONG_NAME = 2;
	public static final int INDEX_ARTIST = 3;

	/*
	 * Returns the file path of the image, or an empty string if none was found
	 */
	public static String parseImageUri(Context context, Uri galleryDataUri,
			Intent intent) {
		// The order is raw path, encoded path, MediaStore query, document provider lookup, then
		// copying the stream into the shared flashback file. The first path that exists on disk
		// wins.
		String picturePath = "";

		if (pathExists(galleryDataUri.getPath())) {
			picturePath = galleryDataUri.getPath();
		} else if (pathExists(galleryDataUri.getEncodedPath())) {
			picturePath = galleryDataUri.getEncodedPath();
		} else {
			ContentResolver cr = context.getContentResolver();
			picturePath = UriParser.getPath(cr, galleryDataUri, PIC_PROJ, null,
					null)[INDEX_PATH];
			if (!pathExists(picturePath)) {
				picturePath = UriParser.getRealPath(galleryDataUri, PIC_PROJ,
						cr, "image")[INDEX_PATH];
				if (!pathExists(picturePath)) {
					// Copying is the last resort and needs both an existing target file and an
					// intent. It reads intent.getData(), not galleryDataUri.
					if (pathExists(MitarenApplication.flashbackFilePath)
							&& intent != null) {
						Uri uri = intent.getData();
						File target = new File(
								MitarenApplication.flashbackFilePath);
						picturePath = getPathWithStream(uri, context, target);
					} else {
						picturePath = "";
					}
				}
			}
		}
		// Any result that resolves inside the app's data directory is dropped, even one taken
		// straight from the uri. The copy target is the one exception, see isInsideAppData.
		if (isInsideAppData(context, picturePath)) {
			picturePath = "";
		}
		return picturePath;
	}

	/*
	 * Returns the file path of the video, or an empty string if none was found
	 */
	public static String parseVideoUri(Context context, Uri galleryDataUri) {

		String videoPath = "";

		if (pathExists(galleryDataUri.getPath())) {
			videoPath = galleryDataUri.getPath();
		} else if (pathExists(galleryDataUri.getEncodedPath())) {
			videoPath = galleryDataUri.getEncodedPath();
		} else {
			ContentResolver cr = context.getContentResolver();
			videoPath = UriParser.getPath(cr, galleryDataUri, VIDEO_PROJ, null,
					null)[INDEX_PATH];
			if (!pathExists(videoPath)) {
				videoPath = UriParser.getRealPath(galleryDataUri, VIDEO_PROJ,
						cr, "video")[INDEX_PATH];
				if (!pathExists(videoPath)) {
					// Unlike images, audio and files, video has no stream copy fallback.
					videoPath = "";
				}
			}
		}
		if (isInsideAppData(context, videoPath)) {
			videoPath = "";
		}

		return videoPath;
	}

	/*
	 * Returns an array containing the file path at index 0, the album id at
	 * index 1, the song name at index 2 and the artist at index 3
	 */
	public static String[] parseAudioUri(Context context, Uri galleryDataUri,
			Intent intent) {
		// Audio queries for metadata first so album id, title and artist get filled. The bare path
		// fallbacks below only run when no file exists at the returned path.
		ContentResolver cr = context.getContentResolver();
		String[] audioPathAndSongName = getFileInfo(cr, galleryDataUri,
				AUDIO_PROJ, null, null);

		if (!pathExists(audioPathAndSongName[INDEX_PATH])) {
			audioPathAndSongName = UriParser.getRealPath(galleryDataUri,
					AUDIO_PROJ, cr, "audio");
			// for some devices needed for narrowing options
			if (!pathExists(audioPathAndSongName[INDEX_PATH])) {
				if (pathExists(galleryDataUri.getPath())) {
					// "-1" marks an unknown album id, matching the default in getFileInfo. The
					// stream copy branch below leaves it empty instead.
					audioPathAndSongName = new String[] {
							galleryDataUri.getPath(), "-1", "", "" };
				} else if (pathExists(galleryDataUri.getEncodedPath())) {
					audioPathAndSongName = new String[] {
							galleryDataUri.getEncodedPath(), "-1", "", "" };
				} else if (pathExists(MitarenApplication.flashbackFilePath)
						&& intent != null) {
					Uri uri = intent.getData();
					File target = new File(
							MitarenApplication.flashbackFilePath);
					String path = getPathWithStream(uri, context, target);
					audioPathAndSongName = new String[] { path, "", "", "" };
				} else {
					audioPathAndSongName = new String[] {
							"", "", "", "" };
				}
			}
		}
		// All four fields are cleared, not just the path, so no metadata remains for a rejected
		// file.
		if (isInsideAppData(context, audioPathAndSongName[INDEX_PATH])) {
			audioPathAndSongName = new String[] { "", "", "", "" };
		}

		return audioPathAndSongName;
	}

	/*
	 * Returns the file path of the file, or an empty string if none was found
	 */
	public static String parseFileUri(Context context, Uri galleryDataUri,
			Intent intent) {
		String filePath;

		if (pathExists(galleryDataUri.getPath())) {
			filePath = galleryDataUri.getPath();
		} else if (pathExists(galleryDataUri.getEncodedPath())) {
			filePath = galleryDataUri.getEncodedPath();
		} else {
			ContentResolver cr = context.getContentResolver();
			String[] proj = getProjection();
			filePath = UriParser.getPath(cr, galleryDataUri, proj, null, null)[INDEX_PATH];
			if (!pathExists(filePath)) {
				if (pathExists(MitarenApplication.flashbackFilePath)
						&& intent != null) {
					Uri uri = intent.getData();
					File target = new File(
							MitarenApplication.flashbackFilePath);
					filePath = getPathWithStream(uri, context, target);
				} else {
					filePath = "";
				}
			}
		}
		if (isInsideAppData(context, filePath)) {
			filePath = "";
		}
		return filePath;
	}

	// checks if the path points into the app's own data directory,
	// apart from the flashback file the app copies shared content into
	private static boolean isInsideAppData(Context context, String path) {
		// A null or empty path counts as not inside, so the caller's "" result passes through
		// unchanged.
		if (path == null || path.length() == 0) {
			return false;
		}
		try {
			// Both sides are made canonical so ".." segments and symlinks cannot hide where a path
			// really points, e.g. "<dataDir>/../<dataDir name>/files/x" still resolves into
			// dataDir.
			String dataDir = new File(context.getApplicationInfo().dataDir)
					.getCanonicalPath();
			String canonical = new File(path).getCanonicalPath();
			// The copy target is let through by exact canonical match, so the stream copy result
			// survives even when it lives under the data directory.
			if (MitarenApplication.flashbackFilePath != null
					&& canonical.equals(new File(
							MitarenApplication.flashbackFilePath)
							.getCanonicalPath())) {
				return false;
			}
			// The separator is appended so a sibling directory that shares a prefix does not
			// match. Example: dataDir "/data/data/app" must not match "/data/data/app2/f".
			return canonical.equals(dataDir)
					|| canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// If either path cannot be made canonical, the path is treated as inside, so the
			// caller ends up returning "".
			return true;
		}
	}

	/**
	 * On Honeycomb and later the projection is only the DATA column; below that level proj stays
	 * null.
	 */
	@SuppressLint("InlinedApi")
	private static String[] getProjection() {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		String[] proj = null;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			proj = new String[] { MediaStore.MediaColumns.DATA };
		}
		return proj;
	}

	/**
	 * new File(null) throws NullPointerException. In that case the error is reported, a toast is
	 * shown and null is returned.
	 */
	public static File getFile(String path, Context context) {
		File file = null;
		Log.d(TAG, "File path: " + path);
		try {
			file = new File(path);
		} catch (NullPointerException e) {
			new AnalyticsUtil(context).sendError("MitarenController", false,
					e);
			// send user the error message
			ToastController.badFilePathToast(context);
		}
		return file;
	}

	// copies the content behind the uri into the given file and returns its path
	protected static String getPathWithStream(Uri uri, Context context,
			File target) {
		InputStream is = null;
		OutputStream os = null;
		Cursor returnCursor = null;
		String copiedPath = null;
		String[] cursor_cols = new String[] {
				MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME };
		returnCursor = context.getContentResolver().query(uri,
				cursor_cols, null, null, null);
		// The copy only happens when the provider reports a DISPLAY_NAME column. Otherwise, or
		// when the content cannot be opened or copied whole, "" is returned.
		int nameIndex = (returnCursor == null) ? -1 : returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		if (nameIndex != -1) {
			try {
				is = context.getContentResolver().openInputStream(uri);
				os = new FileOutputStream(target);
			} catch (FileNotFoundException e) {
				new AnalyticsUtil(context).sendError("MitarenController",
						false, e);
				e.printStackTrace();
				returnCursor.close();
				return "";
			}
			boolean copied = true;
			int read = 0;
			// The content is copied over the target file in 1024 byte chunks.
			byte[] bytes = new byte[1024];

			try {
				while ((read = is.read(bytes)) != -1) {
					os.write(bytes, 0, read);
				}
			} catch (IOException e) {
				copied = false;
				new AnalyticsUtil(context).sendError("MitarenController",
						false, e);
				e.printStackTrace();
			} finally {
				try {
					is.close();
					os.close();
				} catch (IOException e) {
					new AnalyticsUtil(context).sendError(
							"MitarenController", false, e);
					e.printStackTrace();
				}
			}
			returnCursor.close();
			copiedPath = copied ? target.getAbsolutePath() : "";

		} else {
			if (returnCursor != null) {
				returnCursor.close();
			}
			copiedPath = "";
		}

		return copiedPath;
	}

	/*
	 * Used for content uris on API 19 and greater.
	 * Returns array of path, album id, song name and artist name if it is an
	 * audio file, and an array with only the path set otherwise
	 */
	public static String[] getRealPath(Uri galleryDataUri, String[] PROJ,
			ContentResolver cr, String fileType) {

		// only need to get in the other case
		String[] realPathAndSongName = { "", "", "", "" };
		// Checks if URI is a content:// URI
		// DocumentProvider relates to API 19 (4.4 KITKAT) and up
		if (galleryDataUri != null
				&& ContentResolver.SCHEME_CONTENT.equals(galleryDataUri
						.getScheme()))

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			realPathAndSongName = getFileInfo(galleryDataUri, fileType, cr);
			if (realPathAndSongName == null) {
				// getFileInfo returns null for providers it does not handle. Only external storage
				// documents then get one more try.
				realPathAndSongName = new String[] { "", "", "", "" };

				// Check if it is an external document
				if (isExternalStorageDocument(galleryDataUri)) {
					realPathAndSongName[INDEX_PATH] = getExternalDoc(galleryDataUri);
				}
			}
		}
		return realPathAndSongName;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String getExternalDoc(Uri docUri) {
		final String docId = DocumentsContract.getDocumentId(docUri);
		// Document ids have the form "volume:relative path", e.g. "primary:DCIM/a.jpg" becomes the
		// external storage root plus "/DCIM/a.jpg". Any other volume yields "".
		final String[] split = docId.split(":");
		final String type = split[0];
		String fullPath = "";
		// Save the location of the usb storage
		if ("primary".equalsIgnoreCase(type)) {
			fullPath = (Environment.getExternalStorageDirectory() + "/" + split[1]);
		}

		return fullPath;
	}

	// resolves the file info depending on the provider of the uri,
	// returns null if the uri could not be handled
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String[] getFileInfo(Uri uri,
			String fileType, ContentResolver cr) {
		String[] fileInfo = null;
		Log.d(TAG, "File authority: " + uri.getAuthority());
		if (isDownloadsDocument(uri) && TextUtils.isDigitsOnly(DocumentsContract.getDocumentId(uri))) {
			final String id = DocumentsContract.getDocumentId(uri);
			Log.d(TAG, "is downloads document");
			// A downloads document id is used as a numeric row id. Other ids are not handled here.
			final Uri contentUri = ContentUris.withAppendedId(
					Uri.parse("content://downloads/public_downloads"),
					Long.valueOf(id));
			if (fileType.equals("audio")) {
				fileInfo = getFileInfo(cr, contentUri, AUDIO_PROJ, null, null);
			} else if (fileType.equals("image")) {
				fileInfo = getPath(cr, contentUri, PIC_PROJ, null, null);
			} else if (fileType.equals("video")) {
				fileInfo = getPath(cr, contentUri, VIDEO_PROJ, null, null);
			}
		} else if (isMediaDocument(uri)) {
			final String docId = DocumentsContract.getDocumentId(uri);
			final String[] split = docId.split(":");
			Log.d(TAG, "is media document");
			// Check for known media content and get id
			Uri contentUri = null;
			// Media document ids look like "image:42". Only the part after the colon is used, as
			// _id=42, and the table is chosen by fileType, not by the id's prefix.
			final String selection = _ID + "=?";
			final String[] selectionArgs = new String[] { split[1] };
			// image case
			if ("image".equals(fileType)) {
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				fileInfo = getPath(cr, contentUri, PIC_PROJ, selection,
						selectionArgs);
				// audio case
			} else if ("audio".equals(fileType)) {
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

				fileInfo = getFileInfo(cr, contentUri,
						AUDIO_PROJ, selection, selectionArgs);
				// video case
			} else if ("video".equals(fileType)) {
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				fileInfo = getPath(cr, contentUri, VIDEO_PROJ, selection,
						selectionArgs);
			}
		} else {
			// handle cases where user has selected
			// a video recently taken from a file path
			if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
				// Plain MediaStore uris are read through the image DATA column whatever the file
				// type. That column name is shared by images and video. getPath gives an empty
				// path for a null cursor, a missing row or a missing column.
				fileInfo = getPath(cr, uri, PIC_PROJ, null, null);
				// for everything else
			} else if (uri.getAuthority() == null) {
				// check if the uri just already gives us the file path
				Log.d(TAG, "authority is null");
				// With no authority, only image and audio are looked up. Other types give null.
				if ("image".equals(fileType)) {
					fileInfo = getPath(cr, uri, PIC_PROJ, null, null);
				} else if ("audio".equals(fileType)) {
					fileInfo = getFileInfo(cr, uri, AUDIO_PROJ, null, null);
				}
			}
		}
		return fileInfo;
	}

	// methods based on which file type it is (image, audio, video)
	// return data from a general URI if a file path does not already exists
	public static String[] getPath(ContentResolver cr, Uri contentUri,
			String[] proj, String selection, String[] selectionArgs) {
		// Only the first row is read. A null cursor, no rows or no such column gives an empty path,
		// and four slots are returned so the shape matches getFileInfo.
		Cursor cursor = cr
				.query(contentUri, proj, selection, selectionArgs, null);
		Log.d(TAG, "ContentURI: " + contentUri.getPath());
		String path = "";
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(proj[0]);
			if (columnIndex != -1 && cursor.moveToFirst()) {
				path = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		return new String[] { path, "", "", "" };
	}

	// gets meta data from media files only
	public static String[] getFileInfo(ContentResolver cr, Uri uri,
			String[] proj, String selection, String[] selectionArgs) {
		Cursor cursor = getAudioCursor(cr, uri, proj, selection,
				selectionArgs);
		String path = "";
		int albumId = -1;
		String title = "";
		String artist = "";
		// Slots follow the AUDIO_PROJ order: path, album id, title, artist.
		int[] columnIndex = new int[4];
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				columnIndex[INDEX_ALBUM_ID] = cursor
						.getColumnIndex(AUDIO_PROJ[INDEX_ALBUM_ID]);
				columnIndex[INDEX_SONG_NAME] = cursor
						.getColumnIndex(AUDIO_PROJ[INDEX_SONG_NAME]);
				columnIndex[INDEX_ARTIST] = cursor
						.getColumnIndex(AUDIO_PROJ[INDEX_ARTIST]);
				// The path column is required. Without it the cursor is closed and an empty path
				// with album id -1 is returned, while the optional columns are read only when
				// getColumnIndex found them.
				try {
					columnIndex[INDEX_PATH] = cursor
							.getColumnIndexOrThrow(AUDIO_PROJ[INDEX_PATH]);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					cursor.close();
					return new String[] { path, String.valueOf(albumId), "", "" };
				}
				if (columnIndex[INDEX_ALBUM_ID] != -1) {
					albumId = cursor.getInt(columnIndex[INDEX_ALBUM_ID]);
				}
				if (columnIndex[INDEX_SONG_NAME] != -1) {
					title = cursor.getString(columnIndex[INDEX_SONG_NAME]);
				}
				if (columnIndex[INDEX_ARTIST] != -1) {
					artist = cursor.getString(columnIndex[INDEX_ARTIST]);
				}
				path = cursor.getString(columnIndex[INDEX_PATH]);
			}
			cursor.close();
		}

		return new String[] { path, String.valueOf(albumId), title, artist };
	}

	// just a method for narrowing down query options
	public static Cursor getAudioCursor(ContentResolver cr,
			Uri contentUri, String[] proj, String selection,
			String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = cr
					.query(contentUri, proj, selection, selectionArgs, null);

		} catch (IllegalArgumentException e) { // different devices use
			// different album id's
			String[] newProj = new String[] { proj[INDEX_PATH] };
			cursor = cr.query(contentUri, newProj, selection, selectionArgs,
					null);
		}
		return cursor;
	}

	public static boolean isExternalStorageDocument(Uri galleryDataUri) {
		return "com.android.externalstorage.documents".equals(galleryDataUri
				.getAuthority());
	}

	public static boolean isDownloadsDocument(Uri galleryDataUri) {
		return "com.android.providers.downloads.documents".equals(galleryDataUri
				.getAuthority());
	}

	public static boolean isMediaDocument(Uri galleryDataUri) {
		return "com.android.providers.media.documents".equals(galleryDataUri
				.getAuthority());
	}

	/**
	 * @param galleryDataUri
	 *            The Uri to check.
	 * @return Whether the Uri authority is Google Photos.
	 */
	public static boolean isGooglePhotosUri(Uri galleryDataUri) {
		return "com.google.android.apps.photos.content".equals(galleryDataUri
				.getAuthority());
	}

	// checks if there is a file at that path; a null path yields false
	private static boolean pathExists(String pathToCheck) {
		boolean completed = false;
		if (pathToCheck != "") {
			File file = null;
			try {
				file = new File(pathToCheck);
				if (file != null) {
					completed = file.exists();
				}
			} catch (NullPointerException e) {
				// do nothing, completed will be false
			}
		}
		return completed;
	}
}
