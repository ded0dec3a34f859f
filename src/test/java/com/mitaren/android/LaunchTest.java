/*
 * Checks that a launch with nobody signed in opens SignInActivity, by comparing the class of the
 * activity Host.launchApp returns.
 */
package com.mitaren.android;

import static org.junit.Assert.assertEquals;

import com.mitaren.android.activities.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void signedOutLaunchShowsSignIn() {
		assertEquals(SignInActivity.class, Host.launchApp().getClass());
	}
}
