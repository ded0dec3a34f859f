/*
 * Takes pictures and audio from the home screen to the server: a camera photo written to the
 * capture intent's output file, a gallery picture, a recording made in AudioRecordingActivity and
 * a picked audio file. Each flow finds the line the server printed for the upload, maps it with
 * uploaded to the copy under server.uploads, and compares bytes with what the test wrote. Whether
 * a camera or microphone is present decides if a home option opens a dialog or a picker, so tests
 * that want the dialog register the hardware first.
 */
package com.mitaren.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaren.android.activities.AudioRecordingActivity;
import com.mitaren.android.models.FlashboxItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PictureAudioTest extends HomeTest {

	/**
	 * The provider ignores the data source, so every file, even a four-byte recording, gets a
	 * duration of 3000 ms.
	 */
	@Before
	public void useThreeSecondMedia() {
		// Recordings and audio files last three seconds for the host's media player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/**
	 * Writes a 40 by 30 red PNG, making parent folders, and returns the bytes on disk, so
	 * comparisons use the exact encoded file rather than the bitmap.
	 */
	static byte[] writePicture(File file) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * For a line "flashback F ... file=N (...)" returns uploads/F/N: the folder is the word after
	 * "flashback " and the name runs from " file=" to the last " (", so a name that itself
	 * contains " (" still comes out whole.
	 */
	private File uploaded(String line) {
		String folder = line.substring("flashback ".length(), line.indexOf(' ', "flashback ".length()));
		String name = line.substring(line.indexOf(" file=") + 6, line.lastIndexOf(" ("));
		return new File(new File(server.uploads, folder), name);
	}

	/**
	 * Clicks a home option and picks entry which in the dialog it opens; in these tests that
	 * dialog appears once a camera or microphone is registered.
	 */
	private void choose(int option, int which) {
		home.findViewById(option).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	@Test
	public void cameraPhotoIsUploadedWithThumbnail() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		// Registering one camera makes the camera option open its dialog; entry 0 then starts a
		// capture intent.
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
		choose(R.id.option_camera, 0);
		Intent capture = shadowOf(home).getNextStartedActivity();
		// The test acts as the camera by writing a picture to the EXTRA_OUTPUT file, then returns
		// RESULT_OK with no data.
		Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		byte[] photo = writePicture(new File(output.getPath()));
		shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
		Host.settle();

		String line = server.awaitLine("kind=IMAGE");
		assertArrayEquals(photo, Files.readAllBytes(uploaded(line).toPath()));
		Host.settle();
		FlashboxItem item = row(1);
		assertEquals(2, item.getStatus());
		// The thumbnail is looked up in the memory cache under the item's thumbnail id as a
		// string.
		assertNotNull(app.getThumbnailFromMemCache(String.valueOf(item.getThumbnailResId())));

		ListView list = home.lv_flashbox;
		list.performItemClick(list.getChildAt(1), 1, item.getId());
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals("image/*", view.getType());
		assertEquals(output.getPath(), view.getData().getPath());
	}

	@Test
	public void galleryPictureIsUploaded() throws Exception {
		home.findViewById(R.id.option_camera).performClick(); // no camera: the gallery opens
		Intent pick = shadowOf(home).getNextStartedActivity();
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/cat.png");
		byte[] picture = writePicture(picked);
		// The gallery result carries the picked file's URI as data, which the app resolves to its
		// path.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Host.settle();
		String line = server.awaitLine("file=cat.png");
		assertArrayEquals(picture, Files.readAllBytes(uploaded(line).toPath()));
	}

	private AudioRecordingActivity openRecorder() {
		// Declares a microphone so the audio option opens its dialog rather than a file picker;
		// entry 0 starts AudioRecordingActivity.
		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		choose(R.id.option_audio, 0);
		return (AudioRecordingActivity) Host.next(home);
	}

	/** Record, the microphone capturing the given bytes, then stop. */
	private static File record(AudioRecordingActivity recorder, byte[] captured) throws IOException {
		// The first click starts recording to the file named by the intent's KEY12 extra under
		// mitaren/ in external storage, and the test writes the captured bytes there itself.
		recorder.findViewById(R.id.startButton).performClick();
		File recording = new File(Environment.getExternalStorageDirectory(), "mitaren/"
				+ recorder.getIntent().getStringExtra("KEY12"));
		Files.write(recording.toPath(), captured);
		// Clicking the same button again stops the recording.
		recorder.findViewById(R.id.startButton).performClick();
		return recording;
	}

	@Test
	public void recordingIsMadePlayedAndUploaded() throws Exception {
		AudioRecordingActivity recorder = openRecorder();

		shadowOf(recorder).clickMenuItem(R.id.action_send);
		// Sending before any recording exists is refused with a toast.
		assertEquals("Please make a recording before sending", ShadowToast.getTextOfLatestToast());

		File recording = record(recorder, new byte[] { 1, 2, 3, 4 });
		Host.settle();
		// After settling, the seconds display shows 03, the three-second duration from the media
		// player setup.
		assertEquals("03", ((TextView) recorder.findViewById(R.id.timer_secs)).getText().toString());

		// Each click on the hear button toggles playback, seen in its selected state: on, off, on.
		recorder.findViewById(R.id.hearButton).performClick();
		assertTrue(recorder.findViewById(R.id.hearButton).isSelected());
		recorder.findViewById(R.id.hearButton).performClick();
		assertTrue(!recorder.findViewById(R.id.hearButton).isSelected());
		recorder.findViewById(R.id.hearButton).performClick();
		assertTrue(recorder.findViewById(R.id.hearButton).isSelected());

		shadowOf(recorder).clickMenuItem(R.id.action_send);
		// The send result carries the recording's path in KEY13, and handing that result to home
		// starts the upload.
		assertEquals(recording.getPath(), shadowOf(recorder).getResultIntent().getStringExtra("KEY13"));
		Host.returnResult(home, recorder);
		String line = server.awaitLine("kind=AUDIO");
		// The uploaded copy must hold exactly the four bytes written as the recording.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(uploaded(line).toPath()));
	}

	@Test
	public void clearedRecordingIsDeleted() throws Exception {
		AudioRecordingActivity recorder = openRecorder();
		File recording = record(recorder, new byte[] { 1 });

		// Played, paused and left: its watcher threads end.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		recorder.findViewById(R.id.hearButton).performClick();
		recorder.findViewById(R.id.hearButton).performClick();
		Host.leave(recorder);
		// The short wait gives the watcher threads time to end before threads are listed again.
		Thread.sleep(100);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertTrue(before.contains(thread) || !Arrays.toString(thread.getStackTrace()).contains("AudioRecorder"));
		}

		// The stop button clears the recording: the file is deleted and start can be used again.
		recorder.findViewById(R.id.stopButton).performClick();
		assertTrue(!recording.exists());
		assertTrue(recorder.findViewById(R.id.startButton).isEnabled());
	}

	@Test
	public void audioFileIsUploaded() throws Exception {
		home.findViewById(R.id.option_audio).performClick(); // no microphone: the file picker opens
		Intent pick = shadowOf(home).getNextStartedActivity();
		File song = new File(Environment.getExternalStorageDirectory(), "Music/song.m4a");
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[] { 9, 8, 7 });
		// The picked file's URI goes back as the result data; the upload keeps the name song.m4a
		// and is sent as AUDIO.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
		Host.settle();
		String line = server.awaitLine("file=song.m4a");
		assertTrue(line, line.contains("kind=AUDIO"));
		Host.settle();

		ListView list = home.lv_flashbox;
		list.performItemClick(list.getChildAt(1), 1, row(1).getId());
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals("audio/*", view.getType());
	}
}
