/*
 * Robolectric tests of the home list against the test server, each starting signed in on the home
 * screen. They cover paging sent items in from the database after a restart, the empty-list
 * walkthrough link, and hiding or cancelling items through the long-press menu. They also cover
 * sending kept items when Wi-Fi returns or on the next launch, and resending a failed item before
 * a server that refuses the token signs the user out.
 */
package com.mitaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.activities.SignInActivity;
import com.mitaren.android.broadcast_receivers.ConnectionReceiver;
import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.database.DBService;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.utils.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest extends HomeTest {


	private void sendNote(String name) throws InterruptedException {
		Thread.sleep(1000); // item ids are made to the second
		send(typeNote(name, "about " + name));
	}

	/**
	 * Settles before and after the click, while tapNow settles only after, for taps that must land
	 * before pending work runs.
	 */
	private void tap(int position) {
		Host.settle();
		tapNow(position);
	}

	private void tapNow(int position) {
		ListView list = home.lv_flashbox;
		// getChildAt counts only attached rows, so the adapter position is shifted by the first
		// visible position.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getAdapter().getItemId(position));
		Host.settle();
	}

	private CharSequence[] longPress(int position) {
		ListView list = home.lv_flashbox;
		// Returns the items of the dialog the long press opened, for index checks and clicks.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
				list.getAdapter().getItemId(position));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
	}

	@Test
	public void listPagesThroughSentItems() throws Exception {
		int user = app.getCurrentUser().getId();
		for (int i = 1; i <= 9; i++) {
			FlashboxItem item = new FlashboxItem(1000 + i, "sent " + i, 3, 1000 + i);
			item.setStatus(2);
			item.setTimestamp("01/0" + i + "/2026 10:00");
			DBService.addItem(item, app, user);
		}
		FlashboxItem unsent = new FlashboxItem(2000, "waiting", 3, 2000);
		DBService.addItem(unsent, app, user);
		// Leaving and restarting the process makes the relaunch read the list from the database
		// instead of memory.
		Host.leave(home);
		Host.restartProcess();
		home = (HomeActivity) Host.launchApp();

		ListView list = home.lv_flashbox;
		assertEquals("waiting", ((FlashboxItem) list.getAdapter().getItem(1)).getName());
		assertEquals("sent 9", ((FlashboxItem) list.getAdapter().getItem(2)).getName());
		int shown = list.getAdapter().getCount();
		// Fewer than all eleven rows show at first, so sent items are read a page at a time.
		assertTrue(shown < 12);
		// The last row is scrolled to and tapped as long as it has view type 23; after that, all
		// eleven rows are present.
		while (list.getAdapter().getItemViewType(list.getAdapter().getCount() - 1) == 23) {
			list.setSelection(list.getAdapter().getCount() - 1);
			tap(list.getAdapter().getCount() - 1);
		}
		assertEquals(11, list.getAdapter().getCount()); // header, 1 unsent, 9 sent
		int first = list.getFirstVisiblePosition();
		assertTrue(first > 0);
		// With the list scrolled, the second attached child maps to adapter position first + 1.
		assertEquals(first + 1, FlashboxController.getRealPositionFromView(list.getChildAt(1), list));
		assertEquals("sent 1", ((FlashboxItem) list.getAdapter().getItem(10)).getName());
	}

	@Test
	public void emptyFlashboxLinksToTheWalkthrough() {
		Host.leave(home); // the walkthrough has been seen
		Host.restartProcess();
		home = (HomeActivity) Host.launchApp();
		TextView empty = (TextView) home.findViewById(R.id.empty_flashbox_text);
		assertEquals(View.VISIBLE, home.findViewById(R.id.empty_flashbox).getVisibility());
		assertEquals("Your flashbox is empty. See the walkthrough", empty.getText().toString());
		Spannable text = (Spannable) empty.getText();
		// The span is clicked directly, and HomeActivity then shows the walkthrough.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(empty);
		Host.settle();
		assertEquals(View.VISIBLE, home.findViewById(R.id.walkthrough).getVisibility());
	}

	@Test
	public void sentItemIsHiddenAndPendingItemCancelledOrResent() throws Exception {
		sendNote("one");
		// Waits for the upload to reach the server before the row is long-pressed.
		server.awaitLine("name=one");
		Host.settle();
		CharSequence[] sentOptions = longPress(1);
		assertEquals("Hide from list", sentOptions[1]);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Thread.sleep(3000);
		Host.settle();
		assertTrue(app.getFlashbox().isEmpty());

		// Offline: kept pending, then cancelled; a tap during the countdown sends it after all.
		Host.wifi(false);
		sendNote("two");
		FlashboxItem pending = row(1);
		assertTrue(pending.pendingFlashbackFlag);
		CharSequence[] options = longPress(1);
		assertEquals("Cancel sending", options[1]);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.wifi(true);
		Thread.sleep(1000); // item ids are made to the second
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// tapNow rather than tap, so no settle runs between the idle above and the tap.
		tapNow(1);
		server.awaitLine("name=two");
	}

	@Test
	public void offlineNoteIsSentWhenTheConnectionReturns() throws Exception {
		Host.wifi(false);
		sendNote("offline");
		FlashboxItem item = row(1);
		sendNote("offline too");
		// The first note stays pending after the second is sent, and the toast and the stored
		// status 0 show it is kept for later.
		assertTrue(item.pendingFlashbackFlag);
		assertEquals("flashbacking...", ShadowToast.getTextOfLatestToast());
		assertEquals("0", query("SELECT status FROM Flashbox WHERE name = 'offline'"));
		ComponentName receiver = new ComponentName(app, ConnectionReceiver.class);
		// With items waiting, the connectivity receiver is enabled.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app.getPackageManager().getComponentEnabledSetting(receiver));

		// Mobile data alone does not send while uploads are for Wi-Fi only.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.runStartedServices();
		Thread.sleep(500);
		assertTrue(item.pendingFlashbackFlag);
		// Even a direct send of all unsent items leaves the item pending.
		FlashboxController.sendAllUnsentItems(app, new Handler(Looper.getMainLooper())); // every send fails
		assertTrue(item.pendingFlashbackFlag);

		Host.wifi(true);
		// With Wi-Fi active, the same broadcast leads the started services to upload the waiting
		// notes, and the server sees the second one by name.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.runStartedServices();
		server.awaitLine("name=offline too");
		Host.settle();
		// The in-memory item is updated to sent and its pending flag cleared.
		assertEquals(2, item.getStatus());
		assertFalse(item.pendingFlashbackFlag);

		// Kept offline, then the app's process ends: the next launch with a connection sends it.
		Host.wifi(false);
		sendNote("restart");
		Host.leave(home);
		Host.restartProcess();
		Host.wifi(true);
		Host.launchApp();
		Host.runStartedServices();
		server.awaitLine("name=restart");
		Host.settle();
		assertEquals("2", query("SELECT status FROM Flashbox WHERE name = 'restart'"));
	}

	@Test
	public void failedItemIsResentAndRefusalSignsOut() throws Exception {
		String upload = NetworkUtil.URL_ADDFLASHBACK;
		// A bad upload URL makes the first send fail, leaving the row at status 1; restoring the
		// URL lets a tap resend it.
		NetworkUtil.URL_ADDFLASHBACK = "http://service.example//missing";
		sendNote("lost");
		FlashboxItem item = row(1);
		assertEquals(1, item.getStatus());
		NetworkUtil.URL_ADDFLASHBACK = upload;
		tap(1);
		server.awaitLine("name=lost");

		// A new server knows no token: it refuses the next upload and the user is signed out.
		server.stop();
		server = new Server();
		sendNote("refused");
		server.awaitLine("flashback refused");
		Host.settle();
		// The refusal starts the gate, and launching it follows through to SignInActivity because
		// no user is signed in any more.
		Intent gate = shadowOf(app).getNextStartedActivity();
		Activity signIn = Host.launch(gate);
		assertEquals(SignInActivity.class, signIn.getClass());
	}
}
