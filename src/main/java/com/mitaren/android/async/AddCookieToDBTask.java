/*
 * Stores the cookie in the database on a background thread through CookieDBUtil.storeCookie, then
 * logs on the UI thread whether it worked. thisTask points at the task itself while it runs and is
 * cleared once the task finishes or is cancelled.
 */
package com.mitaren.android.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mitaren.android.database.CookieDBUtil;

public class AddCookieToDBTask extends AsyncTask<Void, Void, Boolean> {

	private Context				context;
	private final String 		TAG = "AddCookieToDBTask";
	public AddCookieToDBTask 	thisTask;

	//Constructor
	public AddCookieToDBTask(Context context){
		this.context = context;
		this.thisTask = this;

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		/*
		 * This method stores the cookie in the database.
		 */
		
		CookieDBUtil cdu = new CookieDBUtil(context);
		return cdu.storeCookie(context);
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		thisTask = null;

		if (success) {
			Log.d(TAG, "Cookie was successfully inserted in to database.");
		} 
		else {
			Log.d(TAG, "Cookie was not successfully inserted in to database.");
		}
	}

	@Override
	protected void onCancelled() {
		thisTask = null;
	}
}
