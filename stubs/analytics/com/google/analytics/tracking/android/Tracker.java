/*
 * Stand-in for the analytics SDK's Tracker: hits are accepted and dropped, nothing leaves the app.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

	/**
	 * Drops the hit, whereas the SDK's Tracker sends it to Google Analytics.
	 */
	public void send(Map<String, String> hit) {
	}
}
