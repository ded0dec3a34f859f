/*
 * Signs out the current user and returns to SignInActivity without showing its own layout. When
 * online, SignOutTask runs in the background; when offline, the session flag is cleared and the
 * home activity finished locally. In both cases pending flashbacks and user data are cleared at
 * once, before the task has finished.
 */
package com.mitaren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.async.SignOutTask;
import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.controllers.UserController;
import com.mitaren.android.utils.NetworkUtil;
import com.google.analytics.tracking.android.EasyTracker;

public class SignOutGateActivity extends Activity {

	Context context = this;

	private String TAG = "SignOutGateActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MitarenApplication appState = 	(MitarenApplication) context.getApplicationContext();

		// Read before clearUserData so stopPendingFlashbacks gets the id of the account being
		// signed out.
		int userID = appState.getCurrentUser().getId();


		Log.d(TAG,"User id: "+userID);

		//sign out old user
		if (NetworkUtil.getConnection(context, true)) {

			SignOutTask signOutAsync = new SignOutTask(context);
			// execute returns at once, so the steps below run without waiting for the task.
			signOutAsync.execute((Void) null);

		}
		else {
			appState.getSession().setSignedInFlag(false);
			if (appState.getHomeActivity() != null) {
				appState.getHomeActivity().finish();
			}
		}


		//stop pending flashbacks of the last account and clear its data
		FlashboxController.stopPendingFlashbacks(context,userID);
		UserController.clearUserData(context);

		Intent intent = new Intent(context,SignInActivity.class);
		startActivity(intent);

		// Finishing after starting SignInActivity keeps this activity off the back stack.
		finish();
	}




	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}



}
