/*
 * Stand-in for the analytics SDK's GoogleAnalytics, which no registry serves. It sends nothing;
 * it keeps the app-level opt-out flag so the app can read it back.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private boolean appOptOut = false;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker getTracker(String propertyId) {
		return new Tracker();
	}

	public void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}

	public boolean getAppOptOut() {
		return appOptOut;
	}

	/**
	 * Ignored here; in the SDK, dry run stops hits from being sent.
	 */
	public void setDryRun(boolean dryRun) {
	}
}
