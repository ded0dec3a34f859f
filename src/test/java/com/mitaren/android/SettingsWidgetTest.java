/*
 * Covers the settings screen, the menu links and the home-screen widget, on an account signed in
 * against the Server. Preference changes are made by calling each preference's change listener
 * directly, so its return value decides whether the new value is accepted. Widget tests create a
 * widget through the AppWidgetManager shadow, store its type, then follow a tap through
 * WidgetActivity into the note flow, once after a process restart.
 */
package com.mitaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.mitaren.android.activities.ConfigureWidgetActivity;
import com.mitaren.android.activities.GateActivity;
import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.activities.NoteActivity;
import com.mitaren.android.activities.SettingsActivity;
import com.mitaren.android.activities.SignInActivity;
import com.mitaren.android.activities.WalkthroughActivity;
import com.mitaren.android.activities.WidgetActivity;
import com.mitaren.android.database.DBService;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.utils.SessionManager;
import com.mitaren.android.widgets.CameraAppWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsWidgetTest extends ServerTest {

	/** The user picks a new value for the preference. */
	private static boolean change(Preference preference, Object value) {
		// Calls the listener as the framework would, and true means the value is accepted; a
		// preference without a listener makes this throw NullPointerException.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	private static void press(View button) {
		// Sends only an ACTION_DOWN at point (1, 1) with the current uptime, so the view's touch
		// handling runs without a click.
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void settingsShowAndChangeTheUsersSettings() throws Exception {
		HomeActivity home = (HomeActivity) signIn(Server.EMAIL, Server.PASSWORD);
		// Two items, one with status 2 and one with status 1, go both into the in-memory Flashbox
		// and into the database under the current user, so clearing can be checked in both.
		FlashboxItem sent = new FlashboxItem(1, "old", 3, 1);
		sent.setStatus(2);
		FlashboxItem unsent = new FlashboxItem(2, "waiting", 3, 2);
		unsent.setStatus(1);
		for (FlashboxItem item : new FlashboxItem[] { sent, unsent }) {
			app.getFlashbox().addItem(item, item.getId());
			DBService.addItem(item, app, app.getCurrentUser().getId());
		}
		shadowOf(home).clickMenuItem(R.id.menu_settings);
		SettingsActivity settings = (SettingsActivity) Host.next(home);
		SessionManager session = app.getSession();

		// The user preference shows the email as its title and the account name given to the
		// server as its summary.
		Preference user = settings.findPreference(session.SHARED_PREF_KEY_USER);
		assertEquals(Server.EMAIL, user.getTitle().toString());
		assertEquals("Ann Lee", user.getSummary().toString());
		assertEquals("1.0", settings.findPreference(session.SHARED_PREF_KEY_VERSION).getSummary().toString());
		assertEquals("Wi-Fi and mobile data",
				settings.findPreference(session.SHARED_PREF_KEY_UPLOAD_METHOD).getSummary().toString());

		Preference device = settings.findPreference(session.SHARED_PREF_KEY_DEVICE);
		// A valid name is accepted and shows in the summary, in the session and as the app's
		// source name; an empty name and a 51-character name are refused and leave it unchanged.
		assertTrue(change(device, "Ann's tablet"));
		assertEquals("Ann's tablet", device.getSummary().toString());
		assertEquals("Ann's tablet", session.getDeviceName());
		assertFalse(change(device, ""));
		assertEquals("Device name must be 1-50 characters long. \nPlease try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(change(device, new String(new char[51]).replace('\0', 'x')));
		assertEquals("Ann's tablet", app.getSourceName());

		// Opting out of analytics sets the app-wide opt-out on GoogleAnalytics.
		change(settings.findPreference(session.SHARED_PREF_KEY_ANALYTICS_OPT_OUT), true);
		assertTrue(GoogleAnalytics.getInstance(app).getAppOptOut());

		Preference clear = settings.findPreference(session.SHARED_PREF_KEY_CLEAR);
		// Clearing with {"1"} removes the item with id 2 and keeps "old" in the table; adding "0"
		// removes every item and every row.
		change(clear, new HashSet<String>(Arrays.asList("1")));
		Host.settle();
		assertEquals(null, app.getFlashbox().get(2));
		assertEquals("old", query("SELECT name FROM Flashbox"));
		change(clear, new HashSet<String>(Arrays.asList("0", "1")));
		Host.settle();
		assertTrue(app.getFlashbox().isEmpty());
		assertEquals("0", query("SELECT COUNT(*) FROM Flashbox"));
	}

	@Test
	public void menusOpenWalkthroughAndHomepage() throws Exception {
		HomeActivity home = (HomeActivity) signIn(Server.EMAIL, Server.PASSWORD);
		// The homepage menu item starts a view intent for the homepage URL.
		shadowOf(home).clickMenuItem(R.id.menu_fbkrcom);
		assertEquals("http://homepage.example/", shadowOf(home).getNextStartedActivity().getDataString());
		shadowOf(home).clickMenuItem(R.id.menu_walkthrough);
		Activity walkthrough = Host.next(home);
		assertEquals(WalkthroughActivity.class, walkthrough.getClass());
		// Closing the walkthrough finishes it and starts GateActivity.
		shadowOf(walkthrough).clickMenuItem(R.id.menu_close);
		assertTrue(walkthrough.isFinishing());
		assertEquals(GateActivity.class.getName(),
				shadowOf(walkthrough).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void widgetIsConfiguredShownAndStartsItsFlow() throws Exception {
		HomeActivity home = (HomeActivity) signIn(Server.EMAIL, Server.PASSWORD);
		// Home is left before the widget is set up, so the widget flow starts from outside the
		// app.
		Host.leave(home);
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(CameraAppWidget.class, R.layout.camera_appwidget);

		Intent configure = new Intent(app, ConfigureWidgetActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity chooser = Host.launch(configure);
		// The note option is chosen by a touch-down, not a click; configure then stores widget
		// type 4 for this id and returns RESULT_OK.
		press(chooser.findViewById(R.id.make_note));
		chooser.findViewById(R.id.configure).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(4, app.getSession().getWidgetType(id));
		Host.settle();

		View widget = shadowOf(manager).getViewFor(id);
		assertEquals("Make a note", ((TextView) widget.findViewById(R.id.name)).getText().toString());
		// The process restarts before the tap, so the widget's click intent must work without
		// anything left in memory from the earlier session.
		Host.restartProcess();
		widget.findViewById(R.id.option_camera).performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetActivity.class.getName(), tap.getComponent().getClassName());
		// The tap carries the widget type in KEY16, and WidgetActivity then opens NoteActivity.
		assertEquals(4, tap.getIntExtra("KEY16", -1));

		WidgetActivity widgetActivity = (WidgetActivity) Host.launch(tap);
		NoteActivity note = (NoteActivity) Host.next(widgetActivity);
		((TextView) note.findViewById(R.id.et_content)).setText("from the widget");
		shadowOf(note).clickMenuItem(R.id.action_send_note);
		// The note's result goes back to WidgetActivity, which leads to the upload and to
		// WidgetActivity finishing.
		Host.returnResult(widgetActivity, note);
		server.awaitLine("text=from the widget");
		Host.settle();
		// After the upload the stored row's status reads 2.
		assertEquals("2", query("SELECT status FROM Flashbox"));
		assertTrue(widgetActivity.isFinishing());
	}

	@Test
	public void widgetTypesGiveTheirTextAndSignedOutTapOpensSignIn() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Types 0 to 4 give these labels in order.
		String[] texts = { "Take a photo", "Pick a photo", "Make a recording", "Pick an audio file", "Make a note" };
		for (int type = 0; type < texts.length; type++) {
			int id = shadowOf(manager).createWidget(CameraAppWidget.class, R.layout.camera_appwidget);
			// The type is stored for the widget id before onUpdate, and onUpdate's label must
			// match it.
			app.getSession().newWidgetPreference(id, type);
			new CameraAppWidget().onUpdate(app, manager, new int[] { id });
			assertEquals(texts[type], ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.name)).getText().toString());
		}
		// With nobody signed in, a tap carrying type 0 lands on SignInActivity rather than the
		// widget flow.
		Activity shown = Host.launch(new Intent(app, WidgetActivity.class).putExtra("KEY16", 0));
		assertEquals(SignInActivity.class, shown.getClass());
	}
}
