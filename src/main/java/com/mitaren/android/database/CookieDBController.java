/*
 * Checks whether the application-wide cookie store holds a usable fbkr_token cookie, and starts
 * background tasks that save that cookie to the database or load it back into the application
 * state. The detailed check returns an integer status code that doubles as an index into
 * COOKIE_MESSAGES. The boolean overload reduces that code to true only for HAS_FBKR_TOKEN_COOKIE,
 * and updateDBCookie uses that boolean to decide whether to start a save.
 */
package com.mitaren.android.database;

import android.content.Context;
import android.os.AsyncTask;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.async.AddCookieToDBTask;
import com.mitaren.android.async.GetCookieFromDBTask;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class CookieDBController {
	
	/**
	 * Codes run from 0 to 5 and must stay in the same order as COOKIE_MESSAGES, because each code
	 * is used as an index into that array.
	 */
	public static final int NULL_COOKIE_STORE = 0;
	public static final int NULL_COOKIE = 1;
	public static final int NULL_CONTEXT = 2;
	public static final int NO_COOKIES = 3;
	public static final int NO_FBKR_TOKEN_COOKIE = 4;
	public static final int HAS_FBKR_TOKEN_COOKIE = 5;
	public static final String[] COOKIE_MESSAGES = {
		"CookieStore is NULL", 
		"fbkr_token Cookie is NULL", 
		"HttpContext is NULL", 
		"There are no cookies in the CookieStore", 
		"There are no cookies in the CookieStore named 'fbkr_token'", 
		"Has fbkr_token"};
	
	/**
	 * Store cookie in application DB
	 * @param context
	 * @return true if cookie is stored, false if their is no cookie to store
	 */
	public static boolean updateDBCookie(final Context context){
		boolean updated = false;
		// A save is started only when a real token is present, so a missing or "null"-valued token
		// does not start one. A true result means the task was started, not that the write
		// finished.
		if(CookieDBController.hasFbkrToken(context)){
			AddCookieToDBTask storeCookie = new AddCookieToDBTask(context);
			storeCookie.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
			updated = true;
		}
		return updated;
	}
	
	public static void setAppStateCookie(final Context context){

		GetCookieFromDBTask getCookieFromDBAsync = new GetCookieFromDBTask(context);
		getCookieFromDBAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
	}
	
	/**
	 * Check if the cookie is null and what is missing where. 
	 * @param context
	 * @param returnWithMessage
	 * @return A code of the issue, usable as an index into COOKIE_MESSAGES.
	 */
	public static int hasFbkrToken(final Context context, final boolean returnWithMessage){
		
		final MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		final CookieStore store = appState.getCookieStore();

		// The code keeps this default when the store has cookies but none of them is named
		// fbkr_token. The checks run in order: null store, then null local context, then the
		// cookie list. The first cookie named fbkr_token decides the result, and its literal value
		// "null" gives NULL_COOKIE.
		int code = NO_FBKR_TOKEN_COOKIE;

		if(store == null){
			code = CookieDBController.NULL_COOKIE_STORE;
		}
		else if(appState.getLocalContext() == null){
			code = CookieDBController.NULL_CONTEXT;

		}
		else{
			if (store != null) {
				List<Cookie> cookies = store.getCookies();
				if (!cookies.isEmpty()) {
					for (Cookie c : cookies) {
						if (c.getName().equals("fbkr_token")) {
							if(c.getValue().equals("null")){
								code = NULL_COOKIE;
							}
							else{
								code = HAS_FBKR_TOKEN_COOKIE;
							}
							break;
						}
					}
				} 
				else {
					code = NO_COOKIES;
				}
			} 
			else {
				code = NO_FBKR_TOKEN_COOKIE;
			}
		}
		
		return code;
		
	}
	
	public static boolean hasFbkrToken(final Context context){
		boolean hasCookie = false;
		switch(hasFbkrToken(context, true)){
		
		case (HAS_FBKR_TOKEN_COOKIE):
			hasCookie = true;
			break;
			
		case (NULL_COOKIE_STORE):
			break;
			
		case (NULL_CONTEXT):
			break;
			
		case (NO_COOKIES):
			break;
			
		case (NO_FBKR_TOKEN_COOKIE):
			break;
			
		case (NULL_COOKIE):
			break;
			
		}
		return hasCookie;
	}

}
