/*
 * Shows the walkthrough layout with the up arrow turned off; its close menu item opens
 * GateActivity and finishes this screen. Start, pause, stop and destroy each report an analytics
 * event under the name "HelpActivity", and start and stop also report to EasyTracker.
 */
package com.mitaren.android.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.mitaren.android.R;
import com.mitaren.android.utils.AnalyticsUtil;
import com.google.analytics.tracking.android.EasyTracker;

public class WalkthroughActivity extends Activity  {
	
	private ActionBar actionBar;
	/**
	 * Screens report to analytics under this name, not the class name.
	 */
	private String ACTIVITY_NAME = "HelpActivity";
	public static final String HELP_ACTIVITY_STRING = "From any other app, send content to memorybox using the Share... option in " +
		"or the Share Action   in the actionbar";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walkthrough);
		
		actionBar = this.getActionBar();
		// With up navigation off, the screen is left through the close item or the back key.
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		
	}
	
	@Override
    public void onStart() {
        super.onStart();
        
        // create and send tracking stats for the Analytics Google API
        AnalyticsUtil au = new AnalyticsUtil(this);
        au.sendEnterActivity(ACTIVITY_NAME);
        EasyTracker.getInstance(this).activityStart(this);
    }
	
	@Override
    public void onPause()
    {
        super.onPause();
        
        AnalyticsUtil au = new AnalyticsUtil(this);		
		au.sendExitActivity(ACTIVITY_NAME,"onPause");
		
    }
	@Override
    public void onStop() {
        super.onStop();
         
        AnalyticsUtil au = new AnalyticsUtil(this);		
		au.sendExitActivity(ACTIVITY_NAME,"onStop");
		
        EasyTracker.getInstance(this).activityStop(this);
    }
	 @Override
		public void onDestroy()
		{
			super.onDestroy();
			
			AnalyticsUtil au = new AnalyticsUtil(this);		
			au.sendExitActivity(ACTIVITY_NAME,"onDestroy");
		
			
		}
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.menu_walkthrough, menu);
		
		// Returning true makes the inflated menu show.
		return true;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_close:

			 // GateActivity is started before finish, so it replaces this screen instead of
			 // returning to an earlier one.
			 Intent intent = new Intent(this, GateActivity.class);   
		     startActivity(intent);
		     finish();
			return true;

		default:

			// Items other than close get the default handling.
			return super.onOptionsItemSelected(item);
		}
	}

	
}
