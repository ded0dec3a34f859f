/*
 * Loads a thumbnail for one Flashbox item on a background thread and shows it in an ImageView. For
 * audio items the stored filepath is read as an album id, and the album art is fetched from the
 * media store. Other items are decoded either as a video frame or as a sampled image. Each decoded
 * bitmap is put into the application's memory cache under its thumbnail id. On the UI thread the
 * task picks a placeholder icon when nothing was decoded, then removes itself from the adapter's
 * task map. Below Honeycomb it also posts a message that starts sending the flashback.
 */
package com.mitaren.android.async;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.models.Thumbnail;
import com.mitaren.android.utils.BitmapUtil;

import java.io.File;
import java.io.IOException;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

	public static String TAG = "BitmapWorkerTask";
	/**
	 * This is static, so the static handler uses the context of the most recently built task when
	 * it creates a SendFlashbackTask.
	 */
	static Context context;
	ImageView iv_thumbnail; // The image view we'll be inserting a bitmap into.
	long flashboxId; //The id of the Flashbox item corresponding to the image view
	/**
	 * True for audio items. It selects the album-art path in doInBackground and the audio
	 * placeholder in onPostExecute.
	 */
	boolean isUri;
	/**
	 * Kept from the execute argument so onPostExecute can remove this task from the adapter's task
	 * map under the same key.
	 */
	long thumbId;
	long flashbackId;
	MitarenApplication appState;
	BitmapWorkerTask thisTask = this;
	public static final String FLASHBACK_ID = "_id";

	//constructor
	public BitmapWorkerTask(Context mContext, ImageView thumbnail, long flashbackId, 
			long flashboxId, boolean isAudio) {

		appState = (MitarenApplication) mContext.getApplicationContext();
		context = mContext;
		this.flashboxId = flashboxId;
		this.iv_thumbnail = thumbnail;
		this.flashbackId = flashbackId;
		isUri = isAudio;
		Log.d(TAG, "Reached constructor");
	}
	protected void onPreExecute(){
		Log.d(TAG, "Reached onPreExecute");
	}

	@Override
	protected Bitmap doInBackground(Integer ... id) {
		// The first execute argument is the thumbnail id. It is the key for the stored filepath
		// and also the memory-cache key.
		thumbId = id[0];
		Log.d("Bitmap Tracking", "Reached BitmapTask: " + flashbackId);
		Bitmap bitmap = null;
		if (isUri) {
			// For audio, the stored filepath value is parsed as an integer album id rather than
			// used as a path.
			int albumId = Integer.parseInt(appState.getFilepathFromId(id[0]));
			Uri artworkUri = getAlbumArtwork(albumId);
			if (artworkUri != null) {
				try {
					bitmap = BitmapUtil.decodeSampledBitmapFromUri(artworkUri, context);
					if (bitmap == null) {
						return bitmap;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				Thumbnail thumb = new Thumbnail(id[0], appState.getFilepathFromId(id[0]), bitmap);
				appState.addThumbnailToMemoryCache(String.valueOf(id[0]), thumb);
			}

		} else {
			String filepath = appState.getFilepathFromId(id[0]);
			try {
				// A missing file sets fileNotFound on the item, and onPostExecute later turns that
				// into the grey placeholder.
				if (!(new File(filepath)).exists() ) { //File doesn't exist, return null
					appState.getFlashbox().get(flashboxId).fileNotFound = true;
					return bitmap;
				}

				if (appState.getFlashbox().get(flashboxId).getType() == MitarenApplication.FLASHBOX_TYPE_VIDEO) {
					bitmap = BitmapUtil.returnVideoThumbnail(filepath);
				} else {
					bitmap = BitmapUtil.decodeSampledBitmapFromResource(filepath);
				}
				if (bitmap != null) {
					Thumbnail thumb = new Thumbnail(id[0], filepath, bitmap);
					appState.addThumbnailToMemoryCache(String.valueOf(id[0]), thumb);
				}
				Log.d(TAG, "bitmap: " + bitmap);

			} catch (NullPointerException e) { 
				e.printStackTrace();
				return null;
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap thumbnail) {
		// Set the bitmap, or a placeholder drawable if none was decoded.

		FlashboxItem item = appState.getFlashbox().get(flashboxId);
		// Below Honeycomb, finishing the thumbnail also queues the start of the flashback's upload
		// through the static handler.
		if (!appState.isLaterThanHoneycomb()) {
			sendMessage(context, flashbackId);
		}
		if (thumbnail != null) {
			iv_thumbnail.setImageBitmap(thumbnail);
		} else {
			if (isUri) {
				item.setThumbnailResId(MitarenApplication.ICON_PERM_CODE_AUDIO);
				iv_thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_audio));
			} else if (item.getType() == MitarenApplication.FLASHBOX_TYPE_VIDEO && !item.fileNotFound) {
				item.setThumbnailResId(MitarenApplication.ICON_PERM_CODE_VIDEO);
				iv_thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_video));
			} else if (appState.getFlashbox().get(flashboxId).fileNotFound) {
				item.setThumbnailResId(MitarenApplication.ICON_PERM_CODE_GREY);
				iv_thumbnail.setImageDrawable(context.getResources().getDrawable(
						R.drawable.grey_rect));
			} else {
				item.setThumbnailResId(MitarenApplication.ICON_PERM_CODE_PICTURE);
				iv_thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_pic));
			}
		}
		// Removes this task from the adapter's map using the thumbnail id taken in doInBackground.
		appState.getFlashboxAdapter().tasks.remove(thumbId);
	}

	private Uri getAlbumArtwork(int albumId) {
		// Album art is addressed by appending the album id to the media store album-art URI, so
		// album 42 gives ".../albumart/42".
		Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
		return ContentUris.withAppendedId(albumArtUri, albumId);
	}

	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread that first
	 * loads this class.
	 */
	private static Handler startTaskHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Only arg1 0 does anything. The flashback's item is marked as having its thumbnail
			// drawn, and a SendFlashbackTask starts only if the item has no sending task yet, so
			// one item never gets two uploads from here.
			switch (msg.arg1) {
			// message to start an AsyncTask:
			case 0:
				long flashbackId = msg.getData().getLong(FLASHBACK_ID, -1);
				if (flashbackId != 0) {
					MitarenApplication appState = ((MitarenApplication) 
							context.getApplicationContext());
					Flashback curItem = appState.getFlashbackFromId(flashbackId);

					//find FlashboxItem
					FlashboxItem item = appState.getFlashbox().get(curItem.getFlashboxId());
					item.thumbDrawn = true;
					if (item.getSendingTask() == null) {
						SendFlashbackTask sendFlashbackAsync = new SendFlashbackTask(
								context, curItem, false);
						item.setSendingTask(sendFlashbackAsync);
						sendFlashbackAsync.execute((Void) null);
					}
				}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Packs the flashback id into a bundle and queues it with arg1 0. The send starts later on the
	 * handler's thread, not inside this call.
	 */
	public static void sendMessage(Context context, long flashbackId) {
		Bundle bundle = new Bundle();
		bundle.putLong(FLASHBACK_ID, flashbackId);
		Message msg = new Message();
		msg.arg1 = 0;
		msg.setData(bundle);
		msg.setTarget(startTaskHandler);
		msg.sendToTarget();
	}
}
