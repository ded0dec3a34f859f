package com.mitaren.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mitaren.android.activities.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void signedOutLaunchShowsSignIn() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(SignInActivity.class,
				Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).getClass());
	}
}
