package com.mitaren.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, the host here, creates the app from its manifest, this launches the
 * launcher activity as a user's tap would and prints the screen that shows with its texts. The
 * README gives the command; the server is reached through -Dhttp.proxyHost and -Dhttp.proxyPort.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Host.launch(launch);
		System.out.println(Host.describe(screen));
	}
}
