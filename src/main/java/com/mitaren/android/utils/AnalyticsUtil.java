package com.mitaren.android.utils;

import android.content.Context;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.models.AjaxUser;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.Tracker;

/**
 * Every hit carries custom dimension 1 (testing-account flag, always "false" here) and dimension 2
 * (user id). Each send is skipped when the app-level opt-out is set.
 */
public class AnalyticsUtil {
	private Context context;
	private Tracker tracker;

	private final String CATEGORY_EXIT = "screen_exit";
	private final String CATEGORY_FLASHBACK = "send_flashback";
	private String CATEGORY_FLASHBACK_ERROR = "flashback_error";
	private String CATEGORY_APP_CONTENT = "app_content_button_click";
	private String IS_TESTING_ACCOUNT = "false";

	/**
	 * Stays -1 when there is no current user at construction. It is read only once, so a later
	 * login does not change this instance.
	 */
	private int userId = -1;

	public AnalyticsUtil(Context context) {
		this.context = context;
		MitarenApplication appState = ((MitarenApplication) context
				.getApplicationContext());

		tracker = appState.getTracker();
		// The tracker is created lazily on the application object and read again afterwards; every
		// send assumes it is non-null.
		if (tracker == null) {
			appState.setUpTracker();
			tracker = appState.getTracker();
		}

		AjaxUser au = appState.getCurrentUser();
		if (au != null) {
			this.userId = au.getId();
		}

		// If true, do not actually send any hits to Google Analytics.
		// Very useful for testing and debugging.
		setDryRun(false);
	}

	/**
	 * This constructor does not look up the current user, so userId stays -1.
	 */
	public AnalyticsUtil(Context context, Tracker tracker) {
		this.context = context;
		this.tracker = tracker;
		// If true, do not actually send any hits to Google Analytics.
		// Very useful for testing and debugging.
		setDryRun(false);
	}

	/**
	 * Dry run is set on the shared GoogleAnalytics instance, so it affects every tracker in the
	 * app. Both constructors reset it to false.
	 */
	public void setDryRun(boolean setDryRun) {
		GoogleAnalytics.getInstance(context).setDryRun(setDryRun);
	}

	public Tracker getTracker() {
		return tracker;
	}

	/**
	 * Returns true if the user wants to opt-out of sending data to Google
	 * Analytics
	 * 
	 * @return Boolean
	 */
	private boolean isOptOut() {
		return GoogleAnalytics.getInstance(context).getAppOptOut();
	}

	public void sendEnterActivity(String screenName) {
		if (!isOptOut()) {
			tracker.send(MapBuilder.createAppView()
					.set(Fields.customDimension(1), IS_TESTING_ACCOUNT)
					.set(Fields.customDimension(2), "" + userId)
					.set(Fields.SCREEN_NAME, screenName).build());
		}
	}

	/**
	 * Sends a Google Analytics event for exiting the activity.
	 * 
	 * @param screenName
	 *            - Name of screen
	 * @param type
	 *            - Exit type (pressed done, canceled, etc)
	 */
	public void sendExitActivity(String screenName, String type) {
		if (!isOptOut()) {
			tracker.send(MapBuilder.createEvent(CATEGORY_EXIT, type, screenName, null)
					.set(Fields.customDimension(1), IS_TESTING_ACCOUNT)
					.set(Fields.customDimension(2), "" + userId)
					.set(Fields.SCREEN_NAME, screenName).build());
		}
	}

	/**
	 * Sends a Google Analytics event for sending a flashback.
	 * 
	 * @param typeOfFlashback
	 *            - Ex: "drawing", "photo", "video"
	 * @param origin
	 *            - Ex: "new_flashback", "old_flashback"
	 * @param success
	 *            - Event value
	 */
	public void sendSendAction(String typeOfFlashback, String origin, long success) {
		if (!isOptOut()) {
			tracker.send(MapBuilder.createEvent(CATEGORY_FLASHBACK, typeOfFlashback, origin, success)
					.set(Fields.customDimension(1), IS_TESTING_ACCOUNT)
					.set(Fields.customDimension(2), "" + userId).build());
		}
	}

	public void appContentButtonAction(String button, long installed) {
		if (!isOptOut()) {
			// The label is null here; installed is sent as the event value.
			tracker.send(MapBuilder.createEvent(CATEGORY_APP_CONTENT, button, null, installed)
					.set(Fields.customDimension(1), IS_TESTING_ACCOUNT)
					.set(Fields.customDimension(2), "" + userId).build());
		}
	}

	/**
	 * Sends an error logging event to Google Analytics
	 * 
	 * @param screenName
	 * @param fatal
	 * @param e
	 */
	public void sendError(String screenName, boolean fatal, Exception e) {
		if (!isOptOut()) {
			// The description is built from the current thread's name and the exception.
			String exDescription = new StandardExceptionParser(context, null)
					.getDescription(Thread.currentThread().getName(), e);
			tracker.send(MapBuilder.createException(exDescription,
					fatal)          // Set to true to indicate the exception was fatal.
					.set(Fields.customDimension(1), IS_TESTING_ACCOUNT)
					.set(Fields.customDimension(2), "" + userId)
					.set(Fields.SCREEN_NAME, screenName)
					.build());
		}
	}

	/**
	 * Sends an error logging event to Google Analytics when a flashback is
	 * failed to send
	 * 
	 * @param typeOfFlashback
	 * @param message
	 * @param errorCode
	 */
	public void sendFailedFlashback(String typeOfFlashback, String message, long errorCode) {
		if (!isOptOut()) {
			tracker.send(MapBuilder.createEvent(CATEGORY_FLASHBACK_ERROR, typeOfFlashback, message, errorCode)
					.set(Fields.customDimension(1), IS_TESTING_ACCOUNT)
					.set(Fields.customDimension(2), "" + userId).build());
		}
	}

}
