/*
 * Runs note flows end to end through NoteActivity against the Server: sending a note and checking
 * the server's line, the row, the notification and the database after a process restart; links
 * sent as bookmarks; drafts kept and reopened; field checks and pasting; the sent note's dialog
 * and deleting a draft from the long-press menu. It also drives the upload entity and
 * FlashbackUtil directly with a cancelled task. home, typeNote and send come from HomeTest, while
 * server, app, row and query come from ServerTest.
 */
package com.mitaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.activities.NoteActivity;
import com.mitaren.android.async.SendFlashbackTask;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.utils.FlashbackUtil;
import com.mitaren.android.utils.ProgressiveHttpEntityForFlashbackUtil;

import org.apache.http.entity.StringEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NoteTest extends HomeTest {


	@Test
	public void noteIsSentAndKept() throws Exception {
		send(typeNote("My note", "Hello there"));
		// The content checks are made on the same line the server printed for this note's name.
		String line = server.awaitLine("name=My note");
		assertTrue(line, line.contains("kind=TEXT") && line.contains("text=Hello there"));
		// The row's status and timestamp are read only after Host.settle; by then the first row
		// has status 2 and a timestamp.
		Host.settle();
		FlashboxItem item = row(1);
		assertEquals(2, item.getStatus());
		assertFalse(item.getTimestamp().isEmpty());
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first notification posted, so the success notification must be the earliest
		// one.
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Successfully sent note 'My note'", shadowOf(shown).getContentText().toString());

		Host.leave(home);
		// The status is read straight from the database after the process restart, so it must have
		// been written to disk and not only kept in memory.
		Host.restartProcess();
		assertEquals("2", query("SELECT status FROM Flashbox WHERE name = 'My note'"));
		HomeActivity again = (HomeActivity) Host.launchApp();
		assertEquals("My note", row(1).getName());
	}

	@Test
	public void noteWithLinkIsSentAsBookmark() throws Exception {
		send(typeNote("Reading", "look at http://example.com/page"));
		String line = server.awaitLine("kind=BOOKMARK");
		assertTrue(line, line.contains("pageUrl=http://example.com/page"));
	}

	@Test
	public void draftIsKeptAndReopened() throws Exception {
		NoteActivity note = typeNote("Draft", "later");
		// Backing out of the note instead of sending it, with its result passed to home, keeps it
		// as a draft.
		note.onBackPressed();
		Host.returnResult(home, note);
		FlashboxItem draft = row(1);
		assertTrue(draft.draftFlag);
		Host.leave(home);
		// In the database the draft's row has status -1 once home is left.
		assertEquals("-1", query("SELECT status FROM Flashbox WHERE name = 'Draft'"));

		ListView list = home.lv_flashbox;
		// Clicking the draft's row opens NoteActivity again with both fields refilled from the
		// draft.
		list.performItemClick(list.getChildAt(1), 1, draft.getId());
		note = (NoteActivity) Host.next(home);
		assertEquals("Draft", ((TextView) note.findViewById(R.id.et_name)).getText().toString());
		assertEquals("later", ((TextView) note.findViewById(R.id.et_content)).getText().toString());
		send(note);
		server.awaitLine("name=Draft");
	}

	@Test
	public void cancelledUploadIsAbortedAndRetriesWriteAnew() throws Exception {
		// Wi-Fi is off during the send and on again before the task is built by hand from the
		// row's Flashback.
		Host.wifi(false);
		send(typeNote("Stopped", "never"));
		Host.wifi(true);
		Flashback flashback = app.getFlashbackFromId(row(1).getId());
		SendFlashbackTask task = new SendFlashbackTask(app, flashback, false);
		// The task is cancelled before anything is written, so every write through the entity
		// below sees a cancelled task.
		task.cancel(true);

		ProgressiveHttpEntityForFlashbackUtil entity =
				new ProgressiveHttpEntityForFlashbackUtil(new StringEntity("abc"), task, 3);
		// The first write goes to a throwaway stream; a second write into a fresh stream must
		// still hold all of "abc", so nothing left from the cancelled write may carry into a
		// retry.
		entity.writeTo(new ByteArrayOutputStream());
		ByteArrayOutputStream retry = new ByteArrayOutputStream();
		entity.writeTo(retry);
		assertEquals("abc", retry.toString());

		// Sending with the cancelled task does not give a good result.
		assertFalse(new FlashbackUtil().sendFlashback(app, flashback, task).isGoodResult());
	}

	@Test
	public void noteChecksAndPaste() {
		// With both fields empty, sending is refused with a toast and the activity stays open.
		NoteActivity note = typeNote("", "");
		shadowOf(note).clickMenuItem(R.id.action_send_note);
		assertEquals("Please fill in the content field before sending", ShadowToast.getTextOfLatestToast());
		assertFalse(note.isFinishing());

		((EditText) note.findViewById(R.id.et_name)).setText(new String(new char[251]).replace('\0', 'n'));
		// Setting 251 characters, one over the limit, raises the length toast without any send, so
		// the check runs as the text changes.
		assertEquals("Note name must not be more than 250 characters", ShadowToast.getTextOfLatestToast());

		ClipboardManager clipboard = (ClipboardManager) note.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("clip", "pasted text"));
		// The paste menu item puts the clipboard's plain text into the content field.
		shadowOf(note).clickMenuItem(R.id.menu_paste);
		assertEquals("pasted text", ((TextView) note.findViewById(R.id.et_content)).getText().toString());
	}

	@Test
	public void sentNoteShowsDialogAndDraftIsDeleted() throws Exception {
		send(typeNote("Shown", "the body"));
		server.awaitLine("name=Shown");
		Host.settle();
		ListView list = home.lv_flashbox;
		// Clicking a sent note opens a dialog showing its body, not the note editor.
		list.performItemClick(list.getChildAt(1), 1, row(1).getId());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("the body", ((TextView) dialog.findViewById(R.id.content_view)).getText().toString());
		dialog.dismiss();

		Thread.sleep(1000); // item ids are made to the second
		NoteActivity note = typeNote("Gone", "soon");
		note.onBackPressed();
		Host.returnResult(home, note);
		FlashboxItem draft = row(1);
		assertEquals("Gone", draft.getName());
		// The long-press menu lists edit first and send third; the test picks index 3, after which
		// the draft is gone from the Flashbox and the database.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, draft.getId());
		ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Edit Note", options.getItems()[0]);
		assertEquals("Send Note", options.getItems()[2]);
		options.clickOnItem(3);
		// The deletion is checked only after a three-second wait and Host.settle.
		Thread.sleep(3000);
		Host.settle();
		assertNull(app.getFlashbox().get(draft.getId()));
		Host.leave(home);
		// query returns null when no row matches, so null here means the draft's row was deleted.
		assertNull(query("SELECT status FROM Flashbox WHERE name = 'Gone'"));
	}
}
