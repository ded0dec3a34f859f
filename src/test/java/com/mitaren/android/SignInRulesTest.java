/*
 * Checks sign-in rules that need no test server: which form input enables the sign-in button, how
 * NetworkUtil.Result sorts response codes, and how CookieDBUtil saves the fbkr_token cookie to the
 * database and restores it. The cookie steps run in order on one database, so each read sees what
 * the store before it wrote. The test ends by checking that a missing token sends the resend
 * service's upload to the sign-out gate.
 */
package com.mitaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.mitaren.android.activities.SignOutGateActivity;
import com.mitaren.android.async.GetCookieFromDBTask;
import com.mitaren.android.database.CookieDBUtil;
import com.mitaren.android.services.ConnectionChangeService;
import com.mitaren.android.utils.NetworkUtil;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

	@Test
	public void signInIsEnabledOnlyForValidEmailAndPassword() {
		Activity signIn = Host.launchApp();
		EditText email = (EditText) signIn.findViewById(R.id.clearable_edit_email);
		EditText pass = (EditText) signIn.findViewById(R.id.clearable_edit_pass);
		View button = signIn.findViewById(R.id.sign_in_button);
		// While the button is disabled, the overlay takes the click and answers with a toast. It
		// is hidden once the input is valid.
		View overlay = signIn.findViewById(R.id.sign_in_button_VIEW);

		// ann@example is not accepted as an email even when a password is set.
		email.setText("ann@example");
		pass.setText("x");
		assertFalse(button.isEnabled());
		overlay.performClick();
		assertEquals("Please enter a valid email and password", ShadowToast.getTextOfLatestToast());

		email.setText("ann@example.com");
		pass.setText("");
		assertFalse(button.isEnabled());
		pass.setText("x");
		assertTrue(button.isEnabled());
		assertEquals(View.GONE, overlay.getVisibility());

		// The clear buttons empty their field, and clearing the email disables the button again.
		signIn.findViewById(R.id.clearable_button_view_email).performClick();
		assertEquals("", email.getText().toString());
		assertFalse(button.isEnabled());
		signIn.findViewById(R.id.clearable_button_view_pass).performClick();
		assertEquals("", pass.getText().toString());
	}

	@Test
	public void resultCodesAreClassified() {
		NetworkUtil util = new NetworkUtil();
		// Result is an inner class of NetworkUtil, so each instance needs an enclosing one. Only
		// 201 counts as good; 200 does not.
		assertTrue(util.new Result(201, "Created").isGoodResult());
		assertFalse(util.new Result(200, "OK").isGoodResult());
		assertTrue(util.new Result(14, "refused").isConnectionError());
		assertTrue(util.new Result(13, "no cookie").isNullCookieError());
		assertTrue(util.new Result(401, "Unauthorized").isSignOutError());
		assertFalse(util.new Result(404, "Not Found").isSignOutError());
	}

	@Test
	public void cookieIsStoredAndReadBack() {
		Context context = RuntimeEnvironment.getApplication();
		MitarenApplication app = (MitarenApplication) context;
		BasicCookieStore store = new BasicCookieStore();
		BasicClientCookie cookie = new BasicClientCookie("fbkr_token", "abc123");
		cookie.setDomain("service.example");
		cookie.setPath("/");
		// An expiry one day ahead (86400000 ms) keeps the cookie valid when it is read back.
		cookie.setExpiryDate(new Date(System.currentTimeMillis() + 86400000L));
		store.addCookie(cookie);
		app.setCookieStore(store);
		app.setLocalContext(new BasicHttpContext());
		assertTrue(new CookieDBUtil(context).storeCookie(context));

		// With the in-memory store cleared, setUpCookie must rebuild the cookie from the database.
		app.setCookieStore(null);
		assertTrue(new CookieDBUtil(context).setUpCookie(context));
		BasicClientCookie read = (BasicClientCookie) app.getCookieStore().getCookies().get(0);
		assertEquals("abc123", read.getValue());
		assertEquals("service.example", read.getDomain());
		// The rebuilt store is also set on the HTTP context under "http.cookie-store", the
		// attribute HttpClient reads cookies from.
		assertEquals(app.getCookieStore(), app.getLocalContext().getAttribute("http.cookie-store"));

		// A store without the token leaves the placeholder, which does not count as signed in.
		app.setCookieStore(new BasicCookieStore());
		// Its result is ignored here; setUpCookie returning false is what shows the stored row is
		// no usable token.
		new CookieDBUtil(context).storeCookie(context);
		assertFalse(new CookieDBUtil(context).setUpCookie(context));

		// Read again for an upload from the resend service, it sends the user to the sign-out gate.
		new GetCookieFromDBTask(Robolectric.buildService(ConnectionChangeService.class).get(), true).execute();
		// Lets the task run to its end before the started activity is read.
		Host.settle();
		assertEquals(SignOutGateActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
