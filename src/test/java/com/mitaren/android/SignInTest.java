/*
 * Signs in against the test server and follows a whole session. It checks the home screen and the
 * stored account and cookie, then a new process that goes home on the saved cookie alone. It then
 * signs out from settings, which hands the token back to the server, and checks that the email is
 * offered on the next sign-in screen. The other two tests check the warnings for a wrong password
 * and for a stopped server.
 */
package com.mitaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.activities.SettingsActivity;
import com.mitaren.android.activities.SignInActivity;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void signInStaysSignedInAndSignsOut() throws Exception {
		Activity home = signIn(Server.EMAIL, Server.PASSWORD);
		assertEquals(HomeActivity.class, home.getClass());
		assertEquals("Hello Ann,", text(home, R.id.welcome));
		assertEquals(View.VISIBLE, home.findViewById(R.id.walkthrough).getVisibility());
		server.awaitLine("signed in: " + Server.EMAIL);
		assertEquals(Server.EMAIL, query("SELECT Account FROM AccountStore"));
		String token = query("SELECT Value FROM CookieStore");
		// MitarenServer makes tokens with UUID.randomUUID().toString(), which is 32 hex digits and
		// 4 hyphens, so a length of 36 means the whole value was stored.
		assertEquals(36, token.length());

		// The user leaves the app; a new process goes straight home with the stored cookie.
		Host.leave(home);
		Host.restartProcess();
		home = Host.launchApp();
		assertEquals(HomeActivity.class, home.getClass());
		MitarenApplication app = (MitarenApplication) home.getApplication();
		Cookie cookie = app.getCookieStore().getCookies().get(0);
		assertEquals("fbkr_token", cookie.getName());
		assertEquals(token, cookie.getValue());

		// Settings, Sign out.
		shadowOf(home).clickMenuItem(R.id.menu_settings);
		SettingsActivity settings = (SettingsActivity) Host.next(home);
		// The listener is called directly with a null preference, which works only while it does
		// not use its argument.
		settings.findPreference(app.getSession().SHARED_PREF_KEY_SIGN_OUT).getOnPreferenceClickListener()
				.onPreferenceClick(null);
		Activity signIn = Host.next(settings);
		assertEquals(SignInActivity.class, signIn.getClass());
		// The server prints this line only after removing a token it knew, so it proves the stored
		// cookie was sent with the sign-out.
		server.awaitLine("signed out: token " + token);
		assertTrue(home.isFinishing());
		assertEquals("No User", app.getCurrentUser().getUsername());

		// The next sign-in screen offers the account.
		Host.leave(signIn);
		signIn = Host.launchApp();
		// The field is filled from the stored account, which is also the first dropdown entry.
		assertEquals(Server.EMAIL, text(signIn, R.id.clearable_edit_email));
		assertEquals(Server.EMAIL, app.getDropdownAdapter().getItem(0));
	}

	@Test
	public void wrongPasswordShowsWarning() throws Exception {
		Activity signIn = signIn(Server.EMAIL, "wrong");
		assertEquals(SignInActivity.class, signIn.getClass());
		// The warning is the app's own text, not the message in the server's 401 reply.
		assertEquals("Wrong email/password combo", text(signIn, R.id.warningMsg));
		assertEquals(View.VISIBLE, signIn.findViewById(R.id.warningMsg).getVisibility());
	}

	@Test
	public void noServerShowsConnectionError() throws Exception {
		server.stop();
		Activity signIn = signIn(Server.EMAIL, Server.PASSWORD);
		assertEquals("Error with connecting to server", text(signIn, R.id.warningMsg));
		assertEquals(View.VISIBLE, signIn.findViewById(R.id.login_form).getVisibility());
		assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
	}
}
