/*
 * Launches one kind of new flashback from outside the app's main screens, after checking that the
 * user is signed in. onCreate sends a signed-out user to SignInActivity and finishes. Otherwise it
 * sets up the flashbox and picks a controller call from an integer type extra, passing this
 * activity as the context. Results reaching onActivityResult are handed back to the matching
 * controller by request code, and then the activity closes. onPause saves user info only on the
 * signed-in path, and onStart and onStop report the activity to analytics.
 */
package com.mitaren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.async.AddCookieToDBTask;
import com.mitaren.android.controllers.FlashbackAudioController;
import com.mitaren.android.controllers.FlashbackPictureController;
import com.mitaren.android.controllers.FlashbackTextController;
import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.controllers.UserController;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Activity launched from the home screen widget that starts a new flashback of the chosen type.
 */
public class WidgetActivity extends Activity {

    private AddCookieToDBTask addCookieToDBAsync;
	
    public static final String TAG = "WidgetActivity";
	private static final String userInfoLocation = "share";

    public Context context = this;
    /**
     * Set to true only once the sign-in gate passes, so onPause can tell the redirect path apart
     * from a real session.
     */
    public boolean signedIn = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        // Remove the default title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Extract the intent
        Intent intent = getIntent();
        // On the signed-out path, finishing right after starting SignInActivity keeps back
        // navigation from returning here, and signedIn stays false.
        if (!UserController.isSignedInGate(context)) {
            Intent i = new Intent(context, SignInActivity.class);
            startActivity(i);
            finish();
        } else {
            signedIn = true;
            FlashboxController.setUpFlashboxWithoutHome(context);

            // A missing extra yields -1, which falls to the default branch, so no flashback is
            // started.
            int type = intent.getExtras().getInt(MitarenApplication.INTENT_KEY_TYPE, -1); 
            Log.d(TAG, "Type: " + type);

            // The type picks the source: 0 camera, 1 gallery, 2 recording, 3 audio file, 4 note.
            // For example, a type of 3 calls newFlashbackFromAudioFile.
            switch (type) { 
                case 0: FlashbackPictureController.newFlashbackFromCamera(context);
                break;
                case 1: FlashbackPictureController.newFlashbackFromGallery(context);
                break; 
                case 2: FlashbackAudioController.newFlashbackFromRecording(context);
                break;
                case 3: FlashbackAudioController.newFlashbackFromAudioFile(context);
                break;
                case 4: FlashbackTextController.newFlashbackFromNote(context);
                break;
                default:  
                Log.d(TAG, "EROOR: " + type);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "Result code = " + resultCode);
        // Results come back under the request codes the controllers started with. Other codes
        // are ignored.
        switch (requestCode) {
            case FlashbackPictureController.REQUEST_CODE_CAMERA:
            case FlashbackPictureController.REQUEST_CODE_GALLERY:
                FlashbackPictureController.onActivityResult(requestCode, resultCode, data, context);
            break;
            case FlashbackTextController.REQUEST_CODE_NOTE:
                FlashbackTextController.onActivityResult(requestCode, resultCode, data, context);
            break;
            case FlashbackAudioController.REQUEST_CODE_RECORDING:
            case FlashbackAudioController.REQUEST_CODE_AUDIO:
                FlashbackAudioController.onActivityResult(requestCode, resultCode, data, context);
            break;
        }
        // Runs for every request code and result code, including cancelled and unmatched ones, so
        // the activity always closes after one round trip.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Stepped in onPause");
        // Skips the store when the user was redirected to sign in.
        if (signedIn) {
            UserController.storeImportantUserInfo(context, true, userInfoLocation);
        }
        
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with activityStop in onStop so the analytics session covers only the visible
        // period.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
