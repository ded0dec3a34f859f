/*
 * Loads the stored cookie from the database in the background through CookieDBUtil.setUpCookie. If
 * loading fails and the task was built with logOutIfUnsuccessful, it opens the sign-out gate in a
 * new task and finishes the home activity when one is registered. Otherwise a failure is only
 * logged.
 */
package com.mitaren.android.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.activities.SignOutGateActivity;
import com.mitaren.android.database.CookieDBUtil;

public class GetCookieFromDBTask extends AsyncTask<Void, Void, Boolean> {

	private Context				context;
	/**
	 * Defaults to false, so a task made with the one-argument constructor only logs a failure.
	 */
	private boolean 			logOutIfUnsuccessful = false;
	private final String 		TAG = "GetCookieFromDBTask";
	public GetCookieFromDBTask 	thisTask;

	//Constructor
	public GetCookieFromDBTask(Context context){
		this.context = context;
		this.thisTask = this;

	}

	//Constructor using system for determining when to send to sign out gate
	public GetCookieFromDBTask(Context context, boolean logOutIfUnsuccessful){
		this.context = context;
		this.logOutIfUnsuccessful = logOutIfUnsuccessful;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		/*
		 * This method pulls the cookie from the database and sets it up.
		 */

		CookieDBUtil cdu = new CookieDBUtil(context);
		return cdu.setUpCookie(context);
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		thisTask = null;

		if (success) {
		} 
		else {
			Log.d(TAG, "Cookie was not successfully extracted from database.");
			if (logOutIfUnsuccessful) {
				Intent intent = new Intent(context, SignOutGateActivity.class);
				// NEW_TASK lets the gate start from a context that may not be an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				HomeActivity ha = ((MitarenApplication)context.getApplicationContext()).getHomeActivity();
				if (ha != null) {
					ha.finish ();
				}
			}
		}
	}

	@Override
	protected void onCancelled() {
		thisTask = null;
	}
}
