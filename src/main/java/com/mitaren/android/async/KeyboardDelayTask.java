/*
 * Waits about half a second (50 steps of 10 ms) and then shows the sign-in progress indicator. If
 * the task is cancelled during the wait, onCancelled hides the indicator instead, because a
 * cancelled task never reaches onPostExecute.
 */
package com.mitaren.android.async;

import android.os.AsyncTask;

import com.mitaren.android.activities.SignInActivity;
import com.mitaren.android.controllers.SignInProgressController;
import com.mitaren.android.utils.AnalyticsUtil;

public class KeyboardDelayTask extends AsyncTask<Void, Void, Boolean> {

	SignInActivity thisActivity;

	public KeyboardDelayTask(SignInActivity activity) {
		thisActivity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// Short delay before showing progress.
			int count = 0;
			while (count < 50 && !isCancelled()) {
				Thread.sleep(10);
				count++;
			}
		} catch (InterruptedException e) {
			// Restores the thread's interrupt flag and reports the interruption to analytics. The
			// method still returns true.
			Thread.currentThread().interrupt();
			AnalyticsUtil au = new AnalyticsUtil(thisActivity);
			au.sendError("Keyboard Delay Task", false, e);
		}

		return true;
	}

	@Override
	protected void onCancelled(Boolean bool) {
		SignInProgressController.showProgress(false, thisActivity);

	}

	@Override
	protected void onPostExecute(final Boolean success) {
		SignInProgressController.showProgress(true, thisActivity);
	}
}
