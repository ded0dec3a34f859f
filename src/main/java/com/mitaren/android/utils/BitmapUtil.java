/*
 * The two decoders read an image's bounds first, pick a power-of-two sample size with
 * getSampleSize, then decode again at that reduced size. Video thumbnails come from
 * ThumbnailUtils, and a bitmap can be written to a fixed file in the external cache.
 */
package com.mitaren.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes thumbnails at a reduced size and saves shared bitmaps to files.
 */
public class BitmapUtil {

	/**
	 * Thumbnails are decoded to at least this many pixels a side.
	 */
	private static final int THUMB_SIZE = 200;

	public static Bitmap decodeSampledBitmapFromResource(String filepath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight; no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, options);
		options.inSampleSize = getSampleSize(options);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filepath, options);
	}

	public static Bitmap decodeSampledBitmapFromUri(Uri uri, Context context) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		// The bounds pass consumes the stream, so the uri is opened a second time for the real
		// decode.
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		options.inSampleSize = getSampleSize(options);
		options.inJustDecodeBounds = false;
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}

	public static Bitmap returnVideoThumbnail(String filepath) {
		return ThumbnailUtils.createVideoThumbnail(filepath, MediaStore.Images.Thumbnails.MINI_KIND);
	}

	/**
	 * Saves the bitmap as a PNG in the app's cache and returns its file uri.
	 */
	public static Uri getUriFromBitmap(Bitmap bitmap, Context context) {
		// The file name is fixed, so each call overwrites the previous file.
		File file = new File(context.getExternalCacheDir(), "share_screenshot.png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			new AnalyticsUtil(context).sendError("BitmapUtil", false, e);
			return null;
		}
		return Uri.fromFile(file);
	}

	/**
	 * The largest power of two that keeps both sides at THUMB_SIZE or more.
	 */
	private static int getSampleSize(BitmapFactory.Options options) {
		int sampleSize = 1;
		// Example: 1000 by 800 doubles to 2 (500 by 400), then to 4 (250 by 200), then stops
		// because 1000/8 is 125; the result is 4. An image under 400 pixels on either side keeps
		// 1.
		while (options.outWidth / (sampleSize * 2) >= THUMB_SIZE
				&& options.outHeight / (sampleSize * 2) >= THUMB_SIZE) {
			sampleSize *= 2;
		}
		return sampleSize;
	}
}
