/*
 * Signs a user in off the main thread and sends the result back to the sign-in screen.
 * onPreExecute starts a KeyboardDelayTask on the thread pool so it runs next to this task, and
 * doInBackground passes the email and password to UserUtil.signIn. On success, onPostExecute
 * records the email in the application's past-accounts list, sets up the user, updates the stored
 * cookie and replaces the sign-in activity with HomeActivity. On failure it cancels the keyboard
 * task, shows a warning and swaps in a new UserUtil for the next attempt. The context is cast to
 * SignInActivity and its application to MitarenApplication, so it must be both.
 */
package com.mitaren.android.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.activities.SignInActivity;
import com.mitaren.android.controllers.SignInProgressController;
import com.mitaren.android.controllers.ToastController;
import com.mitaren.android.controllers.UserController;
import com.mitaren.android.database.CookieDBController;
import com.mitaren.android.utils.UserUtil;

import java.util.LinkedList;
import java.util.List;

public class SignInTask extends AsyncTask<Void, Void, Integer> {

	private final String TAG = SignInTask.class.getSimpleName();
	private Context context;
	private String email;
	private String password;
	private UserUtil thisUserUtil;
	/**
	 * Set in onPreExecute and cancelled by the failure branches and onCancelled, so those paths
	 * depend on onPreExecute having run first.
	 */
	private KeyboardDelayTask keyboardTask;

	public SignInTask(Context context, String email, String password) {
		this.context = context;
		this.email = email;
		this.password = password;
		this.thisUserUtil = new UserUtil();
	}

	@Override
	protected void onPreExecute() {
		keyboardTask = new KeyboardDelayTask((SignInActivity) context);
		// executeOnExecutor lets the keyboard task run alongside this one; plain execute could
		// queue it behind this task on the shared serial executor.
		keyboardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return thisUserUtil.signIn(email, password, context);
	}

	@Override
	protected void onPostExecute(Integer result) {

		SignInProgressController.showProgress(false, (SignInActivity) context);

		MitarenApplication appState = ((MitarenApplication) context
				.getApplicationContext());
		// Result codes: SIGNED_IN is success, 401 or 403 means rejected credentials, and anything
		// else is reported as a connection error.
		if (result == UserUtil.SIGNED_IN) {
			// The list is null until the first successful sign-in, so a new one is made holding
			// just this email. Later sign-ins append without checking, so the same email can
			// appear more than once.
			if (appState.getPastAccounts() == null) {
				List<String> newList = new LinkedList<String>();
				newList.add(email);
				appState.setPastAccounts(newList);
			} else {
				List<String> addList = appState.getPastAccounts();
				addList.add(email);
				appState.setPastAccounts(addList);
			}
			UserController.setUpUser(context, appState);
			CookieDBController.updateDBCookie(context);
			Intent intent = new Intent(context, HomeActivity.class);
			intent.putExtra(MitarenApplication.INTENT_KEY_INITIAL_SET_UP, true);
			context.startActivity(intent);
			((SignInActivity) context).finish();
		} else if (result == 401 || result == 403) {
			// Here only a pending or running keyboard task is cancelled, while the other error
			// branch cancels without checking its status.
			if (keyboardTask.getStatus() == AsyncTask.Status.PENDING
					|| keyboardTask.getStatus() == AsyncTask.Status.RUNNING)
				keyboardTask.cancel(true);
			SignInProgressController.showProgress(false,
					(SignInActivity) context);
			SignInActivity.showError(true);
			SignInActivity.setWarningMsg(MitarenApplication.WARNING_BAD_CREDENTIALS);
			thisUserUtil = new UserUtil();
		} else {
			keyboardTask.cancel(true);
			SignInProgressController.showProgress(false,
					(SignInActivity) context);
			SignInActivity.showError(true);
			SignInActivity.setWarningMsg(MitarenApplication.WARNING_OTHER_SIGN_IN_ERROR);
			thisUserUtil = new UserUtil();

			// Only connection and response errors, and result 16, add the bad-connection toast on
			// top of the error message.
			if (result == UserUtil.CONNECTION_ERROR || result == UserUtil.RESPONSE_ERROR || result == 16) {
				ToastController.badConnToast(appState);
			}
		}
	}

	@Override
	protected void onCancelled() {
		// A cancelled task never reaches onPostExecute, so the keyboard task and the progress
		// indicator are cleaned up here instead.
		keyboardTask.cancel(true);
		SignInProgressController.showProgress(false, (SignInActivity) context);
	}
}
