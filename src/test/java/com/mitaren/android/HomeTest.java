/*
 * Base for home-screen tests. Before each test it signs in with the test server's credentials and
 * keeps the resulting screen. It also provides the steps to open the note screen, fill it in and
 * send it back home.
 */
package com.mitaren.android;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.activities.NoteActivity;

import org.junit.Before;

/**
 * Tests that start signed in on the home screen, with the note flow they share.
 */
public abstract class HomeTest extends ServerTest {

	protected HomeActivity home;

	@Before
	public void signInHome() throws Exception {
		home = (HomeActivity) signIn(Server.EMAIL, Server.PASSWORD);
	}

	/** The note button, then the name and content typed. */
	NoteActivity typeNote(String name, String content) {
		home.findViewById(R.id.option_note).performClick();
		NoteActivity note = (NoteActivity) Host.next(home);
		((EditText) note.findViewById(R.id.et_name)).setText(name);
		((EditText) note.findViewById(R.id.et_content)).setText(content);
		return note;
	}

	/** Send in the note's menu; its result goes back home. */
	void send(NoteActivity note) {
		// Robolectric does not deliver the note's result by itself, so returnResult hands it to
		// home.
		shadowOf(note).clickMenuItem(R.id.action_send_note);
		Host.returnResult(home, note);
	}
}
