/*
 * Drives ShareActivity with ACTION_SEND intents and checks each upload through the lines the test
 * server prints, which follow MitarenServer's "kind=... name=... text=... source=... pageUrl=..."
 * layout with " file=..." added for uploads that carry a file. It then checks the flashbox rows
 * once Host has settled. Texts, links, a downloaded image link and shared files each get their own
 * kind and source. A share made while signed out, or with a token the server does not know, must
 * end on the sign-in screen.
 */
package com.mitaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.mitaren.android.activities.ShareActivity;
import com.mitaren.android.activities.SignInActivity;
import com.mitaren.android.database.CookieDBController;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends ServerTest {

	/** Signed in, and the app left from its home screen. */
	private void signIn() {
		Host.leave(signIn(Server.EMAIL, Server.PASSWORD));
	}

	/**
	 * The MIME type always goes on the intent, but the text and stream extras are added only when
	 * non-null, so share("text/plain", null, null) launches an intent with no content. The result
	 * is the activity Host.launch ends on, which need not be ShareActivity.
	 */
	private Activity share(String type, String text, Uri stream) throws InterruptedException {
		Thread.sleep(1000); // flashback ids are made to the second
		Intent intent = new Intent(Intent.ACTION_SEND).setClass(app, ShareActivity.class).setType(type);
		if (text != null) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		if (stream != null) {
			intent.putExtra(Intent.EXTRA_STREAM, stream);
		}
		return Host.launch(intent);
	}

	private static Uri file(String name, byte[] content) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return Uri.fromFile(file);
	}

	/**
	 * Host.settle runs first so pending uploads can finish. Rows 1 to count must each have status
	 * 2, so count is the number of uploads, not the number of launches.
	 */
	private void assertSentRows(int count) {
		Host.settle();
		for (int i = 1; i <= count; i++) {
			assertEquals(2, app.getFlashbox().atIndex(i).getStatus());
		}
	}

	@Test
	public void signedOutShareOpensSignIn() throws Exception {
		Activity shown = share("text/plain", "hello", null);
		assertEquals(SignInActivity.class, shown.getClass());
		assertEquals("Please sign in before sending any flashbacks", ShadowToast.getTextOfLatestToast());
		Host.settle();
		// Empty server output shows that the app did not even attempt an upload.
		assertTrue(server.lines.isEmpty());
	}

	@Test
	public void sharedTextsAreSentAsTheirKinds() throws Exception {
		signIn();
		share("text/plain", "Check out @ann_lee's Tweet: https://twitter.com/ann_lee/status/123456", null);
		// Each share is matched by a field unique to it, and its other fields are checked on that
		// same line, which becomes the failure message.
		String line = server.awaitLine("pageUrl=https://twitter.com/ann_lee/status/123456");
		// The name is the handle plus "'s tweet", the form TextParser.returnTweetName gives when
		// the subject is empty.
		assertTrue(line, line.contains("kind=BOOKMARK name=@ann_lee's tweet") && line.contains("source=twitter"));

		share("text/plain", "Cats: http://youtu.be/abc123", null);
		line = server.awaitLine("pageUrl=http://youtu.be/abc123");
		assertTrue(line, line.contains("name=Cats") && line.contains("source=youtube"));

		share("text/plain", "https://twitter.com/ann_lee", null);
		line = server.awaitLine("name=@ann_lee's profile");
		// With no file attached, pageUrl is the last field the server prints, so endsWith also
		// shows that nothing was added after the link.
		assertTrue(line, line.endsWith("pageUrl=https://twitter.com/ann_lee"));

		share("text/plain", "https://en.wikipedia.org/wiki/Robot", null);
		line = server.awaitLine("pageUrl=https://en.wikipedia.org/wiki/Robot");
		assertTrue(line, line.contains("source=en.wikipedia.org"));

		share("text/plain", "http://example.com/page", null);
		line = server.awaitLine("pageUrl=http://example.com/page");
		assertTrue(line, line.contains("kind=BOOKMARK") && line.contains("source=example.com"));

		share("text/plain", "Read this http://example.com/other soon", null);
		line = server.awaitLine("pageUrl=http://example.com/other");
		assertTrue(line, line.contains("kind=BOOKMARK") && line.contains("source=example.com"));

		share("text/plain", "I am here: http://goo.gl/maps/abc", null);
		line = server.awaitLine("pageUrl=http://goo.gl/maps/abc");
		assertTrue(line, line.contains("source=google maps"));

		share("text/plain", "http://instagram.com/p/abc123", null);
		line = server.awaitLine("pageUrl=http://instagram.com/p/abc123");
		assertTrue(line, line.contains("source=instagram"));
		// Index 1 must hold the Instagram share just made, so the flashbox is read newest first.
		assertEquals(MitarenApplication.ICON_PERM_CODE_INSTAGRAM, app.getFlashbox().atIndex(1).getThumbnailResId());

		share("text/plain", null, null); // nothing to send
		share("text/plain", "just a thought", null);
		line = server.awaitLine("text=just a thought");
		assertTrue(line, line.contains("kind=TEXT"));
		// Ten launches gave nine uploads: every share except the empty one.
		assertSentRows(9);
	}

	@Test
	public void refusedShareInANewProcessSignsOut() throws Exception {
		signIn();
		Host.restartProcess();
		CookieDBController.setAppStateCookie(app); // loaded before the upload, not racing it
		Host.settle();
		// The stopped server held the token issued at sign-in. The awaited line matches what
		// MitarenServer prints when a cookie's token is unknown and it answers 401.
		server.stop();
		server = new Server(); // knows no token
		Activity shown = share("text/plain", "refused", null);
		server.awaitLine("flashback refused");
		assertEquals(SignInActivity.class, shown.getClass());
	}

	@Test
	public void sharedImageUrlIsDownloadedAndSent() throws Exception {
		byte[] png = PictureAudioTest.writePicture(new File(app.getCacheDir(), "served.png"));
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png);
			}
		});
		images.start();
		try {
			signIn();
			share("text/plain", "http://127.0.0.1:" + images.getAddress().getPort() + "/cat.png", null);
			String line = server.awaitLine("file=cat.png");
			assertTrue(line, line.contains("kind=IMAGE"));
			assertSentRows(1);
		} finally {
			// The server is stopped with no delay in finally, so a failed assertion does not leave
			// the port bound.
			images.stop(0);
		}
	}

	@Test
	public void sharedFilesAreSentWithTheirKinds() throws Exception {
		// Robolectric's player shadow reports every source as 3000 ms long with no preparation
		// delay, since the shared audio and video files hold a single byte.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		signIn();
		share("image/png", null, file("shared.png", new byte[] { 1 }));
		server.awaitLine("file=shared.png");

		// This applies the same one-second spacing as share(), because this intent is built by
		// hand to carry the long photo_fbid extra.
		Thread.sleep(1000);
		Intent fb = new Intent(Intent.ACTION_SEND).setClass(app, ShareActivity.class).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, file("fb.jpg", new byte[] { 2 })).putExtra("photo_fbid", 42L);
		Host.launch(fb);
		String line = server.awaitLine("file=fb.jpg");
		assertTrue(line, line.contains("source=facebook") && line.contains("pageUrl=http://fb.com/42"));

		share("audio/mpeg", null, file("tune.mp3", new byte[] { 3 }));
		assertTrue(server.awaitLine("file=tune.mp3").contains("kind=AUDIO"));
		share("application/pdf", null, file("paper.pdf", new byte[] { 4 }));
		assertTrue(server.awaitLine("file=paper.pdf").contains("kind=PDF"));
		share("video/mp4", null, file("clip.mp4", new byte[] { 5 }));
		assertTrue(server.awaitLine("file=clip.mp4").contains("kind=VIDEO"));
		assertSentRows(5);
	}
}
