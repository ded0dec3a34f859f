/*
 * Checks media rules without a server: how UriParser turns file, content and documents URIs into
 * file paths, AudioRecorder's time format, which row layout FlashboxAdapter picks for each item,
 * and which MIME type ItemViewController gives a viewer. MediaProvider is registered under the
 * authority "media", so content URIs resolve to rows whose single column holds a path the test
 * sets. Its two static fields are state shared with the URI test, which changes them between
 * assertions, so the order of those assertions matters.
 */
package com.mitaren.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.mitaren.android.adapters.FlashboxAdapter;
import com.mitaren.android.controllers.ItemViewController;
import com.mitaren.android.controllers.UriParser;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.utils.AudioRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

	/** The gallery's provider: every row's DATA column names one file. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * The path served as the cursor's only row; null makes the cursor empty. It is static so
		 * the test can change it after Robolectric has built the provider from its class.
		 */
		static String path;
		/**
		 * The name of the cursor's only column; changing it away from "_data" gives rows that have
		 * no data column.
		 */
		static String column = "_data";

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor has just this one column whatever projection, selection or URI is asked
			// for, so a query for any id sees the same row.
			MatrixCursor cursor = new MatrixCursor(new String[] { column });
			if (path != null) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void uriParserResolvesFileAndContentUris() throws Exception {
		MitarenApplication app = (MitarenApplication) RuntimeEnvironment.getApplication();
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/a.png");
		picture.getParentFile().mkdirs();
		Files.write(picture.toPath(), new byte[] { 1 });
		// A file URI to a readable file under external storage resolves to that file's own path.
		assertEquals(picture.getPath(), UriParser.parseImageUri(app, Uri.fromFile(picture), null));

		MediaProvider.path = picture.getPath();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		assertEquals(picture.getPath(), UriParser.parseImageUri(app,
				Uri.parse("content://media/external/images/media/7"), null));

		// A video picked through the media documents provider.
		assertEquals(picture.getPath(), UriParser.parseVideoUri(app,
				DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "video:7")));

		// A row that is gone, a provider without the data column, a downloads id that is a path.
		MediaProvider.path = null;
		// With path null the cursor has no rows, and the parser returns an empty string rather
		// than failing.
		assertEquals("", UriParser.parseImageUri(app, Uri.parse("content://media/external/images/media/8"), null));
		MediaProvider.path = "a.pdf";
		// With the column renamed, the row still holds a value but has no "_data" column, so
		// nothing resolves.
		MediaProvider.column = "_display_name";
		assertEquals("", UriParser.parseImageUri(app, Uri.parse("content://media/external/images/media/9"), null));
		// A downloads document whose id has a raw: prefix before a path does not resolve to that
		// path either.
		assertEquals("", UriParser.parseImageUri(app,
				DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:/sdcard/a.png"), null));

		// Files of the app's own data are not sent.
		File own = new File(app.getFilesDir(), "secret.png");
		Files.write(own.toPath(), new byte[] { 1 });
		// A file in the app's private files directory gives an empty string, even though it exists
		// and the URI is a plain file URI.
		assertEquals("", UriParser.parseImageUri(app, Uri.fromFile(own), null));
	}

	@Test
	public void timeIsFormattedAsMinutesSecondsCentiseconds() {
		// 83456 ms is 1 minute, 23 seconds and 456 ms; the last field shows 45, so the
		// milliseconds are cut to hundredths, not rounded up to 46.
		assertEquals("01:23:45", AudioRecorder.formatTime(83456));
		assertEquals("00:00:00", AudioRecorder.formatTime(0));
		// Minutes do not roll into hours: 61 minutes and 1000 ms print as 61:01:00.
		assertEquals("61:01:00", AudioRecorder.formatTime(61 * 60000 + 1000));
	}

	/**
	 * Builds an item whose id is also passed as the fourth constructor argument, with 12 as the
	 * fifth, then sets the given status.
	 */
	private static FlashboxItem item(long id, int type, int status) {
		FlashboxItem item = new FlashboxItem(id, "item " + id, type, id, 12);
		item.setStatus(status);
		return item;
	}

	@Test
	public void rowLayoutFollowsTypeAndStatus() {
		MitarenApplication app = (MitarenApplication) RuntimeEnvironment.getApplication();
		// The header item seeds the Flashbox; the adapter puts it at position 0 and a footer after
		// the last item, so five items give seven positions.
		Flashbox flashbox = new Flashbox(new FlashboxItem(-1, "header", 6, -1, -1));
		FlashboxItem draft = item(5, 3, 1);
		draft.draftFlag = true;
		FlashboxItem pending = item(4, 1, 1);
		pending.pendingFlashbackFlag = true;
		flashbox.addItem(draft, 5);
		flashbox.addItem(pending, 4);
		flashbox.addItem(item(3, 1, 1), 3);
		flashbox.addItem(item(2, 4, 2), 2);
		flashbox.addItem(item(1, 1, 2), 1);
		// The flashbox is set on the application before the adapter is built, since the adapter is
		// given only the application.
		app.setFlashbox(flashbox, false);
		FlashboxAdapter adapter = new FlashboxAdapter(app);

		assertEquals(10, adapter.getItemViewType(0)); // header
		assertEquals(3, adapter.getItemViewType(1)); // failed picture
		assertEquals(13, adapter.getItemViewType(2)); // pending picture, alternate row
		assertEquals(21, adapter.getItemViewType(3)); // draft note
		assertEquals(12, adapter.getItemViewType(4)); // sent picture, alternate row
		assertEquals(4, adapter.getItemViewType(5)); // sent link
		assertEquals(23, adapter.getItemViewType(6)); // footer
		// Marking the item from get(2) as pending-cancelled changes position 5 from type 4 to 11
		// on the same adapter, so the type is worked out on each call.
		flashbox.get(2).pendingCancelledFlag = true;
		assertEquals(11, adapter.getItemViewType(5));
	}

	@Test
	public void viewersGetTheFileAndItsType() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FlashboxItem pdf = item(1, 5, 2);
		pdf.setExtra("/sdcard/doc.pdf");
		ItemViewController.showItem(pdf, activity);
		assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
		FlashboxItem video = item(2, 9, 2);
		video.setExtra("/sdcard/clip.mp4");
		ItemViewController.showItem(video, activity);
		assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());

		FlashboxItem gone = item(3, 1, 2);
		// With fileNotFound set, showItem reports the missing file with a toast.
		gone.fileNotFound = true;
		ItemViewController.showItem(gone, activity);
		assertEquals("File could not be found", ShadowToast.getTextOfLatestToast());
	}
}
