/*
 * Configures a home-screen widget instance: the user touches one of five action buttons and then
 * confirms. The index of the touched button is saved in the application session as that widget's
 * preference, the widget id is returned with RESULT_OK, and an update broadcast is sent to
 * CameraAppWidget for that id. If the intent carries no widget id, the activity finishes at once
 * and the result stays RESULT_CANCELED.
 */
package com.mitaren.android.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.widgets.CameraAppWidget;

public class ConfigureWidgetActivity extends Activity {

	/**
	 * Order must match each button's tag, because the touch listener parses the tag as an index
	 * into this array.
	 */
	private ImageButton[] btn_widgets = new ImageButton[5];
	private TextView[] tv_widgetActions = new TextView[5];
	private Button btn_configure;
	/**
	 * Stays 0, which is the value of INVALID_APPWIDGET_ID, when the intent has no extras, so the
	 * check in onCreate then ends the activity.
	 */
	private int widgetId;
	private Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default result is CANCELED until a widget type is configured.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.activity_configure_widget);

		btn_configure = (Button) findViewById(R.id.configure);
		btn_widgets[0] = (ImageButton) findViewById(R.id.take_photo);
		btn_widgets[1] = (ImageButton) findViewById(R.id.pick_photo);
		btn_widgets[2] = (ImageButton) findViewById(R.id.make_audio);
		btn_widgets[3] = (ImageButton) findViewById(R.id.pick_audio);
		btn_widgets[4] = (ImageButton) findViewById(R.id.make_note);

		tv_widgetActions[0] = (TextView) findViewById(R.id.action_camera);
		tv_widgetActions[1] = (TextView) findViewById(R.id.action_photo);
		tv_widgetActions[2] = (TextView) findViewById(R.id.action_recording);
		tv_widgetActions[3] = (TextView) findViewById(R.id.action_audio);
		tv_widgetActions[4] = (TextView) findViewById(R.id.action_note);

		btn_configure.setOnClickListener(configureOnClickListener);
		
		for(ImageButton b : btn_widgets) {
			b.setOnTouchListener(widgetOnTouchListener);
		}

		// Find the widget id from the intent. 
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

	}

	View.OnClickListener configureOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			// The pressed button's index becomes the stored preference; if no button is pressed,
			// -1 is stored.
			setType(getSelected());
			
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);

			// Ask the widget provider to update the configured widget
			Intent intent = new Intent(context, CameraAppWidget.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			int[] ids = { widgetId };
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			sendBroadcast(intent);
			
			finish();
		}

	};
	
	private void setType(int value) {
		MitarenApplication appState = ((MitarenApplication)getApplicationContext());
		// Keyed by widget id, so each placed widget keeps its own action.
		appState.getSession().newWidgetPreference(widgetId, value);
	}
	
	/**
	 * Returns the first button whose pressed state is set, relying on the touch listener to leave
	 * at most one pressed.
	 */
	private int getSelected() {
		int selected = -1;
		
		for(int i = 0; i < btn_widgets.length; i++) {
			if(btn_widgets[i].isPressed()) {
				selected = i;
				break;
			}
		}
		
		return selected;
	}
	
	View.OnTouchListener widgetOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Each button's tag must be a numeric string giving its index in btn_widgets.
			Object tag = v.getTag();
			
			int i = -1;
			
			try{
				i = Integer.parseInt(tag.toString());
			}
			catch(NumberFormatException nfe){
				nfe.printStackTrace();
			}
			
			// Confirm becomes available once any action is touched, and the touched button is held
			// in the pressed state as the selection marker.
			btn_configure.setEnabled(true);
			btn_widgets[i].setPressed(true);
			
			for(ImageButton b : btn_widgets) {
				if(b.isPressed() && !b.equals(btn_widgets[i])) {
					b.setPressed(false);
				}
			}
			
			// Returning true consumes the event, so the button's own touch handling does not clear
			// the pressed state set here.
			return true;
		}
		
	};


}
