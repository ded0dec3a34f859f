/*
 * Switches a sign-in activity between its form and a loading screen by setting the visibility of
 * two views looked up by id.
 */
package com.mitaren.android.controllers;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.mitaren.android.R;
import com.mitaren.android.activities.SignInActivity;

/**
 * A Class that can toggle the progress icon on any SignInActivity
 *
 */
public class SignInProgressController {

	static final String TAG = "SignInProgressController";
	
	/**
	 * Shows or hides the loader
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static void showProgress(final boolean show, SignInActivity thisActivity){
		
		// Both ids must exist in the activity's current layout, or findViewById returns null and
		// setVisibility throws.
		final View lyt_formView = thisActivity.findViewById(R.id.login_form);
		final View lyt_loadView = thisActivity.findViewById(R.id.loading_screen);

		Log.d(TAG, "Show progress: " + show);
		// INVISIBLE rather than GONE keeps each hidden view's layout space, so the screen does not
		// reflow on toggle.
		if(show){
			lyt_formView.setVisibility(View.INVISIBLE);
			lyt_loadView.setVisibility(View.VISIBLE);
		}else{
			lyt_formView.setVisibility(View.VISIBLE);
			lyt_loadView.setVisibility(View.INVISIBLE);
		}
	}
}
