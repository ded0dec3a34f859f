/*
 * Sign-in screen whose text watchers keep validEmail and validPass up to date and enable the
 * sign-in button only while both are valid. A stored email is loaded by DBAccountReadTask, and the
 * email dropdown is filtered through the application's adapter. The button, the keyboard action
 * and the overlay view all lead to checkConnection, which starts a SignInTask off the main thread.
 * The warning views and their flag are static so other classes can call showError and
 * setWarningMsg without an instance; they point at the views of the most recently created screen.
 */
package com.mitaren.android.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.adapters.DropdownAdapterForEmailTextInSingIn;
import com.mitaren.android.async.SignInTask;
import com.mitaren.android.controllers.ToastController;
import com.mitaren.android.database.DBAccountReadTask;
import com.mitaren.android.utils.AnalyticsUtil;
import com.mitaren.android.utils.NetworkUtil;
import com.google.analytics.tracking.android.EasyTracker;

import org.apache.commons.validator.routines.EmailValidator;

public class SignInActivity extends Activity {

	final Context context = this;

	/**
	 * Kept so makeSignInTaskNull can drop the running task.
	 */
	private SignInTask signInTask = null;
	private Typeface museo100;
	private ImageView iv_clearEmail;
	private ImageView iv_clearPass;
	/**
	 * Static with tv_warning and warningVis; each onCreate overwrites them with its own views.
	 */
	private static ImageView iv_warning;
	private static TextView tv_warning;
	private static boolean warningVis = false;
	/**
	 * Overlay view used in place of the button while sign-in is disabled; setSignInEnabled keeps
	 * exactly one of the two enabled.
	 */
	private View vw_signIn;
	private Button btn_clearEmail;
	private Button btn_clearPass;
	private EditText et_password;
	private AutoCompleteTextView atv_email;
	/**
	 * email and pass are read from the fields only when a sign-in starts, not on each edit.
	 */
	private String email;
	private EmailValidator emailValidator;
	private String pass;
	/**
	 * Both flags start false and change only in the field logic methods; sign-in is enabled only
	 * when both are true.
	 */
	private boolean validPass = false;
	private boolean validEmail = false;
	private Button btn_signIn;
	private TextView tv_forgotPass;
	private TextView btn_signUp;

	private static final String TAG = "SignInActivity";
	private final static String ACTIVITY_NAME = "SignInActivity";



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Activity view
		setContentView(R.layout.activity_signin);
		// ShareActivity sets INTENT_KEY_FROM_SHARE when the user must sign in before the shared
		// content can be sent.
		boolean fromShare = getIntent().getBooleanExtra(MitarenApplication.INTENT_KEY_FROM_SHARE, false);

		//arrived here from share activity: display toast prompting user to sign in so she can share content
		if (fromShare) {
			// Shown once per creation of the screen, before the fields are set up.
			ToastController.pleaseSignInToast(context);
		}

		//font
		museo100 = Typeface.createFromAsset(getAssets(), MitarenApplication.MUSEO_100_LOC);
		//warning
		iv_warning = (ImageView) findViewById(R.id.warningImgView);
		tv_warning = (TextView) findViewById(R.id.warningMsg);
		//email
		atv_email = (AutoCompleteTextView)findViewById(R.id.clearable_edit_email);
		iv_clearEmail = (ImageView)findViewById(R.id.clearable_button_clear_email);
		btn_clearEmail = (Button)findViewById(R.id.clearable_button_view_email);
		//password
		et_password = (EditText)findViewById(R.id.clearable_edit_pass);
		iv_clearPass = (ImageView)findViewById(R.id.clearable_button_clear_pass);
		btn_clearPass = (Button)findViewById(R.id.clearable_button_view_pass);
		//sign in
		btn_signIn = (Button)findViewById(R.id.sign_in_button);
		vw_signIn = findViewById(R.id.sign_in_button_VIEW);
		//forgot password
		tv_forgotPass = (TextView) findViewById(R.id.forgotPassPrompt);
		//sign up
		btn_signUp = (Button) findViewById(R.id.configure);

		//set museo100 font to all views
		TextView[] views = new TextView[]{tv_warning, atv_email, et_password, btn_signIn, tv_forgotPass,btn_signUp };
		// Buttons are TextViews, so the same setter covers them.
		setFont(views, museo100);

		//adjust visibility and enabling(sign in button) states
		iv_warning.setVisibility(View.INVISIBLE);
		iv_clearEmail.setVisibility(View.INVISIBLE);
		iv_clearPass.setVisibility(View.INVISIBLE);
		btn_clearEmail.setEnabled(false);
		btn_clearEmail.bringToFront();
		btn_clearPass.setEnabled(false);
		btn_clearPass.bringToFront();
		// Starts disabled; the emailTextFieldLogic call below cannot enable it because validPass
		// is still false, so the password must be typed in first.
		setSignInEnabled(false);

		//set forgot pass ET with underline
		tv_forgotPass.setText(getForgotPasswordString("Forgot password?"));

		//set existing email - using AsyncTask to persist connection with DB
		setInitialEmailET();
		//perform email checkings
		emailTextFieldLogic(atv_email.getText());

		//listeners
		btn_clearEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing fires the text watcher, which hides the clear icon and disables
				// sign-in.
				atv_email.setText("");
			}
		});

		//email ET is set atv (to present entire inbox as autocomplete suggestions in dropdown)
		//set listeners
		atv_email.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {}

			@Override
			public void afterTextChanged(Editable emailTextField) {

				//filter the dropdown suggestions by the current field text
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

						// Filtering uses the adapter from the application object; when it is null,
						// suggestions are skipped but validation below still runs.
						CharSequence constraint = atv_email.getText();
						MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
						DropdownAdapterForEmailTextInSingIn adapter = appState.getDropdownAdapter();
						
						if (adapter != null) {
							adapter.getFilter().filter(constraint);

							// The dropdown opens only from two characters on: "a" filters without
							// opening, "ab" filters and opens.
							if (emailTextField.length() >1) {
								
								atv_email.showDropDown();
							}

						}
					
				}
				// Runs on every API level, outside the version check.
				emailTextFieldLogic(emailTextField);

			}
		});

		btn_clearPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fires the password watcher, which marks the password invalid and disables
				// sign-in.
				et_password.setText("");
			}
		});
		et_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable passwordTextField) {
				passwordTextFieldLogic(passwordTextField);
			}
		});
		et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id,
					KeyEvent keyEvent) {

				boolean handled = false;

				// Handles the custom R.id.login action or IME_NULL, which is sent for the Enter
				// key; returning true consumes the event, while other actions fall through to
				// default handling.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					loginGate();		
					handled = true;
				}
				return handled;
			}


		});
		btn_signIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				//First, hide keyboard
				InputMethodManager inputMethodManagerInstance = (InputMethodManager) SignInActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Goes straight to checkConnection without loginGate, since the button is enabled
				// only when both fields are valid.
				inputMethodManagerInstance.hideSoftInputFromWindow(et_password.getWindowToken(), 0);

				checkConnection();

			}
		});

		vw_signIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The overlay is shown only while sign-in is disabled, so this click normally ends
				// in loginGate's toast.
				loginGate();
			}
		});
		tv_forgotPass.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://memorybox.example//forgot-password"));
				// ACTION_VIEW with a web Uri opens the page in a browser, leaving this screen on
				// the back stack.
				SignInActivity.this.startActivity(i);
			}
		});
		btn_signUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://memorybox.example//?from=android#signup"));
				SignInActivity.this.startActivity(i);
			}
		});

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setInitialEmailET() {
		//set existing email - using AsyncTask to persist connection with DB
		DBAccountReadTask accountTask = new DBAccountReadTask(context, atv_email, museo100);
		MitarenApplication appState = (MitarenApplication) getApplicationContext();
		if (appState.isLaterThanHoneycomb()) {

			// On newer versions the thread pool lets the task run in parallel instead of queueing
			// behind other AsyncTasks on the default serial executor.
			accountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
		else {
			accountTask.execute((Void) null);


		}
	}

	private void setFont(TextView[] views, Typeface font) {
		for ( TextView v : views ) {
			// Applies the font to every view in the array; an empty array does nothing.
			v.setTypeface(font);
		}
	}

	private SpannableString getForgotPasswordString(String string) {
		SpannableString spanString = new SpannableString(string);
		UnderlineSpan us = new UnderlineSpan();
		// Underlines the whole string, from index 0 to its length.
		spanString.setSpan(us, 0, spanString.length(), 0);
		return spanString;
	}

	/*
	 * hides any visible warning, then updates the email validity, the sign in button
	 * and the clear email button from the current text
	 *  */
	private void emailTextFieldLogic(Editable emailTextField) {

		// Any edit hides a visible warning, so a failed sign-in message disappears once the user
		// types.
		if (warningVis) {
			showError(false);
		}

		// A valid email enables sign-in only if the password is already valid; an invalid one
		// always disables it.
		if (checkEmail(emailTextField.toString())) {
			validEmail = true;
			if (validPass) {
				setSignInEnabled(true);
			}
		} 
		else {
			validEmail = false;
			setSignInEnabled(false);
		}
		// The clear icon depends on the field being non-empty, not on the email being valid.
		if (emailTextField.length() > 0) {
			iv_clearEmail.setVisibility(View.VISIBLE);
			btn_clearEmail.setEnabled(true);
		}
		else {
			iv_clearEmail.setVisibility(View.INVISIBLE);
			btn_clearEmail.setEnabled(false);
		}
	}

	private void passwordTextFieldLogic(Editable passwordTextField) {

		if (warningVis) {
			showError(false);
		}

		if (warningVis) {
			showError(false);
		}

		// Here the clear icon follows validity, and since a valid password is any non-empty one,
		// both rules match.
		if (checkPassword(passwordTextField.toString())) {
			validPass = true;
			if (validEmail) {
				setSignInEnabled(true);
			}
			iv_clearPass.setVisibility(View.VISIBLE);
			btn_clearPass.setEnabled(true);
		}
		else {
			validPass = false;
			setSignInEnabled(false);
			iv_clearPass.setVisibility(View.INVISIBLE);
			btn_clearPass.setEnabled(false);
		}
	}

	/**
	 * Static, so it acts on the views stored by the latest onCreate and records their state in
	 * warningVis.
	 */
	public static void showError(Boolean showError) {
		if (showError) {
			tv_warning.setVisibility(View.VISIBLE);
			iv_warning.setVisibility(View.VISIBLE);
		} else {
			tv_warning.setVisibility(View.INVISIBLE);
			iv_warning.setVisibility(View.INVISIBLE);
		}
		warningVis = showError;
	}

	private boolean checkEmail(String s) {
		emailValidator = EmailValidator.getInstance();
		// getInstance returns the shared validator; null input counts as invalid.
		if ((s != null) && (emailValidator.isValid(s))) {
			return true;
		}
		else {
			return false;
		}
	}

	private boolean checkPassword(String s) {
		// Any non-empty password passes, for example "a"; the empty string fails.
		if (s.length() >= 1) {
			return true;
		}
		else {
			return false;
		}
	}

	private void setSignInEnabled(Boolean b) {
		btn_signIn.setEnabled(b);
		// Enabling the button disables and hides the overlay; disabling it shows and enables the
		// overlay so taps still reach loginGate.
		vw_signIn.setEnabled(!b);
		if (b) {
			vw_signIn.setVisibility(View.GONE);
		}
		else {
			vw_signIn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows a toast if the email or the password is invalid,
	 * otherwise checks the connection and starts the sign in.
	 */
	private void loginGate() {

		// Any invalid combination shows badEmailAndPassToast; only both valid reaches
		// checkConnection.
		if (!validEmail && !validPass) {

			ToastController.badEmailAndPassToast(context);		
		}
		else if (!validEmail) {
			ToastController.badEmailAndPassToast(context);
		} else if (!validPass) {
			ToastController.badEmailAndPassToast(context);
		} else {
			checkConnection();
		}
	}

	private void checkConnection(){
		// Without a connection, a long toast is shown at the top of the screen and no task is
		// started.
		if (NetworkUtil.getConnection(context, true)) {
			Log.d(TAG,"Good connection");
			startSignInTask();
		}
		else {
			// This local variable shadows the context field and holds the application context.
			Context context = getApplicationContext();
			CharSequence text = "Cannot connect to memorybox. \n"
					+ "Make sure you are online or try again later.";
			int duration = Toast.LENGTH_LONG;

			Toast t = Toast.makeText(context, text, duration);
			t.setGravity(Gravity.TOP, 0, 0);
			t.show();
		}
	}

	/**
	 * Changes only the text; showError(true) must also be called for the warning to appear.
	 */
	public static void setWarningMsg(String msg) {
		tv_warning.setText(msg);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startSignInTask() {
		Log.d(TAG, "Reached startSignInTask");
		// Values are read from the fields at the moment of sign-in and handed to the task.
		email = atv_email.getText().toString();
		pass = et_password.getText().toString();
		signInTask = new SignInTask(context, email, pass);
		MitarenApplication appState = (MitarenApplication) getApplicationContext();
		if (appState.isLaterThanHoneycomb()) {

			signInTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
		else {
			signInTask.execute((Void) null);
		}
	}

	/**
	 * Public so the task's owner or the task itself can drop the reference after it ends.
	 */
	public void makeSignInTaskNull() {

		signInTask = null;

	}


	@Override
	protected void onStop() {
		super.onStop();


		AnalyticsUtil au = new AnalyticsUtil(this);		
		au.sendExitActivity(ACTIVITY_NAME,"onStop");

		Log.d(TAG,"Stepped in onStop");

		MitarenApplication appState = (MitarenApplication) getApplicationContext();
		// Each stop of this screen clears the session's signed-in flag.
		appState.getSession().setSignedInFlag(false);
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"Stepped in onDestroy");

		AnalyticsUtil au = new AnalyticsUtil(this);		
		au.sendExitActivity(ACTIVITY_NAME,"onDestroy");
	}

	@Override
	public void onStart() {
		super.onStart();

		AnalyticsUtil au = new AnalyticsUtil(this);
		// Enter events are sent on each start; pause, stop and destroy each send their own exit
		// event.
		au.sendEnterActivity(ACTIVITY_NAME);

		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsUtil au = new AnalyticsUtil(this);		
		au.sendExitActivity(ACTIVITY_NAME,"onPause");
	}

}
