/*
 * Records from the microphone to a file in the external storage directory and plays that file
 * back, reporting progress to an AudioRecordingActivity. Between real recordings the same
 * MediaRecorder keeps capturing into a temp file in app storage, so amplitude readings for the
 * volume bars are available at all times. startRecording switches the recorder to the real file
 * with a duration cap, and stopRecording switches it back to the temp file. Three watcher threads
 * loop until their field is set to null, each posting an updater to a handler: volume every 100
 * ms, elapsed recording time every 10 ms, and playback position every 10 ms while playing. release
 * must be called to free both media objects, stop the watchers and delete the temp file.
 */
package com.mitaren.android.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.mitaren.android.activities.AudioRecordingActivity;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
	private static final String TAG = "AudioRecorder";

	private String recordingFilePath = null;
	private MediaRecorder audioRecorder = null;
	private MediaPlayer audioPlayer = null;
	private long startTime;
	private long totalTime;
	/**
	 * Divides getMaxAmplitude, which ranges up to this 16-bit peak, into a 0 to 1 fraction for the
	 * bars.
	 */
	private final double MAX_VOLUME = 32767.0;
	private final long MILLIS_IN_MINS = 60000;
	private final long MILLIS_IN_SECS = 1000;
	private final long MILLIS_IN_CENTISECS = 10;
	/**
	 * Cap in milliseconds given to setMaxDuration for the real recording. Reaching it fires the
	 * info listener.
	 */
	private final int MAX_DURATION = 6039990;
	/**
	 * These handlers are created with the recorder, so the updaters run on that thread's looper
	 * and not on the watcher threads.
	 */
	private Handler volumeHandler = new Handler();
	private Handler timerHandler = new Handler();
	private Handler countdownHandler = new Handler();
	private boolean isPlaying = false;
	private File tempFile;
	/**
	 * True while the recorder writes the temp file. The info listener uses it to tell a real
	 * recording's cap from a temp one.
	 */
	private boolean tempIsRecording = true;
	private String tempFileName = "tempFile.m4a";
	private AudioRecordingActivity activity;
	private Thread volumeRunner;
	private Thread timerRunner;
	private Thread countdownRunner;

	private Runnable volumeUpdater = new Runnable() {
		public void run() {
			// Checking the runner field means posts still queued after it is set to null do
			// nothing, such as after release nulls the recorder.
			if (volumeRunner != null) {
				activity.updateBars(audioRecorder.getMaxAmplitude() / MAX_VOLUME);
			}
		}
	};

	private Runnable timerUpdater = new Runnable() {
		public void run() {
			if (timerRunner != null) {
				activity.updateTimer(getTime());
			}
		}
	};

	private Runnable countdownUpdater = new Runnable() {
		public void run() {
			if (countdownRunner != null && isPlaying) {
				activity.updateTimer(formatTime(audioPlayer.getCurrentPosition()));
			}
		}
	};

	/**
	 * Starts temp recording and the volume watcher at once, so the bars react before the user
	 * records.
	 */
	public AudioRecorder(String fileName, AudioRecordingActivity activity) {
		recordingFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mitaren/";
		recordingFilePath = recordingFilePath + fileName;
		this.activity = activity;
		tempFile = activity.getFileStreamPath(tempFileName);
		audioRecorder = new MediaRecorder();
		setUpTempRecord();
		setUpVolumeWatcher();
	}

	public void startRecording() {

		// Resets the recorder, which is capturing the temp file, back to its initial state so it
		// can be reconfigured for the real file.
		audioRecorder.reset();
		tempIsRecording = false;
		audioRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				// On a real recording the activity is told and asked to stop. Otherwise temp
				// recording is restarted.
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					if (!tempIsRecording) {
						activity.maxDurationReached();
						activity.stopRecording();
					} else {
						setUpTempRecord();
					}
				}
			}
		});
		audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		audioRecorder.setOutputFile(recordingFilePath);
		audioRecorder.setMaxDuration(MAX_DURATION);
		try {
			audioRecorder.prepare();
		} catch (IllegalStateException e) {
			new AnalyticsUtil(activity).sendError("AudioController", false, e);
			e.printStackTrace();
		} catch (IOException e) {
			new AnalyticsUtil(activity).sendError("AudioController", false, e);
			e.printStackTrace();
		}
		audioRecorder.start();
		// The timer watcher starts after the recorder starts, so elapsed time counts from this
		// moment.
		setUpTimerWatcher();
	}

	public void stopRecording() {
		// Nulling the field first ends the timer loop, so a late tick cannot overwrite the final
		// duration shown next.
		timerRunner = null;
		audioRecorder.stop();
		// Shows the length read back from the saved file, not the wall-clock timer.
		activity.updateTimer(formatTime(getDuration()));
		setUpTempRecord();
	}

	/**
	 * Opens the saved file in a new MediaPlayer, reads its length in milliseconds, and releases
	 * it. The released player stays in audioPlayer until startPlaying or release replaces it.
	 */
	private int getDuration() {
		audioPlayer = new MediaPlayer();
		try {
			audioPlayer.setDataSource(recordingFilePath);
			audioPlayer.prepare();
		} catch (IllegalArgumentException e) {
			new AnalyticsUtil(activity).sendError("AudioRecorder", false, e);
			e.printStackTrace();
		} catch (SecurityException e) {
			new AnalyticsUtil(activity).sendError("AudioRecorder", false, e);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			new AnalyticsUtil(activity).sendError("AudioRecorder", false, e);
			e.printStackTrace();
		} catch (IOException e) {
			new AnalyticsUtil(activity).sendError("AudioRecorder", false, e);
			e.printStackTrace();
		}

		int duration = audioPlayer.getDuration();
		Log.d(TAG, "Duration = " + duration);

		audioPlayer.release();

		return duration;
	}

	public String getStringDuration() {
		return formatTime(getDuration());
	}

	/**
	 * Source must be set before format, and output file and encoder after format, as the
	 * MediaRecorder setup order requires.
	 */
	public void setUpTempRecord() {
		audioRecorder.reset();
		tempIsRecording = true;

		audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		audioRecorder.setOutputFile(tempFile.getPath());
		audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			audioRecorder.prepare();
		} catch (IllegalStateException e) {
			new AnalyticsUtil(activity).sendError("AudioRecorder", false, e);
			e.printStackTrace();
		} catch (IOException e) {
			new AnalyticsUtil(activity).sendError("AudioRecorder", false, e);
			e.printStackTrace();
		}
		audioRecorder.start();
	}

	/**
	 * The time string is MM:SS:CC. It is kept as totalTime for the completion callback that
	 * resumePlayback installs, and passed back unchanged when this playback completes.
	 */
	public void startPlaying(final String time) {
		totalTime = getTimeInMillis(time);
		if (audioPlayer != null) {
			audioPlayer.release();
		}
		audioPlayer = new MediaPlayer();

		try {
			audioPlayer.setDataSource(recordingFilePath);
			audioPlayer.prepare();
			audioPlayer.start();
			isPlaying = true;
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					activity.onCompletion(time);
					isPlaying = false;
					countdownRunner = null;

				}
			});
		} catch (IOException e) {
			new AnalyticsUtil(activity).sendError("AudioRecorder", false, e);
			e.printStackTrace();
		}
		// startTime is reset for each playback.
		setUpCountdownWatcher();
	}

	public void pausePlayback() {
		// Pausing only while playing keeps isPlaying in step with the player. The countdown loop
		// keeps running but posts nothing while paused.
		if (isPlaying) {
			audioPlayer.pause();
			isPlaying = false;
		}
	}

	public void resumePlayback() {
		isPlaying = true;
		audioPlayer.start();
		// Completion reports formatTime(totalTime). For input such as "01:23:45", that gives 83450
		// ms and back to "01:23:45", the same string startPlaying received.
		audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				activity.onCompletion(formatTime(totalTime));
				isPlaying = false;
				countdownRunner = null;
				Log.d(TAG, "Reached on complete");

			}
		});
	}

	public void stopPlaying() {
		// Requires a player from startPlaying. Nulling countdownRunner ends the countdown loop.
		audioPlayer.release();
		audioPlayer = null;
		isPlaying = false;
		countdownRunner = null;
	}

	private void setUpVolumeWatcher() {
		// The null check keeps a single volume thread, which runs until release nulls the field.
		if (volumeRunner == null) {
			volumeRunner = new Thread() {

				public void run() {

					while (volumeRunner != null) {
						try {
							sleep(100);
							Log.d(TAG, "Tock");
						} catch (InterruptedException e) {
							new AnalyticsUtil(activity).sendError("AudioRecorder", false, e);
							e.printStackTrace();
						}
						volumeHandler.post(volumeUpdater);
					}
				}
			};

			volumeRunner.start();
			Log.d("Noise", "start runner()");
		}
	}

	private void setUpTimerWatcher() {
		// Resetting startTime on each start makes getTime count from this recording.
		startTime = System.currentTimeMillis();
		if (timerRunner == null) {
			timerRunner = new Thread() {

				public void run() {
					while (timerRunner != null) {
						try {
							sleep(10);
							Log.d(TAG, "Tock");
						} catch (InterruptedException e) {
							new AnalyticsUtil(activity).sendError("AudioRecorder", false, e);
							e.printStackTrace();
						}
						timerHandler.post(timerUpdater);
					}
				}
			};

			timerRunner.start();
			Log.d("Noise", "start runner()");
		}
	}

	private void setUpCountdownWatcher() {
		startTime = System.currentTimeMillis();
		Log.d(TAG, "REACHED SETUPCOUNTDOWNWATCHER");
		Log.d(TAG, "countdownRunner is null - " + (countdownRunner == null));
		// A new thread is made only when none is running. Completion and stopPlaying null the
		// field so the next startPlaying starts one.
		if (countdownRunner == null) {
			countdownRunner = new Thread() {

				public void run() {
					Log.d(TAG, "REACHED RUN");
					while (countdownRunner != null) {
						try {
							sleep(10);
						} catch (InterruptedException e) {
							new AnalyticsUtil(activity).sendError("AudioRecorder", false, e);
							e.printStackTrace();
						}
						if (isPlaying) {
							countdownHandler.post(countdownUpdater);
						}
					}
				}
			};

			countdownRunner.start();
			Log.d("Noise", "start runner()");
		}
	}

	/**
	 * Wall-clock milliseconds since the last watcher setup, formatted as MM:SS:CC.
	 */
	private String getTime() {
		long timeInMillis = (System.currentTimeMillis() - startTime);
		return formatTime(timeInMillis);
	}

	/**
	 * Example: 83456 ms gives 45 centiseconds, 23 seconds and 1 minute, so "01:23:45". Minutes
	 * do not wrap, so a recording up to the duration cap keeps its length.
	 */
	public static String formatTime(long milliseconds) {
		/**
		 * 1000 milliseconds = 1 second
		 * 10 millsec = 1 centisecond
		 * 60 seconds = 1 minute
		 */
		int centiseconds = (int) ((milliseconds % 1000L) / 10);
		int seconds = (int) (milliseconds / 1000L) % 60;
		// Minutes above 99 produce three or more digits.
		int minutes = (int) (milliseconds / 60000L);
		String strCentiSeconds = getStringTime(centiseconds);
		String strSeconds = getStringTime(seconds);
		String strMinutes = getStringTime(minutes);
		String time = strMinutes + ":" + strSeconds + ":" + strCentiSeconds;
		// Returns the format MM:SS:CC (CC = centiseconds)
		return time;
	}

	private static String getStringTime(int time) {

		// Pads single digits with a leading zero. For example, 5 becomes "05" and 45 stays "45".
		return (time < 10 ? "0" + time : "" + time);
	}

	/**
	 * Reads two-digit fields at offsets 0, 3 and 6 of MM:SS:CC. For example, "01:23:45" gives
	 * 60000 + 23000 + 450 = 83450 ms. A string shorter than eight characters makes substring
	 * throw.
	 */
	private long getTimeInMillis(String strTime) {
		Log.d(TAG, "Full time string - " + strTime);
		int[] timeVals = new int[3];
		int i = 0;
		int j = 0;
		while (i < timeVals.length) {
			Log.d(TAG, strTime.substring(j, j + 2));
			timeVals[i] = Integer.parseInt(strTime.substring(j, j + 2));
			i++;
			j += 3;
		}
		long totalTimeInMillis = (long) timeVals[0] * MILLIS_IN_MINS;
		totalTimeInMillis += (long) timeVals[1] * MILLIS_IN_SECS;
		totalTimeInMillis += (long) timeVals[2] * MILLIS_IN_CENTISECS;
		return totalTimeInMillis;
	}

	public String getFilePath() {
		return recordingFilePath;
	}

	public void release() {
		// Also stops the watcher threads and deletes the temp file. A second call skips this block.
		if (audioRecorder != null) {
			audioRecorder.release();
			audioRecorder = null;
			volumeRunner = null;
			timerRunner = null;
			countdownRunner = null;
			tempFile.delete();
		}
		// The player is freed outside the recorder check, so a player left from playback is
		// released even on a second call.
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
	}
}
