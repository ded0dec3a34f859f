/*
 * Calls the server's sign-in and sign-out endpoints with Apache HttpClient and returns int codes:
 * the HTTP status on a refusal, or SIGNED_IN, CONNECTION_ERROR or RESPONSE_ERROR. signIn collects
 * cookies into a new store and hands the user, the store and the context to the application only
 * after a readable success. signOut sends the token read from the cookie table and needs a current
 * user.
 */
package com.mitaren.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.database.CookieDBUtil;
import com.mitaren.android.database.DBOpenHelper;
import com.mitaren.android.database.DBStoreContract;
import com.mitaren.android.models.AjaxResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Signs the user in and out with the server.
 */
public class UserUtil {

	/**
	 * Result codes besides the server's own status codes.
	 */
	public static final int SIGNED_IN = 0;
	/**
	 * Returned for any IOException during a request; it equals FlashbackUtil's code of the same
	 * name.
	 */
	public static final int CONNECTION_ERROR = 14;
	public static final int RESPONSE_ERROR = 15;

	/**
	 * On success the user goes into the session and the app state, with the cookie store that
	 * holds the new fbkr_token. A refusal returns the server's status code (401 or 403).
	 */
	public int signIn(String email, String password, Context context) {
		MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		// A fresh store for each attempt, so a failed attempt leaves the app's current store and
		// context untouched.
		CookieStore cookieStore = new BasicCookieStore();
		HttpContext localContext = new BasicHttpContext();
		// HttpClient reads and fills the context's cookie store under this attribute name, so the
		// server's Set-Cookie headers land in cookieStore.
		localContext.setAttribute("http.cookie-store", cookieStore);

		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("email", email));
		form.add(new BasicNameValuePair("password", password));
		HttpPost post = new HttpPost(NetworkUtil.URL_SIGNIN);

		String body;
		try (CloseableHttpClient client = NetworkUtil.getHttpClient()) {
			// Inside the try because this entity constructor declares
			// UnsupportedEncodingException, which is an IOException.
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			CloseableHttpResponse response = client.execute(post, localContext);
			int status = response.getStatusLine().getStatusCode();
			// The body must be read before the response is closed, so it is taken before the
			// status check.
			body = EntityUtils.toString(response.getEntity());
			response.close();
			if (status != 200) {
				return status;
			}
		} catch (IOException e) {
			new AnalyticsUtil(context).sendError("UserUtil", false, e);
			return CONNECTION_ERROR;
		}

		// Runs after the client is closed; a reply that parses but lacks success or a user counts
		// as RESPONSE_ERROR.
		AjaxResult<Void> result = new NetworkUtil().interpretResponse(body, context);
		if (!result.success || result.user == null) {
			return RESPONSE_ERROR;
		}
		appState.getSession().setAjaxUser(result.user);
		appState.setCurrentUser(result.user);
		appState.setCookieStore(cookieStore);
		appState.setLocalContext(localContext);
		return SIGNED_IN;
	}

	/**
	 * Tells the server that the current user leaves. The token is read from the database, which
	 * still holds it while the app state already has the placeholder cookie.
	 */
	public int signOut(Context context) {
		MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		// Requires a current user, whose id is appended to the sign-out URL.
		HttpGet get = new HttpGet(NetworkUtil.URL_SIGNOUT + appState.getCurrentUser().getId());
		// The cookie header is set by hand and the request runs without the app's local context,
		// so that context's cookie store plays no part.
		get.setHeader("Cookie", CookieDBUtil.COOKIE_NAME + "=" + getStoredToken(context));

		try (CloseableHttpClient client = NetworkUtil.getHttpClient();
				CloseableHttpResponse response = client.execute(get)) {
			return response.getStatusLine().getStatusCode();
		} catch (IOException e) {
			new AnalyticsUtil(context).sendError("UserUtil", false, e);
			return CONNECTION_ERROR;
		}
	}

	private String getStoredToken(Context context) {
		SQLiteDatabase db = new DBOpenHelper(context).getReadableDatabase();
		Cursor cursor = db.query(DBStoreContract.CookieEntry.TABLE_NAME,
				new String[] { DBStoreContract.CookieEntry.COLS[1] }, null, null, null, null, null);
		// When the table has no row, the literal text null is sent as the token value.
		String token = cursor.moveToFirst() ? cursor.getString(0) : "null";
		cursor.close();
		db.close();
		return token;
	}
}
