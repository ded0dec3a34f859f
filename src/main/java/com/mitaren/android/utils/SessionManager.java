/*
 * Keeps session and settings state in Android SharedPreferences, spread over three files. One file
 * holds the signed-in user, upload attempts and the update flag, one holds widget types, and each
 * user has a settings file whose name ends in that user's id. Each method opens its file, reads or
 * writes one value and commits at once. Between calls the class holds only userId and the key
 * strings resolved in the constructor. Methods that use the per-user file look up the current
 * user's id from the application on every call, so they follow whoever is current at that moment.
 */
package com.mitaren.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.models.AjaxUser;

public class SessionManager {

    public static final String USER_PREFS_NAME = "current_user_prefs";
    public static final String WIDGET_PREFS_NAME = "widget_prefs";
    /**
     * Joined with the widget id to form one key per widget, so widget 7 is stored under
     * "widget_id.7".
     */
    public static final String WIDGET_PREF_PREFIX = "widget_id.";
    /**
     * Ends in a dot because the user id is appended, so user 42's settings live in
     * "settings_prefs.42".
     */
    public static final String SETTINGS_PREFS_NAME = "settings_prefs.";

    public static final String SHARED_PREF_KEY_USER_ID = "user_id";
    public static final String SHARED_PREF_KEY_USERNAME = "user_name";
    public static final String SHARED_PREF_KEY_USER_EMAIL = "user_email";
    public static final String SHARED_PREF_KEY_IS_SIGNED_IN = "is_signed_in";
    public static final String SHARED_PREF_KEY_UPDATE_1 = "needs_update_6";
    public static final String SHARED_PREF_KEY_TIME_SINCE_LAST_UPLOAD_ATTEMPT = "time_since_upload";
    public static final String SHARED_PREF_KEY_UPLOAD_ATTEMPT_COUNT = "upload_count";
    public static final String SHARED_PREF_KEY_FIRST_OPEN = "show_walkthrough";
    public static final String SHARED_PREF_KEY_COUNT = "flashbox_count";

    /**
     * Checked by maxNotReached, which answers false once the stored count reaches this value.
     */
    public static final int MAX_COUNT = 5000;


    /**
     * -1 means no user is known. setUserId, getUser and each call to getSettingsPreferenceFileName
     * overwrite it.
     */
    private int userId = -1;
    private MitarenApplication appState;
    private Context context;
    private String TAG = "SessionManager";

    /**
     * These keys come from string resources in the constructor, so they are instance fields rather
     * than constants.
     */
    public String SHARED_PREF_KEY_DEVICE;
    public String SHARED_PREF_KEY_UPLOAD_METHOD;
    public String SHARED_PREF_KEY_ANALYTICS_OPT_OUT;
    public String SHARED_PREF_KEY_USER;
    public String SHARED_PREF_KEY_VERSION;
    public String SHARED_PREF_KEY_SIGN_OUT;
    public String SHARED_PREF_KEY_CLEAR;

    /**
     * The application context must be a MitarenApplication or the cast throws. userId stays -1
     * when no user is set.
     */
    public SessionManager(Context context) {
        this.context = context;
        appState = ((MitarenApplication) context.getApplicationContext());

        // Seeds userId from the application's current user when there is one.
        if(!appState.userIsNull()) {
            AjaxUser user = appState.getCurrentUser();
            userId = user.getId();
        }


        SHARED_PREF_KEY_DEVICE = context.getResources().getString(R.string.pref_device_name_key);
        SHARED_PREF_KEY_UPLOAD_METHOD = context.getResources().getString(R.string.pref_list);
        SHARED_PREF_KEY_ANALYTICS_OPT_OUT = context.getResources().getString(R.string.pref_analytics_opt_out_key);
        SHARED_PREF_KEY_USER = context.getResources().getString(R.string.pref_user_key);
        SHARED_PREF_KEY_VERSION = context.getResources().getString(R.string.pref_version_key);
        SHARED_PREF_KEY_SIGN_OUT = context.getResources().getString(R.string.pref_sign_out_key);
        SHARED_PREF_KEY_CLEAR = context.getResources().getString(R.string.pref_clear_key);

    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Is signed in
     */
    public boolean isSignedIn(){
        SharedPreferences pref = context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(SHARED_PREF_KEY_IS_SIGNED_IN, false);
    }

    /**
     * get User, or null if id, username or email is missing
     */
    public AjaxUser getUser(){
        SharedPreferences pref = context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);

        // -1 and empty strings stand for "not stored", and the checks below compare against them.
        int id = pref.getInt(SHARED_PREF_KEY_USER_ID, -1);
        String username = pref.getString(SHARED_PREF_KEY_USERNAME, "");
        String email = pref.getString(SHARED_PREF_KEY_USER_EMAIL, "");

        AjaxUser user = new AjaxUser();
        // userId is updated as soon as an id is found, even if a later check then returns null.
        if(id != -1) {
            user.setId(id);
            userId = id;
        } else {
            return null;
        }
        if(username.length() > 0) {
            user.setUsername(username);
        } else {
            return null;
        }
        if(email.length() > 0) {
            user.setEmail(email);
        } else {
            return null;
        }

        return user;

    }

    /**
     * Store the upload attempt timestamp and increment the attempt count
     */
    public void setUploadTimestamp(){

        SharedPreferences pref = context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);
        // A missing count reads as 0, so the first call stores 1.
        int count = pref.getInt(SHARED_PREF_KEY_UPLOAD_ATTEMPT_COUNT, 0);
        count++;

        SharedPreferences.Editor editor = pref.edit();

        long timestamp = MitarenApplication.getDBTimestamp(MitarenApplication.getTimestamp());

        // The time and the count go into one editor, so a single commit writes both.
        editor.putLong(SHARED_PREF_KEY_TIME_SINCE_LAST_UPLOAD_ATTEMPT, timestamp);
        editor.putInt(SHARED_PREF_KEY_UPLOAD_ATTEMPT_COUNT, count);

        editor.commit();

    }

    /**
     * Can you attempt another upload
     */
    public boolean canAttemptUpload(){

        SharedPreferences pref = context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);

        long lastUploadTimestamp = pref.getLong(SHARED_PREF_KEY_TIME_SINCE_LAST_UPLOAD_ATTEMPT, 0);
        int count = pref.getInt(SHARED_PREF_KEY_UPLOAD_ATTEMPT_COUNT, 0);

        //grab current timestamp
        long currentTimestamp = MitarenApplication.getDBTimestamp(MitarenApplication.getTimestamp());

        // True when more than 15 timestamp units have passed since the last recorded attempt, or
        // when at most 3 attempts are counted. Example: with count 4, last 100 and now 110, the
        // gap is 10, which is not above 15, so the result is false; with count 3 it would be true.
        // With nothing stored, the last time reads as 0. No method here resets the count.
        return (currentTimestamp - lastUploadTimestamp) > 15 || count <= 3;

    }

    /**
     * Clear the current user's details
     */
    public void clearUser(){
        SharedPreferences pref = context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Only the user fields are removed. Upload attempts, the update flag and the per-user
        // settings file stay.
        editor.remove(SHARED_PREF_KEY_USER_ID);
        editor.remove(SHARED_PREF_KEY_USERNAME);
        editor.remove(SHARED_PREF_KEY_USER_EMAIL);

        editor.commit();

        // The signed-in flag is cleared in its own commit, after the user fields.
        setSignedInFlag(false);
    }

    /**
     * Define current user is signed in
     * @param isSignedIn
     */
    public void setSignedInFlag(boolean isSignedIn){

        SharedPreferences pref = context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(SHARED_PREF_KEY_IS_SIGNED_IN, isSignedIn);

        editor.commit();
    }

    /**
     * Whether the update still has to run
     */
    public boolean checkForUpdate(){

        SharedPreferences pref = context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so on a fresh install the update counts as pending until
        // updateFinished stores false.
        return pref.getBoolean(SHARED_PREF_KEY_UPDATE_1, true);

    }

    /**
     * Mark the update as done
     */
    public void updateFinished(){

        SharedPreferences pref = context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(SHARED_PREF_KEY_UPDATE_1, false);

        editor.commit();

    }

    /**
     * Update user in session
     * @param user
     */
    public void setAjaxUser(AjaxUser user){
        SharedPreferences pref = context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Writes the fields that getUser reads back. An id of -1 or an empty username or email
        // stored here makes getUser return null. The signed-in flag is not touched.
        editor.putInt(SHARED_PREF_KEY_USER_ID, user.getId());
        editor.putString(SHARED_PREF_KEY_USERNAME, user.getUsername());
        editor.putString(SHARED_PREF_KEY_USER_EMAIL, user.getEmail());
        editor.commit();
    }

    /**
     * Stores the type of the given widget in SharedPreferences
     * @param widgetId
     * @param type
     */
    public void newWidgetPreference(int widgetId, int type) {
        SharedPreferences pref = context.getSharedPreferences(WIDGET_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // A later call for the same widget replaces the stored type.
        editor.putInt(WIDGET_PREF_PREFIX + widgetId, type);
        editor.commit();
    }

    /**
     * Get the widget type ID for the specific id passed, or -1 if none is stored
     * @param widgetId
     */
    public int getWidgetType(int widgetId) {
        SharedPreferences pref = context.getSharedPreferences(WIDGET_PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getInt(WIDGET_PREF_PREFIX + widgetId, -1);
    }

    public boolean showWalkthrough(){

        SharedPreferences pref = context.getSharedPreferences(getSettingsPreferenceFileName(), Context.MODE_PRIVATE);
        // Defaults to true, so the walkthrough shows until setWalkthroughAsSeen stores false for
        // the current user.
        return pref.getBoolean(SHARED_PREF_KEY_FIRST_OPEN, true);

    }

    public void setWalkthroughAsSeen(){
        SharedPreferences pref = context.getSharedPreferences(getSettingsPreferenceFileName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = pref.edit();
        settingsEditor.putBoolean(SHARED_PREF_KEY_FIRST_OPEN, false);
        settingsEditor.commit();

    }

    public void setWalkthroughAsUnSeen(){
        SharedPreferences pref = context.getSharedPreferences(getSettingsPreferenceFileName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = pref.edit();
        // Stores true rather than removing the key; either way showWalkthrough returns true.
        settingsEditor.putBoolean(SHARED_PREF_KEY_FIRST_OPEN, true);
        settingsEditor.commit();

    }

    public void setDeviceName(String sourceName){

        SharedPreferences pref = context.getSharedPreferences(getSettingsPreferenceFileName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(SHARED_PREF_KEY_DEVICE, sourceName);
        editor.commit();

    }

    public String getDeviceName(){
        SharedPreferences pref = context.getSharedPreferences(getSettingsPreferenceFileName(), Context.MODE_PRIVATE);

        // Returns an empty string when no name was set for the current user.
        return pref.getString(SHARED_PREF_KEY_DEVICE, "");

    }

    public int canUploadOnData(){
        SharedPreferences pref = context.getSharedPreferences(getSettingsPreferenceFileName(), Context.MODE_PRIVATE);

        // The value is stored as a string, so it is parsed here. The default "0" gives 0, and a
        // non-numeric string makes Integer.parseInt throw NumberFormatException.
        String str_val = pref.getString(SHARED_PREF_KEY_UPLOAD_METHOD, "0");
        return Integer.parseInt(str_val);
    }

    public String getSettingsPreferenceFileName(){

        // The id is read from the application on every call, so the file follows the current user,
        // and userId is refreshed as a side effect.
        userId = appState.getCurrentUser().getId();

        Log.d(TAG, "Pref file name: " + SETTINGS_PREFS_NAME + userId);

        return SETTINGS_PREFS_NAME + userId;
    }

    public boolean maxNotReached(){
        SharedPreferences pref = context.getSharedPreferences(getSettingsPreferenceFileName(), Context.MODE_PRIVATE);

        int count = pref.getInt(SHARED_PREF_KEY_COUNT, 0);
        // A missing count reads as 0. Example: 4999 gives true and 5000 gives false.
        return (count < MAX_COUNT);


    }

    public void addOneToFlashboxCount(){

        SharedPreferences pref = context.getSharedPreferences(getSettingsPreferenceFileName(), Context.MODE_PRIVATE);
        int count = pref.getInt(SHARED_PREF_KEY_COUNT, 0);
        // A missing count reads as 0, so the first call stores 1.
        count++;

        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(SHARED_PREF_KEY_COUNT, count);

        editor.commit();

    }

    public void subtractOneFromFlashboxCount(){

        SharedPreferences pref = context.getSharedPreferences(getSettingsPreferenceFileName(), Context.MODE_PRIVATE);
        int count = pref.getInt(SHARED_PREF_KEY_COUNT, 0);
        // There is no lower bound, so decrementing a missing or zero count stores -1.
        count--;

        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(SHARED_PREF_KEY_COUNT, count);

        editor.commit();

    }

}
