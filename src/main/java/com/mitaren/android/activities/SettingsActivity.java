/*
 * Shows the app settings and applies each change to application state, the flashbox or Google
 * Analytics. onCreate first points the preference manager at the session's settings file, inflates
 * the preference list and looks up each item by its session key. It then fills in the device name,
 * the user, the upload choice and the version, and attaches listeners: sign-out opens
 * SignOutGateActivity, the device name is length-checked, opt-out goes to Google Analytics, the
 * upload summary is updated, and clearing deletes sent and/or unsent items. onStop runs a database
 * check unless sign-out was started.
 */
package com.mitaren.android.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.controllers.ToastController;
import com.mitaren.android.controllers.UserController;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.utils.AnalyticsUtil;
import com.mitaren.android.utils.SessionManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Set;

/**
 * @category UI
 * <p/>
 * Activity to show the Settings Panel
 */
public class SettingsActivity extends PreferenceActivity
{
    private Preference pf_signOut, pf_user, pf_version;
    private MitarenApplication appState;
    private Context appContext, context = this;
    private CheckBoxPreference pf_anOptOut;
    private ListPreference pf_upload;
    private MultiSelectListPreference pf_clear;
    private EditTextPreference pf_deviceName;
    private String ACTIVITY_NAME = "SettingsActivity";
    /**
     * Set to true only by the sign-out click listener. It stays true for the rest of this
     * instance, so every later onStop skips the flashbox database check.
     */
    private boolean startSignOut = false;

    /**
     * Called on an Intent-Completion
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupActionBar();

        appState = (MitarenApplication) getApplication();

        // Get the session manager
        SessionManager session = appState.getSession();

        // Initia Settings Activity
        getPreferenceManager().setSharedPreferencesName(session.getSettingsPreferenceFileName());
        // Inflation must come after setSharedPreferencesName so the preferences read and write the
        // session's settings file. Every findPreference call below also needs the list to be
        // inflated first.
        addPreferencesFromResource(R.xml.settings_list);

        appContext = appState.getInstance();

        // Initialize each item
        pf_deviceName = (EditTextPreference) findPreference(session.SHARED_PREF_KEY_DEVICE);
        pf_user = findPreference(session.SHARED_PREF_KEY_USER);
        pf_version = findPreference(session.SHARED_PREF_KEY_VERSION);
        pf_signOut = findPreference(session.SHARED_PREF_KEY_SIGN_OUT);
        pf_anOptOut = (CheckBoxPreference) findPreference(session.SHARED_PREF_KEY_ANALYTICS_OPT_OUT);
        pf_upload = (ListPreference) findPreference(session.SHARED_PREF_KEY_UPLOAD_METHOD);
        pf_clear = (MultiSelectListPreference) findPreference(session.SHARED_PREF_KEY_CLEAR);

        // Display the values to the user
        pf_deviceName.setDefaultValue(appState.getSourceName());
        // The text comes from appState before UserController.setSourceName runs. The summary is
        // read from appState again afterwards, so it shows the value as it stands after that call.
        pf_deviceName.setText(appState.getSourceName());
        UserController.setSourceName(appState, appState.getInstance());
        pf_deviceName.setSummary(appState.getSourceName());
        pf_user.setTitle(appState.getCurrentUser().getEmail());
        pf_user.setSummary(appState.getCurrentUser().getUsername());

        // Setup to for choosing connection preference
        final String[] optionVals = this.getResources().getStringArray(R.array.connection_option_values);
        final String[] options = this.getResources().getStringArray(R.array.connection_option);
        // If no upload method has been stored yet, the second entry of connection_option_values
        // becomes the default.
        if (pf_upload.getValue() == null)
            pf_upload.setValue(optionVals[1]);
        // The stored value is used as an index into the option labels. For example, a value of "1"
        // shows options[1] as the summary. A value that is not a number throws
        // NumberFormatException.
        int index = Integer.parseInt(pf_upload.getValue());
        pf_upload.setSummary(options[index]);

        // Display App Version to User
        String versionName;
        try
        {
            // The version name is read from this app's own package info with no flags.
            versionName = appContext.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package can't be found, a fixed text is shown in place of the version, and
            // the exception is reported through AnalyticsUtil.
            versionName = "Version name not found";
            AnalyticsUtil au = new AnalyticsUtil(this);
            au.sendError(this.ACTIVITY_NAME, false, e);
        }
        pf_version.setSummary(versionName);

        // Starts the activity to sign the user out if SignOut is clicked
        pf_signOut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent(context, SignOutGateActivity.class);
                startActivity(intent);

                // This flag is set after the gate activity starts. When that activity covers this
                // screen, the resulting onStop sees the flag and skips checkDBIsUpdated.
                startSignOut = true;
                return true;
            }
        });

        // Registers a listener to monitor the input of the source name
        pf_deviceName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String newVal = newValue.toString();
                // Checks if newVal is to long
                if (newVal.length() > 50)
                {
                    ToastController.sourceNameLengthToast(context);
                    // Returning false rejects the change, so the previous name stays stored and
                    // displayed.
                    return false;
                }
                // Checks if newVal has at least one char
                else if (newVal.length() > 0)
                {
                    // An accepted name is written to appState first, so the summary shows the new
                    // value.
                    appState.setSourceName(newVal);
                    pf_deviceName.setSummary(appState.getSourceName());
                    return true;
                }
                else
                {
                    ToastController.sourceNameLengthToast(context);
                    return false;
                }
            }
        });

        // Register a listener to monitor for changes to the analytics opt-out CheckBoxPreference
        pf_anOptOut.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {

                // A CheckBoxPreference hands over a Boolean, so comparing its text with "true"
                // gives the new checked state.
                if (newValue.toString().equals("true"))
                {
                    GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(true);
                }
                else
                {
                    GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(false);
                }
                return true;
            }
        });

        // Registers a listener, which checks if the user changes the upload option
        pf_upload.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Set the ListPreference Summary
                int val = Integer.parseInt(newValue.toString());
                pf_upload.setSummary(options[val]);

                // Preference will change
                return true;
            }
        });

        pf_clear.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The multi-select list delivers its chosen entry values as a Set. The value "0"
                // selects sent items and "1" selects unsent items.
                ArrayList<String> vals = new ArrayList<>((Set<String>) newValue);
                boolean sent_items = vals.contains("0");
                boolean unsent_items = vals.contains("1");

                Flashbox flashbox = appState.getFlashbox();

                // When both are chosen, all items are removed in memory, and the database is
                // cleared with one deleteAllFromDB call rather than the two separate deletes.
                if (sent_items & unsent_items)
                {
                    flashbox.deleteAllSent();
                    flashbox.deleteAllUnsent();
                    FlashboxController.deleteAllFromDB(context);
                    // The same flashbox instance, now modified, is stored back in appState.
                    appState.setFlashbox(flashbox);
                }
                else if (sent_items)
                {
                    flashbox.deleteAllSent();
                    FlashboxController.deleteSentFromDB(context);
                    appState.setFlashbox(flashbox);
                }
                else if (unsent_items)
                {
                    flashbox.deleteAllUnsent();
                    FlashboxController.deleteUnsentFromDB(context);
                    appState.setFlashbox(flashbox);
                }


                // Always returns true, so the selection is saved even when neither value was
                // chosen and nothing was deleted.
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retValue;
        switch (item.getItemId())
        {
            // The Up button only closes this screen.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Set's up the action bar
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar()
    {
        // The action bar is only set up on Honeycomb or later, because getActionBar does not exist
        // before that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reports entry to this screen and starts EasyTracker's activity tracking. onStop reports
        // the exit and stops that tracking.
        AnalyticsUtil au = new AnalyticsUtil(this);
        au.sendEnterActivity(ACTIVITY_NAME);
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // After each stop not caused by sign-out, the flashbox controller checks the database for
        // the current user's id.
        if (! startSignOut)
        {
            FlashboxController.checkDBIsUpdated(context, appState.getCurrentUser().getId());
        }

        AnalyticsUtil au = new AnalyticsUtil(this);
        au.sendExitActivity(ACTIVITY_NAME, "onStop");
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Only reports the exit event, so leaving the screen records it at pause, stop and
        // destroy.
        AnalyticsUtil au = new AnalyticsUtil(this);
        au.sendExitActivity(ACTIVITY_NAME, "onPause");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The destroy event is reported after super.onDestroy has run.
        AnalyticsUtil au = new AnalyticsUtil(this);
        au.sendExitActivity(ACTIVITY_NAME, "onDestroy");
    }

}
