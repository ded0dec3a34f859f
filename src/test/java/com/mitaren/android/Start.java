/*
 * Launches the app's first screen and prints it along with the proxy the app will use, for a run
 * by hand; it asserts nothing.
 */
package com.mitaren.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, the host here, creates the app from its manifest, this launches the
 * launcher activity as a user's tap would and prints the screen that shows with its texts. The
 * README gives the command; the server is reached through -Dhttp.proxyHost and -Dhttp.proxyPort.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		// Unset properties print as "null", giving "Server: null:null".
		System.out.println("Server: " + System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
		System.out.println(Host.describe(Host.launchApp()));
	}
}
