/*
 * Builds a multipart POST from a flashback's text params and optional file and sends it with the
 * app's shared HTTP context. The outcome comes back as a NetworkUtil.Result: the HTTP status and
 * reason phrase, NULL_COOKIE when no token is stored, or CONNECTION_ERROR when the request throws.
 */
package com.mitaren.android.utils;

import android.content.Context;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.async.SendFlashbackTask;
import com.mitaren.android.database.CookieDBController;
import com.mitaren.android.models.Flashback;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Uploads one flashback to the user's flashbox as a multipart form: its fields, and its file if it
 * has one.
 */
public class FlashbackUtil {

	/**
	 * Result codes besides the server's own status codes, as NetworkUtil.Result reads them.
	 */
	public static final int NULL_COOKIE = 13;
	/**
	 * Same value as UserUtil.CONNECTION_ERROR.
	 */
	public static final int CONNECTION_ERROR = 14;

	public NetworkUtil.Result sendFlashback(Context context, Flashback flashback, SendFlashbackTask task) {
		MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		NetworkUtil networkUtil = new NetworkUtil();
		// Checked before anything is built, so no request goes out without the stored token.
		if (!CookieDBController.hasFbkrToken(context)) {
			return networkUtil.new Result(NULL_COOKIE, "No fbkr_token cookie");
		}

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// Each param is {name, value, "text_html" or null}. Empty values are not sent.
		for (String[] param : flashback.getListOfParams()) {
			if (param[1] != null) {
				// Any non-null third element selects text/html; both kinds carry UTF-8.
				ContentType type = (param[2] == null) ? ContentType.TEXT_PLAIN : ContentType.TEXT_HTML;
				builder.addTextBody(param[0], param[1], type.withCharset("UTF-8"));
			}
		}
		if (flashback.getFile() != null) {
			// When the flashback has no content type, the file goes as application/octet-stream,
			// under the file's own name.
			ContentType type = (flashback.getContentType() == null)
					? ContentType.DEFAULT_BINARY : flashback.getContentType();
			builder.addBinaryBody("file", flashback.getFile(), type, flashback.getFile().getName());
		}
		HttpEntity entity = builder.build();

		HttpPost post = new HttpPost(NetworkUtil.URL_ADDFLASHBACK);
		post.setEntity(new ProgressiveHttpEntityForFlashbackUtil(entity, task, entity.getContentLength()));
		// The task keeps the request it is sending.
		task.httppost = post;

		// The local context set at sign-in holds the cookie store. Both the response and the
		// client are closed when the block ends, and any status, errors included, becomes the
		// result code.
		try (CloseableHttpClient client = NetworkUtil.getHttpClient();
				CloseableHttpResponse response = client.execute(post, appState.getLocalContext())) {
			return networkUtil.new Result(response.getStatusLine().getStatusCode(),
					response.getStatusLine().getReasonPhrase());
		} catch (IOException e) {
			new AnalyticsUtil(context).sendError("FlashbackUtil", false, e);
			return networkUtil.new Result(CONNECTION_ERROR, e.toString());
		}
	}
}
