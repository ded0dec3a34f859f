/*
 * Receives content shared from other apps and passes it to a sending controller chosen by the MIME
 * type, then finishes without setting a layout. Signed-out users are sent to SignInActivity
 * instead, and nothing is sent. For text shares, a Bitmap under SCREENSHOT_KEY is first turned
 * into a Uri that goes to TextParser with the text. The signedIn field links onCreate to onPause,
 * so user info is stored only when the signed-in path ran.
 */
package com.mitaren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.controllers.FlashbackAudioController;
import com.mitaren.android.controllers.FlashbackFileController;
import com.mitaren.android.controllers.FlashbackPictureController;
import com.mitaren.android.controllers.FlashbackVideoController;
import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.controllers.TextParser;
import com.mitaren.android.controllers.UserController;
import com.mitaren.android.utils.BitmapUtil;
import com.google.analytics.tracking.android.EasyTracker;

public class ShareActivity extends Activity {

	private String TAG = "com.mitaren.android.activities.ShareActivity";
	private Context context = this;
	
	/**
	 * Set only on the signed-in path of onCreate; onPause reads it, so a redirect to sign-in
	 * stores no user info.
	 */
	private boolean signedIn = false;
	

	/**
	 * Extra key for an attached screenshot Bitmap; its Uri is passed on only in the text branch.
	 */
	private String SCREENSHOT_KEY = "share_screenshot";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();

		// When the user is not signed in, this opens SignInActivity with INTENT_KEY_FROM_SHARE set
		// so it shows the sign-in prompt, then closes. The shared content is not handled.
		if (!UserController.isSignedInGate(context)) {

			//start sign in activity:
			Intent i = new Intent(context, SignInActivity.class);
			i.putExtra(MitarenApplication.INTENT_KEY_FROM_SHARE,true);
			ShareActivity.this.startActivity(i);
			finish();
		}
		else {
			MitarenApplication appState = 	(MitarenApplication) getApplicationContext();

			if (appState.getNotUtil() != null) {
				// Sets dontCancel on the object returned by getNotUtil; the null check skips this
				// when the application holds none.
				appState.getNotUtil().dontCancel = true;
			}

			// Runs before any of the send calls below.
			FlashboxController.setUpFlashboxWithoutHome(context);

			signedIn = true;

			String type = intent.getType();

			// Null for plain text shares; the image, audio, PDF and video branches pass it on
			// unchanged.
			Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM) ; 


			Log.d(TAG,"action: " + intent.getAction());
			Log.d(TAG,"type: " + intent.getType());
			Log.d(TAG,"TEXT: " + intent.getStringExtra(Intent.EXTRA_TEXT));

			//use resource from share screen shot if it is included

			Bundle extras = intent.getExtras();

			Uri screenshotUri = null;

			if (extras != null && extras.containsKey(SCREENSHOT_KEY)) { 

				Bitmap screenshotBmp = (Bitmap) extras.get(SCREENSHOT_KEY);
				// Saves the bitmap through BitmapUtil so the text branch can pass a Uri rather
				// than a Bitmap.
				screenshotUri = BitmapUtil.getUriFromBitmap(screenshotBmp, context);
				
			}

			//handle text
			if (type.startsWith("text/")) {

				// Get resource path from intent 
				String textBody = intent.getStringExtra(Intent.EXTRA_TEXT);
				String intentSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);

				//text may come through the data URI instead
				if (textBody == null && intent.getData() != null) {

					// The scheme-specific part drops the scheme, so a data Uri of "sms:12345"
					// yields "12345".
					textBody = intent.getData().getSchemeSpecificPart();

				}

				// With neither EXTRA_TEXT nor a data Uri, nothing is parsed and the activity just
				// finishes.
				if (textBody != null) {
					TextParser.parse(textBody, intentSubject, screenshotUri, context);
				}
			}

			//handle pictures
			else if (type.startsWith("image/")) {

				Log.d(TAG,"action: " + intent.getAction());
				Log.d(TAG,"type: " + intent.getType());

				// Checked first, so this extra wins over any text or stream in the intent.
				boolean isFbIntent = hasExtra("photo_fbid", intent);

				String resourcePath = intent.getStringExtra(Intent.EXTRA_TEXT);
				String intentSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);

				// Order of cases: the "photo_fbid" extra, then text matching either TextParser URL
				// pattern (parsed with the stream Uri), then a plain shared photo.
				if (isFbIntent) {

					// The -1 default is returned only if the value under this key is not a long.
					Long faceBookId = intent.getLongExtra("photo_fbid", -1);
					Log.d(TAG, "Fb ID: "+faceBookId);
					FlashbackPictureController.sendFlashbackFromFb(faceBookId,fileUri, context);

					//modular check for flickr
				} else if (resourcePath!= null && (TextParser.flickrUrlPattern1.matcher(resourcePath).find()  || TextParser.flickrUrlPattern2.matcher(resourcePath).find() )) {

					TextParser.parse(resourcePath, intentSubject, fileUri, context);
				}
				else {
					FlashbackPictureController.sendFlashbackFromSharePhoto(fileUri, context);
				}

			} else if (type.startsWith("audio/")) {
				Log.d(TAG,"action: " + intent.getAction());
				Log.d(TAG,"type: " + intent.getType());

				FlashbackAudioController.sendFlashbackFromShareAudio(fileUri, context);
			}

			else if (type.equals("application/pdf")) {

				// Only the exact type application/pdf matches; other application types reach no
				// branch.
				FlashbackFileController.sendPdfFlashback(fileUri, context);

			} else if (type.startsWith("video/")) {

				// Video is the only branch that passes the application object instead of a
				// context.
				FlashbackVideoController.sendVideoFlashback(appState, fileUri);

			}


			// Reached for every type, including types no branch handled, so nothing stays on
			// screen.
			finish();

		}
	}



	/**
	 * Returns true on the first key equal to extra, logging each key it checks along the way;
	 * returns false after the last key.
	 */
	private boolean hasExtra(String extra, Intent intent) {

		for ( String key : intent.getExtras().keySet() ) {
			Log.d(TAG, key);
			if (key.equals(extra))
				return true;
		}
		return false;
	}


	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG,"Stepped in onPause");

		if (signedIn) {
			// The "share" argument marks where the info was stored from.
			UserController.storeImportantUserInfo(context,true, "share");
		}

	}



	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		// Runs on each stop, using the current user's id taken from the application object.
		FlashboxController.checkDBIsUpdated(context, appState.getCurrentUser().getId());
		EasyTracker.getInstance(this).activityStop(this);
	}



}
