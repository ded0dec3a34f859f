package com.mitaren.android.controllers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.async.AddCookieToDBTask;
import com.mitaren.android.database.CookieDBController;
import com.mitaren.android.database.CookieDBUtil;
import com.mitaren.android.database.DBAccountWriteTask;
import com.mitaren.android.models.AjaxUser;
import com.mitaren.android.models.Thumbnail;
import com.mitaren.android.utils.AnalyticsUtil;
import com.google.analytics.tracking.android.GoogleAnalytics;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * User Controller
 * 
 */
public class UserController {

	public static final String TAG = "com.mitaren.android.controller.UserController";


	/**
	 * Determine whether or not the user is logged in.
	 * 
	 * @return true if the user is logged in. false otherwise.
	 */
	public static boolean isSignedInGate(Context context) {
		Log.d(TAG, "REACHED ISSIGNEDINGATE");
		final MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		return gate(context, appState);
	}

	/**
	 * Check sign in status.
	 * <P>
	 * If user's in signed in, still needs to ensure that the user is properly set up.
	 * 
	 * @return true if user is still logged in. false if the user is not.
	 */
	private static boolean gate(final Context context, final MitarenApplication appState) {
		// Only a session that reports signed in goes on to setUpUser; otherwise this returns false
		// and leaves the app state untouched.
		boolean verifiedSignedIn = false;
		if (appState.getSession().isSignedIn()) {
			verifiedSignedIn = setUpUser(context, appState);
		}
		return verifiedSignedIn;
	}

	/**
	 * Force set up the user.
	 * 
	 * @param context
	 */
	public static boolean setUpUser(final Context context) {
		final MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		return setAjaxUser(appState);
	}

	/**
	 * Set the AjaxUser object in the application state from the session, if the session has one.
	 * 
	 * @return If the session's AjaxUser is null, will return false.
	 */
	public static boolean setAjaxUser(final MitarenApplication appState) {
		boolean ajaxIsSet = false;
		AjaxUser user = appState.getSession().getUser();
		if(user != null){
			appState.setCurrentUser(user);
			ajaxIsSet = true;
		}
		return ajaxIsSet;
	}

	/**
	 * Sets up the user account.
	 * <P>
	 * If AjaxUser and other components have not been set, they will be.
	 * If no user is found, return false;
	 * 
	 * @return false if no user is found.
	 */
	public static boolean setUpUser(final Context context, final MitarenApplication appState) {
		Log.d(TAG, "REACHED SETUPUSER");
		// The user is copied from the session only when the app state has none. If the session has
		// none either, this returns false before the source name, cookie or cache are set.
		if (appState.getCurrentUser() == null) {
			final boolean ajIsSet = setAjaxUser(appState);
	
			Log.d(TAG, "AjaxUser is set: " + ajIsSet);
			if (!ajIsSet) {
				return false;
			}
		}
		// Must come after the current user is set, because an empty device name makes
		// setSourceName read getCurrentUser() through getUsername.
		setSourceName(appState, context);

		// The cookie is loaded by a task on the thread pool, so a true return does not mean the
		// cookie store is filled yet.
		if (appState.cookieStoreIsNull()) {
			CookieDBController.setAppStateCookie(context);
		}
		
		// The cache is built once and kept for as long as the app state holds it.
		if(appState.getCache() == null){
			setUpThumbnailCache(context, appState);
		}
		return true;
	}
	
	/**
	 * Set the source name for the account. If it's aready set, keep it the same. If not, create a new one.
	 * 
	 * @param appState
	 * @param context
	 */
	public static void setSourceName(final MitarenApplication appState, final Context context){
		final String sourceName = appState.getSession().getDeviceName();
		// An empty stored name is replaced by the first word of the username plus the model. For
		// example, username "jo smith" on model "nexus 5" gives "jo's Nexus 5".
		if (sourceName.equals("")) {
			appState.setSourceName(getUsername(appState, context) + "'s " + getDeviceName());
		}
		else {
			appState.setSourceName(sourceName);
		}
	}

	/**
	 * Check if user can upload on mobile data.
	 *
	 * @param context Context of activity.
	 *
	 * @return true if user can upload on mobile data.
	 */
	public static boolean canUploadOnData(Context context){
		boolean canUploadOnData = true;
		final MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		// Only 0 turns data uploads off; any other value allows them.
		switch(appState.getSession().canUploadOnData()){
		case 0:
			canUploadOnData = false;
			break;
		default:
			break;
		}
		return canUploadOnData;
	}

	/**
	 * Sets the email and email timestamp in the account database on the mobile phone.
	 * 
	 * <p>
	 * On devices above Honeycomb, this task will be executed on a thread pool.
	 * On devices below Honeycomb, the task will be executed serially.
	 * 
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void initialAccountSetUp(final Context context){
		final MitarenApplication appState = (MitarenApplication) context.getApplicationContext();

		//Makes sure the app can send information to google analytics after sign-in.
		GoogleAnalytics.getInstance(context.getApplicationContext()).setAppOptOut(false);
		DBAccountWriteTask accountWriterAsync = new DBAccountWriteTask(context);
		
		// Requires a current user. The order email, timestamp matches the indexes
		// DBAccountWriteTask reads.
		String[] values = {appState.getCurrentUser().getEmail(), MitarenApplication.getTimestamp()};
		
		// executeOnExecutor exists only from API 11, so older devices fall back to execute().
		if(appState.isLaterThanHoneycomb())
			accountWriterAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, values);
		else
			accountWriterAsync.execute(values);
	}
	
	private static void setUpThumbnailCache(final Context context, final MitarenApplication appState){
		Log.d(TAG, "Cache set up.");
		// maxMemory() is in bytes, so this is KB, the same unit sizeOf returns. A 64 MB heap gives
		// 65536 KB, and a cache of 8192 KB.
		final int MAXMEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int CACHESIZE = MAXMEMORY / 8;
		
		final LruCache<String, Thumbnail> thumbNailCache = new LruCache<String, Thumbnail>(CACHESIZE){
			//Checks for version of Android for API methods.
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			protected int sizeOf (String key, Thumbnail thumbnail){
				int bitmapByteCount = 0;
				//in KB
				Bitmap b = thumbnail.getBitmap();

			// getAllocationByteCount (API 19) counts the whole reused allocation. getByteCount
			// (API 12) and rowBytes * height count only the current pixels.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				bitmapByteCount = b.getAllocationByteCount() / 1024;
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
				bitmapByteCount = b.getByteCount() / 1024;
			}
			else //Older devices.
				bitmapByteCount = (int) (getSizeInBytes(b) / 1024);
								
				return bitmapByteCount; //Returns KB.
			}

			public long getSizeInBytes(final Bitmap b){
				return b.getRowBytes() * b.getHeight();
			}
		};
		appState.setCache(thumbNailCache);
	}

	/**
	 * Builds a device name from the model, without a leading manufacturer name.
	 * 
	 * @return  Returns the capitalized model name of the device.
	 */
	private static String getDeviceName() {
	    final String manufacturer = Build.MANUFACTURER;
	    final String model = Build.MODEL;
	    // Drops a leading manufacturer name. Manufacturer "Acme" with model "Acme X1" yields "
	    // X1", and capitalize leaves that as is because the first char is a space.
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model.substring(manufacturer.length()));
	    } else {
	        return capitalize(model);
	    }
	}

	/**
	 * Capitalizes first letter of input string.
	 * 
	 * @param string String to capitalize.  
	 * @return capitalized, ready for use string.
	 */
	private static String capitalize(final String string) {
	    String input = string;
	    // Null or empty input gives "" instead of throwing.
	    if (input == null || input.length() == 0) {
	        input = "";
	    }
	    else if (!Character.isUpperCase(input.charAt(0))) {
	        input = Character.toUpperCase(input.charAt(0)) + input.substring(1);
	    }
	    return input;
	}

	/**
	 * Get the first word of the user's name. Trims surrounding whitespace first.
	 * 
	 * @param appState
	 * @param context
	 * @return username
	 */
	private static String getUsername(final MitarenApplication appState, final Context context) {
		final String fullUsername = appState.getCurrentUser().getUsername();
		// Runs of whitespace count as one separator after trimming, so "  jo   smith " gives "jo".
		// An empty username gives "".
		final String[] fullUsernameSplit = fullUsername.trim().split("\\s+");
		Log.d(TAG, "Username: " + fullUsernameSplit[0]);
		//Return first name.
		return fullUsernameSplit[0];
	}

	public static void clearUserData(final Context context){
		final MitarenApplication appState = (MitarenApplication) context.getApplicationContext();

		// Keeps the current user's id but replaces the name and email with placeholders. Requires
		// a current user.
		final AjaxUser dummyUser = new AjaxUser(appState.getCurrentUser().getId(),"No User","no-user@mail.example");
		final HttpContext dummyLocalContext = new BasicHttpContext();
		final CookieStore dummyCookieStore = new BasicCookieStore();
		dummyCookieStore.addCookie(CookieDBUtil.setUpDummyCookie(context));
		// "http.cookie-store" is the HttpClient context key for the cookie store, so requests made
		// with this context use the placeholder cookie.
		dummyLocalContext.setAttribute("http.cookie-store", dummyCookieStore);

		appState.setCurrentUser(dummyUser);
		appState.setLocalContext(dummyLocalContext);
		appState.setCookieStore(dummyCookieStore);
		appState.setEmptySourceName();
		// Runs through execute(), unlike the thread-pool calls used for the other cookie tasks.
		AddCookieToDBTask storeCookieTask = new AddCookieToDBTask(context);
		storeCookieTask.execute();
	}
	/**
	 * Stores the important user info in prefs
	 */
	public static void storeImportantUserInfo(final Context context, final boolean isSignedIn, final String activity){
		final MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		try{
			// A NullPointerException here is taken to mean the user is not fully set up. The
			// signed-in flag itself is not written again after recovery.
			appState.getSession().setSignedInFlag(isSignedIn);
		}
		catch(NullPointerException npe)
		{
			new AnalyticsUtil(context).sendError("UserController", false, npe);

			// If no user can be set up, the session's user is cleared.
			if(!setUpUser(context, appState))
				appState.getSession().clearUser();
			Log.e(TAG,"Null pointer when storing info.", npe);
		}
	}
}
