package com.mitaren.android.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.utils.UserUtil;

/**
 * Asynchronous task that signs the user out
 * 
 */
public class SignOutTask extends AsyncTask<Void, Void, Integer> {

	private final String TAG = SignOutTask.class.getSimpleName();
	private Context context;
	private UserUtil thisUserUtil;
	/**
	 * Non-null from construction until the task finishes or is cancelled.
	 */
	public SignOutTask thisTask;

	public SignOutTask(Context context) {
		this.context = context;
		thisTask = this;
		thisUserUtil = new UserUtil();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return thisUserUtil.signOut(context);
	}

	@Override
	protected void onPostExecute(Integer success) {
		Log.d(TAG, success.toString());

		MitarenApplication appState = ((MitarenApplication) context
				.getApplicationContext());
		// Runs whatever signOut returned, since the result is only logged. The home activity may
		// already be gone.
		if (appState.getHomeActivity() != null) {
			appState.getHomeActivity().finish();
		}
		thisTask = null;
	}

	@Override
	protected void onCancelled() {
		thisTask = null;
	}
}
