/*
 * Robolectric tests of the flashbox rules without the network. They cover how the in-memory
 * Flashbox orders and counts items, how DBService stores and pages them per user, how
 * NotificationUtil counts a resent item, and how SessionManager limits upload attempts. Each test
 * starts from a fresh static flashbox and a current user with id 7, the id the database test
 * stores under.
 */
package com.mitaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.mitaren.android.database.DBService;
import com.mitaren.android.models.AjaxUser;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.utils.NotificationUtil;
import com.mitaren.android.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlashboxRulesTest {

	private MitarenApplication app;

	@Before
	public void user() {
		Host.resetStatics();
		app = (MitarenApplication) RuntimeEnvironment.getApplication();
		app.setCurrentUser(new AjaxUser(7, "Ann Lee", "ann@example.com"));
	}

	/**
	 * The id is used twice in the constructor and also builds the name, so ids alone identify
	 * items in the assertions.
	 */
	private static FlashboxItem item(long id, int status) {
		FlashboxItem item = new FlashboxItem(id, "item " + id, 3, id);
		item.setStatus(status);
		return item;
	}

	@Test
	public void listsKeepStatusOrderIndicesAndSize() {
		Flashbox box = new Flashbox(new FlashboxItem(-1, "header", 6, -1, -1));
		assertTrue(box.isEmpty());
		box.addItem(item(1, 2), 1);
		box.addItem(item(2, 0), 2);
		box.addItem(item(3, 1), 3);
		box.addItem(item(4, 2), 4);
		assertEquals(6, box.getSize()); // header, four items, footer
		// Status 0 comes first, then status 1, then status 2; within status 2, item 4, added later
		// at a higher position, comes before item 1.
		assertEquals(Arrays.asList(2L, 3L, 4L, 1L), Arrays.asList(box.atIndex(1).getId(), box.atIndex(2).getId(),
				box.atIndex(3).getId(), box.atIndex(4).getId()));
		assertSame(box.footer, box.atIndex(5));
		assertEquals(3, box.getIndex(box.get(4)));
		assertSame(box.get(4), box.addItem(item(4, 0), 4)); // an id already held is not added again

		// A changed item goes to the front of its new status group, so the order becomes 3, 2, 4,
		// 1.
		box.changeStatus(box.get(2), 2);
		assertEquals(2, box.get(2).getStatus());
		assertEquals(3L, box.atIndex(1).getId());
		assertEquals(2L, box.atIndex(2).getId());

		box.get(3).hiddenFlag = true;
		// Item 3 is hidden before the change, so it drops out of both the size and the index
		// order, and item 2 moves up to index 1.
		box.changeStatus(box.get(3), 0);
		assertEquals(5, box.getSize()); // the hidden item is not counted
		assertEquals(2L, box.atIndex(1).getId());

		box.footer.hiddenFlag = true;
		// Three visible items fill indices 1 to 3, so index 4 would be the footer; while the
		// footer is hidden it yields null.
		assertNull(box.atIndex(4));
		box.deleteAllSent();
		box.deleteAllUnsent();
		assertTrue(box.isEmpty());
	}

	@Test
	public void unsentItemsArePendingFirst() {
		Flashbox box = new Flashbox(new FlashboxItem(-1, "header", 6, -1, -1));
		FlashboxItem pending = item(1, 1);
		pending.pendingFlashbackFlag = true;
		box.addItem(pending, 1);
		box.addItem(item(2, 1), 2);
		// Item 2 has the same status but no pending flag, so only item 1 is listed.
		assertEquals(Arrays.asList(1L), box.getAllUnsentFlashbackIDs());
	}

	@Test
	public void databaseKeepsDraftsPendingAndPagesOfSent() {
		Context context = app;
		FlashboxItem draft = item(10, 0);
		draft.draftFlag = true;
		FlashboxItem pending = item(11, 1);
		pending.pendingFlashbackFlag = true;
		DBService.addItem(draft, context, 7);
		DBService.addItem(pending, context, 7);
		for (int i = 1; i <= 6; i++) {
			FlashboxItem sent = item(100 + i, 2);
			sent.setTimestamp("0" + i + "/01/2026 10:00");
			DBService.addItem(sent, context, 7);
		}
		DBService.addItem(item(200, 2), context, 8); // another user's
		// In the table a draft is stored as -1 and a pending item as 0, not as their in-memory
		// statuses.
		assertEquals("-1", ServerTest.query("SELECT status FROM Flashbox WHERE _id = 10"));
		assertEquals("0", ServerTest.query("SELECT status FROM Flashbox WHERE _id = 11"));

		// Reading back restores both flags and puts the draft at status 1; getAllUnsent leaves the
		// sent-page offset at 0.
		Flashbox box = DBService.getAllUnsent(null, context);
		assertTrue(box.get(10).draftFlag);
		assertEquals(1, box.get(10).getStatus());
		assertTrue(box.get(11).pendingFlashbackFlag);
		assertEquals(0, app.getDbIndex());

		// One sent row is read from offset 0. The header and the two unsent items fill indices 0
		// to 2, and timestamps rise with i, so the newest item, 106, sits at index 3.
		box = DBService.getXSent(null, box, 1, 0, context);
		assertEquals(106L, box.atIndex(3).getId()); // newest first
		int read = app.getDbIndex();
		// Continues from the offset the first call left. Without the header and footer, 8 items
		// remain (six sent, two unsent), and the other user's item 200 is not among them.
		box = DBService.getXSent(null, box, 10, read, context);
		assertEquals(6 + 2, box.getSize() - 2);
		assertNull(box.get(200));

		DBService.deleteSentFlashbox(context);
		assertNull(ServerTest.query("SELECT _id FROM Flashbox WHERE status = 2"));
		DBService.deleteUnsentFlashbox(context);
		assertEquals("0", ServerTest.query("SELECT COUNT(*) FROM Flashbox"));

		// A video whose thumbnail is the video placeholder keeps it.
		FlashboxItem clip = new FlashboxItem(12, "clip", 9, 12, MitarenApplication.ICON_PERM_CODE_VIDEO);
		clip.setStatus(1);
		DBService.addItem(clip, context, 7);
		// The thumbnail value is stored and read back unchanged as 23.
		assertEquals("23", ServerTest.query("SELECT thumbnail FROM Flashbox WHERE _id = 12"));
		assertEquals(23, DBService.getAllUnsent(null, context).get(12).getThumbnailResId());
	}

	@Test
	public void notificationFollowsAResentItem() {
		NotificationUtil notes = new NotificationUtil(app);
		notes.newItem(1);
		notes.updateNotification(true);
		notes.newItem(2);
		notes.setStatus(1, NotificationUtil.STATUS_SENDING);
		notes.setStatus(2, NotificationUtil.STATUS_SENDING);
		notes.setStatus(1, NotificationUtil.STATUS_FAILED);
		notes.updateNotification(true); // the first failed, the second still sends
		notes.newItem(1); // sent again
		notes.updateNotification(true);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// After item 1 fails and is announced again, the single notification counts it back in,
		// for two of two items.
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("(2 of 2) Connecting to mitaren", shadowOf(shown).getContentText().toString());
	}

	@Test
	public void uploadAttemptsAreThrottled() {
		SessionManager session = app.getSession();
		for (int i = 0; i < 4; i++) {
			assertTrue(session.canAttemptUpload());
			session.setUploadTimestamp();
		}
		// Four stamped attempts use up the allowance. Rewinding the stored last-attempt time to 0
		// lifts the limit, so the check rests on that preference.
		assertFalse(session.canAttemptUpload());
		app.getSharedPreferences(SessionManager.USER_PREFS_NAME, 0).edit()
				.putLong(SessionManager.SHARED_PREF_KEY_TIME_SINCE_LAST_UPLOAD_ATTEMPT, 0).commit();
		assertTrue(session.canAttemptUpload());
	}
}
