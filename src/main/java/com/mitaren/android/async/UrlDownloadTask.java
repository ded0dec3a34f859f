/*
 * Downloads a URL to a file off the main thread. Back on the main thread it either shows a
 * bad-path toast or turns the file into an image flashback and starts sending it. The URL kept
 * from doInBackground is passed along with the file to build that flashback.
 */
package com.mitaren.android.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.controllers.FlashbackPictureController;
import com.mitaren.android.controllers.ToastController;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.utils.AnalyticsUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Downloads a shared image URL into external storage, then sends it as an image flashback. The
 * params are the URL and the file path under external storage.
 */
public class UrlDownloadTask extends AsyncTask<String, Void, File> {

	private Context context;
	private String url;

	public UrlDownloadTask(Context context) {
		this.context = context;
	}

	@Override
	protected File doInBackground(String... params) {
		url = params[0];
		File file = new File(Environment.getExternalStorageDirectory(), params[1]);
		try {
			// Any IOException, a malformed URL included, ends in null, which onPostExecute turns
			// into the toast.
			FileUtils.copyURLToFile(new URL(url), file);
			return file;
		} catch (IOException e) {
			new AnalyticsUtil(context).sendError("UrlDownloadTask", false, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(File file) {
		if (file == null) {
			ToastController.badFilePathToast(context);
			return;
		}
		Flashback flashback = FlashbackPictureController.getFlashbackFromImageFile(true, file,
				(MitarenApplication) context.getApplicationContext(), url, context);
		// Set after the flashback is built and before the send task starts, so the send carries
		// the share mark.
		flashback.isShareItem = true;
		FlashbackPictureController.startSendFlashbackTask(context, flashback, false);
	}
}
