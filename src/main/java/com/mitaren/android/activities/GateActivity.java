/*
 * Routes each launch to the home screen or the sign-in screen, depending on
 * UserController.isSignedInGate. It then finishes, so it does not stay behind the screen it
 * opened.
 */
package com.mitaren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mitaren.android.controllers.UserController;

/**
 * Launcher screen without a layout. It sends a signed-in user to HomeActivity and everyone else
 * to SignInActivity, then finishes.
 */
public class GateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (UserController.isSignedInGate(this)) {
			startActivity(new Intent(this, HomeActivity.class));
		} else {
			startActivity(new Intent(this, SignInActivity.class));
		}
		finish();
	}
}
