/*
 * Drives a screen that records one audio clip and plays it back. The buttons switch between
 * recording, playback, pause and resume by setting the isRecording, isPlaying and isPlaying flags
 * and forwarding each action to an AudioRecorder built for the file name in the starting intent.
 * Three bar views form a scrolling level meter and five text views form a timer, and both are
 * redrawn through the public updateBars, updateTimer and onCompletion methods. Stopping a
 * recording enables the send menu item, which returns the clip path as the activity result.
 * Clearing deletes the file and disables send, and onPause stops any active recording or playback.
 */
package com.mitaren.android.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.controllers.ToastController;
import com.mitaren.android.utils.AnalyticsUtil;
import com.mitaren.android.utils.AudioRecorder;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

/**
 * Records one clip to the file named by the INTENT_KEY_FILE_NAME extra and shows a three-bar
 * level meter and a MM:SS:CC timer. On send, the clip path is returned under INTENT_KEY_FILE_PATH.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioRecordingActivity extends Activity {

	private final static String TAG = "AudioRecordingActivity";

	private ImageView iv_barOne, iv_barTwo, iv_barThree, iv_whiteRing;
	private Button btn_recording, btn_clearRecording, btn_playRecording;
	private TextView tv_timerMins, tv_timerSecs, tv_timerCent, tv_colon1,
			tv_colon2;

	/**
	 * Holds minutes, colon, seconds, colon and hundredths in display order, so even indices are
	 * digit pairs and odd indices are separators; updateTimer and getTimerText both depend on this
	 * layout.
	 */
	private TextView[] timer = new TextView[5];

	/**
	 * maxHeight is the drawable's intrinsic height minus the 10-pixel floor that updateBar adds
	 * back, so a level of 1.0 fills the full height.
	 */
	private int maxHeight, barWidth;
	/**
	 * barOneLevel holds the newest reading, and older readings move toward barThreeLevel each time
	 * updateBars(double) is called.
	 */
	private double barOneLevel = 0.0, barTwoLevel = 0.0, barThreeLevel = 0.0;
	/**
	 * gotHeight limits getBarDimensions to the first pre-draw pass. isPlaying and isPaused are
	 * never both true, and together with isRecording they decide what the record and play buttons
	 * do.
	 */
	private boolean gotHeight = false, isRecording = false, isPlaying = false,
			isPaused = false;
	private AudioRecorder audioRecorder;

	private AudioRecordingActivity thisActivity = this;

	private String audioFileName;
	private RelativeLayout rl_pauseIcon;

	private ActionBar actionBar;

	private MenuItem sendMenu;
	private Drawable enabledSendIcon, disabledSendIcon;
	/**
	 * Set by stopRecording and cleared by clearRecording; the send action checks it before
	 * returning a path.
	 */
	private boolean sendIsEnabled = false;

	/**
	 * Recorded length as text from the recorder, which stopPlaying puts back on the timer through
	 * onCompletion.
	 */
	private String duration;
	
	private int colorDisabled;
	private int colorEnabled;

	private String ACTIVITY_NAME = "AudioRecordingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent callingIntent = getIntent();
		// getStringExtra gives null when the extra is absent, and the value goes to AudioRecorder
		// unchanged.
		audioFileName = callingIntent.getStringExtra(MitarenApplication.INTENT_KEY_FILE_NAME);

		setContentView(R.layout.activity_audio_recording);
		
		colorDisabled = getResources().getColor(R.color.white_dis);
		colorEnabled = getResources().getColor(R.color.white);

		setUpActionBar();

		audioRecorder = new AudioRecorder(audioFileName, thisActivity);

		assignLayoutVariables();
		// Must run after assignLayoutVariables, because it copies the view references into the
		// timer array and they are null before that.
		setUpTimer();

		// get and set bar dimensions once view renders
		ViewTreeObserver vto = iv_barOne.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			// Intrinsic drawable sizes are read here rather than in onCreate. The listener stays
			// registered but does nothing after the first pass, and returning true lets every
			// frame draw.
			public boolean onPreDraw() {
				if (!gotHeight)
					getBarDimensions();

				return true;
			}
		});

		// No clip exists yet, so clear and play start disabled and the timer starts dimmed.
		btn_clearRecording.setEnabled(false);
		btn_playRecording.setEnabled(false);
		
		setTimerColor(colorDisabled);

		btn_recording.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!isRecording) {
					startRecording();
				} else {
					stopRecording();
				}
			}

		});

		btn_clearRecording.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clearRecording();
			}

		});

		rl_pauseIcon.setVisibility(RelativeLayout.INVISIBLE);

		btn_playRecording.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Three-state toggle: from idle it starts playback, while playing it pauses, and
				// while paused it resumes.
				if (!isPlaying && !isPaused) {
					startPlaying();
				}

				else if (isPlaying) {
					pausePlaying();
				}

				else if (isPaused) {
					startFromPaused();
				}

			}

		});
	}

	private void setUpActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	private void assignLayoutVariables() {
		btn_recording = (Button) findViewById(R.id.startButton);
		btn_clearRecording = (Button) findViewById(R.id.stopButton);
		btn_playRecording = (Button) findViewById(R.id.hearButton);

		tv_timerMins = (TextView) findViewById(R.id.timer_mins);
		tv_timerSecs = (TextView) findViewById(R.id.timer_secs);
		tv_timerCent = (TextView) findViewById(R.id.timer_cent);
		tv_colon1 = (TextView) findViewById(R.id.colon1);
		tv_colon2 = (TextView) findViewById(R.id.colon2);

		iv_barOne = (ImageView) findViewById(R.id.bar1);
		iv_barTwo = (ImageView) findViewById(R.id.bar2);
		iv_barThree = (ImageView) findViewById(R.id.bar3);

		iv_whiteRing = (ImageView) findViewById(R.id.white_ring);
		rl_pauseIcon = (RelativeLayout) findViewById(R.id.pause_ic);
	}
	
	/**
	 * Measures once from bar one's placeholder drawable, then draws all three bars at the 10-pixel
	 * minimum height.
	 */
	private void getBarDimensions() {
		
		// set max height and width and reset bar heights
		maxHeight = iv_barOne.getDrawable().getIntrinsicHeight() - 10;
		barWidth = iv_barOne.getDrawable().getIntrinsicWidth();

		gotHeight = true;

		barThreeLevel = 0.0;
		barTwoLevel = 0.0;
		barOneLevel = 0.0;
		updateBars();
	}

	private void startRecording() {
		// Removes bar one's placeholder image so the background shape from updateBar is the only
		// thing shown.
		iv_barOne.setImageResource(android.R.color.transparent);

		isRecording = true;

		btn_playRecording.setEnabled(false);
		btn_clearRecording.setEnabled(false);
		
		setTimerColor(colorEnabled);

		audioRecorder.startRecording();
	}

	/**
	 * Locks the record button until the clip is cleared, so only one clip exists at a time. It
	 * swaps in the enabled send icon, which requires sendMenu to have been set by
	 * onCreateOptionsMenu.
	 */
	public void stopRecording() {
		isRecording = false;

		btn_clearRecording.setEnabled(true);
		btn_playRecording.setEnabled(true);
		btn_recording.setEnabled(false);

		setWhiteRing(getResources().getDrawable(R.drawable.white_ring_02));

		audioRecorder.stopRecording();
		sendMenu.setIcon(enabledSendIcon);
		sendIsEnabled = true;

		// save duration
		duration = audioRecorder.getStringDuration();
		
		setTimerColor(colorDisabled);
	}

	/**
	 * Returns the screen to its starting state and deletes the recorded file. The result of delete
	 * is only logged, so a failed delete still resets the UI and disables send.
	 */
	private void clearRecording() {

		// update buttons
		btn_recording.setEnabled(true);
		btn_clearRecording.setEnabled(false);
		btn_playRecording.setEnabled(false);
		sendMenu.setIcon(disabledSendIcon);
		sendIsEnabled = false;

		setWhiteRing(getResources().getDrawable(R.drawable.white_ring_01));
		updateTimer("00:00:00");

		// delete temp file
		File audioFile = new File(audioRecorder.getFilePath());
		Log.d(TAG, audioFile.delete() + "");
	}

	public void startPlaying() {
		Log.d(TAG, "Started from stop");
		setTimerColor(colorEnabled);
		// Passes the full timer text, separators included, as built by getTimerText.
		audioRecorder.startPlaying(getTimerText());
		btn_recording.setEnabled(false);
		btn_clearRecording.setEnabled(false);

		// update flags
		isPlaying = true;

		// change drawables
		rl_pauseIcon.setVisibility(RelativeLayout.VISIBLE);
		btn_playRecording.setSelected(true);
	}

	public void pausePlaying() {
		Log.d(TAG, "Paused from playing");

		isPaused = true;
		isPlaying = false;
		setTimerColor(colorDisabled);
		audioRecorder.pausePlayback();

		rl_pauseIcon.setVisibility(RelativeLayout.INVISIBLE);
		btn_playRecording.setSelected(false);
	}

	private void startFromPaused() {
		Log.d(TAG, "Started from paused");

		isPaused = false;
		isPlaying = true;
		setTimerColor(colorEnabled);
		audioRecorder.resumePlayback();
		rl_pauseIcon.setVisibility(RelativeLayout.VISIBLE);
		btn_playRecording.setSelected(true);
	}

	/**
	 * Resets the controls and timer to the recorded duration through onCompletion, then stops the
	 * recorder; onPause also uses this to end a paused clip.
	 */
	public void stopPlaying() {
		
		onCompletion(duration);
		
		audioRecorder.stopPlaying();

	}

	public void setUpTimer() {
		timer[0] = tv_timerMins;
		timer[1] = tv_colon1;
		timer[2] = tv_timerSecs;
		timer[3] = tv_colon2;
		timer[4] = tv_timerCent;
	}
	
	/**
	 * setBackground exists only from API 16, so older versions fall back to setBackgroundDrawable.
	 * The image source is cleared so that only the background shows.
	 */
	public void setWhiteRing(Drawable shape) {

		iv_whiteRing.setImageResource(android.R.color.transparent);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			iv_whiteRing.setBackground(shape);
		}
		else {
			iv_whiteRing.setBackgroundDrawable(shape);
		}

	}

	/**
	 * Concatenates all five views, so the separators' text is part of the result; for instance,
	 * digits 01, 23 and 45 with colon separators give "01:23:45".
	 */
	public String getTimerText() {
		String timerText = "";

		for (int i = 0; i < timer.length; i++) {
			timerText += timer[i].getText();
		}

		return timerText;
	}
	
	public void setTimerColor(int color) {
		for (int i = 0; i < timer.length; i++) {
			timer[i].setTextColor(color);
		}
	}

	/**
	 * Puts the controls into the stopped-with-clip state: record stays locked, clear and play are
	 * enabled, the pause icon is hidden, both playback flags are reset, and the timer shows time
	 * at full brightness.
	 */
	public void onCompletion(String time) {

		// update buttons
		btn_recording.setEnabled(false);
		btn_clearRecording.setEnabled(true);
		btn_playRecording.setEnabled(true);
		rl_pauseIcon.setVisibility(RelativeLayout.INVISIBLE);
		btn_playRecording.setSelected(false);

		updateTimer(time);
		setTimerColor(colorEnabled);

		isPaused = false;
		isPlaying = false;
	}

	/**
	 * Shifts the meter one step. If bars one to three hold a, b and c, a new level x leaves them
	 * holding x, a and b, and c is dropped.
	 */
	public void updateBars(double level) {

		barThreeLevel = barTwoLevel;
		barTwoLevel = barOneLevel;
		barOneLevel = level;
		Log.d(TAG, level + "");

		updateBars();
	}

	private void updateBars() {
		Log.d(TAG, "Bar height = " + (int) (barOneLevel * maxHeight));
		Log.d(TAG, "Max bar height = " + maxHeight);

		updateBar(barOneLevel, iv_barOne);
		updateBar(barTwoLevel, iv_barTwo);
		updateBar(barThreeLevel, iv_barThree);
	}

	/**
	 * Writes only the even, digit-pair slots, reading two characters from every three. For
	 * "01:23:45" it takes offsets 0, 3 and 6 and sets 01, 23 and 45. The string needs at least
	 * eight characters, or substring throws.
	 */
	public void updateTimer(String time) {

		for (int i = 0, j = 0; i < timer.length; i += 2, j += 3) {
			timer[i].setText(time.substring(j, j + 2));
		}

	}

	/**
	 * Builds a new blue rectangle on each call. With an intrinsic height of 110, maxHeight is 100,
	 * so level 0.5 gives 60 pixels and level 0 gives the 10-pixel floor; the int cast truncates
	 * any fraction.
	 */
	private void updateBar(double level, ImageView iv_bar) {
		ShapeDrawable currentShape = new ShapeDrawable(new RectShape());
		currentShape.setIntrinsicHeight((int) (maxHeight * level) + 10);
		currentShape.setIntrinsicWidth(barWidth);
		currentShape.getPaint().setColor(
				getResources().getColor(R.color.mitaren_blue));

		iv_bar.setImageResource(android.R.color.transparent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			iv_bar.setBackground(currentShape);
		}

		else {
			iv_bar.setBackgroundDrawable(currentShape);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void maxDurationReached() {
		// Only shows a long toast and changes no flags or buttons.
		Toast t1 = Toast.makeText(getApplicationContext(),
				"Maximum duration for recording has been reached.",
				Toast.LENGTH_LONG);
		t1.show();
	}

	/**
	 * Home finishes with whatever result is already set. Send returns RESULT_OK and the recorder's
	 * file path only once a clip exists; otherwise ToastController shows its no-recording toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch(item.getItemId()) {
		
		case android.R.id.home:
			finish();
			break;
			
		case R.id.action_send:
			
			if(sendIsEnabled) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra(MitarenApplication.INTENT_KEY_FILE_PATH,audioRecorder.getFilePath());
				setResult(RESULT_OK, resultIntent);
				
				finish();
			}
			
			else {
				ToastController.noRecordingToast(this);
			}
			
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Caches the send item and both of its icons, which stopRecording and clearRecording swap;
	 * send starts out disabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_audio_recording, menu);
		
		sendMenu = menu.findItem(R.id.action_send);
		enabledSendIcon = getResources().getDrawable(R.drawable.ic_action_send);
		disabledSendIcon = getResources().getDrawable(R.drawable.ic_action_send_dis);
		
		sendMenu.setIcon(disabledSendIcon);
		
		return true;
	}
	
	@Override
    public void onStart() {
    	super.onStart();
    	
    	AnalyticsUtil au = new AnalyticsUtil(this);
		au.sendEnterActivity(ACTIVITY_NAME);
    	
        EasyTracker.getInstance(this).activityStart(this);
    }
	
	/**
	 * Ends whatever is in progress, checking playing, then recording, then paused, and shows the
	 * matching toast. A paused clip is ended through stopPlaying, the same way as a playing one.
	 */
	@Override
    public void onPause() {
    	super.onPause();
    	
    	AnalyticsUtil au = new AnalyticsUtil(this);
		au.sendExitActivity(ACTIVITY_NAME, "onPause");
    	
    	if(isPlaying) {
    		stopPlaying();
    		ToastController.stoppedPlayingToast(this);
    	}
    	
    	else if(isRecording) {
    		stopRecording();
    		ToastController.stoppedRecordingToast(this);
    		
    	}
    	
    	else if(isPaused) {
    		stopPlaying();
    		ToastController.stoppedPlayingToast(this);
    		
    	}
    	
    }
	
	@Override
    public void onStop() {
    	super.onStop();
    	
    	AnalyticsUtil au = new AnalyticsUtil(this);
		au.sendExitActivity(ACTIVITY_NAME, "onStop");
    	
        EasyTracker.getInstance(this).activityStop(this);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		AnalyticsUtil au = new AnalyticsUtil(this);
		au.sendExitActivity(ACTIVITY_NAME, "onDestroy");
		
		// Releases the recorder when the activity is destroyed.
		audioRecorder.release();
		finish();
	}

}
