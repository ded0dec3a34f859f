/*
 * Before each test, static state is reset, a fresh Server is started and Wi-Fi turned on; after
 * each test the server process is stopped. The helpers sign in through the launched app, read a
 * single value from the app's database, and fetch Flashbox items by position.
 */
package com.mitaren.android;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.mitaren.android.database.DBOpenHelper;
import com.mitaren.android.models.FlashboxItem;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests against the server stand-in, on Wi-Fi, with what they share: signing in through the
 * sign-in screen, reading the database and the home list's rows.
 */
public abstract class ServerTest {

	protected Server server;
	protected MitarenApplication app;

	@Before
	public void startServer() throws Exception {
		// Statics are reset before the server starts, so nothing from an earlier test carries into
		// this one.
		Host.resetStatics();
		server = new Server();
		Host.wifi(true);
		app = (MitarenApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Types the credentials on the launcher's sign-in screen and taps sign in. */
	static Activity signIn(String email, String password) {
		Activity signIn = Host.launchApp();
		((EditText) signIn.findViewById(R.id.clearable_edit_email)).setText(email);
		((EditText) signIn.findViewById(R.id.clearable_edit_pass)).setText(password);
		signIn.findViewById(R.id.sign_in_button).performClick();
		// Returns the activity that follows sign-in, which tests cast to HomeActivity when the
		// credentials are right.
		return Host.follow(signIn);
	}

	static String query(String sql) {
		// Opens its own helper on the application context, so it reads what the app wrote to the
		// database; it returns the first column of the first row, or null when there is no row.
		SQLiteDatabase db = new DBOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	FlashboxItem row(int position) {
		// Positions follow the Flashbox's order, not item ids.
		return app.getFlashbox().atIndex(position);
	}
}
