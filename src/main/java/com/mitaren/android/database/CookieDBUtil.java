package com.mitaren.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.utils.AnalyticsUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Utilities to deal with the cookie database.
 * 
 *
 */
public class CookieDBUtil {
	
	public static final String COOKIE_NAME = "fbkr_token";
	/**
	 * Placeholder expiry. It must parse with getCookieExpiry, because stringToDate retries with it
	 * on every parse failure.
	 */
	public static final String DUMMY_COOKIE_DATE = "Thu Jan 15 10:07:39 2000";
	final String TAG = "CookieDatabaseUtil";
	
	private DBOpenHelper dbHelper;
	private SQLiteDatabase writableDB, readableDB;
	private MitarenApplication appState;
	
	
	public CookieDBUtil(final Context context){
	
		if(context == null)
			Log.d(TAG, "context is null");
		
		dbHelper = new DBOpenHelper(context);
		// Each instance opens both handles once. setUpCookie closes the readable one and writeToDB
		// closes the writable one, so each instance serves one read and one write.
		writableDB = dbHelper.getWritableDatabase();
		readableDB = dbHelper.getReadableDatabase();
	}

	/**
	 * <p>
	 * Read the stored cookie from the DB and set it as the cookie to be used
	 * by the application to communicate with the server. 
	 * On a NullPointerException a dummy cookie is set in the application state instead.
	 *  
	 * @param context Application context
	 * @return true if a valid cookie was read and set.
	 */
	public Boolean setUpCookie(final Context context){
		// Every path assigns a value, so null is never returned.
		Boolean returnVal = null;
		try{
			appState = (MitarenApplication) context.getApplicationContext();
			//All values of DB
			final String[] projections = {
					DBStoreContract.CookieEntry.COLS[0],
					DBStoreContract.CookieEntry.COLS[1],
					DBStoreContract.CookieEntry.COLS[2],
					DBStoreContract.CookieEntry.COLS[3],
					DBStoreContract.CookieEntry.COLS[4]
			};
			//Query the row
			Cursor c = readableDB.query(
					DBStoreContract.CookieEntry.TABLE_NAME,
					projections,
					null,
					null,
					null,
					null,
					null);
			//All cookie values, not including version.
			String[] cookieVals = new String[4];
	
			//Check if cursor is null.
			if(c == null){
				returnVal = false;
			}
			//If it's not, get the first available.
			else if(c.moveToFirst()){
				//Version of cookie
				int version;
				try{
					//Get version of cookie from cursor
					version = c.getInt(c.getColumnIndex(
							DBStoreContract.CookieEntry.COLS[0]) );
					//z is the column index, one ahead of i.
					int z = 1;
					// COLS[0] holds the version and COLS[1..4] hold value, domain, path and
					// expiry. cookieVals[0..3] therefore take columns 1..4, the order
					// getCookieFromVals expects.
					for(int i=0; i < cookieVals.length; i++, z++){
						cookieVals[i] = c.getString(c.getColumnIndex(
								DBStoreContract.CookieEntry.COLS[z]));
					}
				}
				finally{
					//Make sure cursor and DB are closed.
					try {
						// The cursor and DB are closed even if a read throws. Errors while closing
						// are reported but not rethrown.
						if (c != null && !c.isClosed()) {
							c.close();
						}
						if(readableDB.isOpen()){
							readableDB.close();
						}
					} catch (Exception e) {
						new AnalyticsUtil(context).sendError("CookieDBUtil", false, e);
						e.printStackTrace();
					}
				}
				//Make sure DB is closed.
				readableDB.close();
				// Only the first row is read; storeCookie keeps at most one row in the table.
				returnVal = this.setUpCookieHelper(version, cookieVals, context) ? 
						Boolean.valueOf(true) : Boolean.valueOf(false);
			}
			else{
				c.close();
				readableDB.close();
				Log.d(TAG, "Could not find entries.");
				returnVal = false;
			}
		}
		catch(NullPointerException ne)
		{
			new AnalyticsUtil(context).sendError("CookieDBUtil", false, ne);
			Log.e(TAG,"NULL COOKIE IN setUpCookie", ne);

			// On a NullPointerException a placeholder store is installed, so later requests still
			// have a cookie store and context.
			CookieStore cookieStore = new BasicCookieStore();
			HttpContext localContext = new BasicHttpContext();
			cookieStore.addCookie(setUpDummyCookie(context));
			localContext.setAttribute("http.cookie-store", cookieStore);
			appState.setCookieStore(cookieStore);
			appState.setLocalContext(localContext);
			returnVal = false;
		}
		return returnVal;
	}
	
	/**
	 * Sets up cookie.
	 * 
	 * @param version
	 * @param cookieVals
	 * @param context
	 * @return true if no error occurs during the setup.
	 */
	private Boolean setUpCookieHelper(final int version, final String[] cookieVals, final Context context){
		Boolean success = false;
		try{
			success = true;
			Log.d(TAG, "Setting up cookie");
			Log.d(TAG, "domain: " + cookieVals[1] + " path: " + cookieVals[2] +
					" version: " + version + " expiry: " + cookieVals[3]);
			//Check if fbkr_token is null.
			if(cookieVals[0].equals("null")){
				success = false;
				Log.d(TAG, "Return null");
			}
			else{
				Cookie cookie = getCookieFromVals(version, cookieVals, context);
				storeCookieToAppState(cookie);
			}
		}
		catch(NullPointerException ne)
		{
			new AnalyticsUtil(context).sendError("CookieDBUtil", false, ne);

			storeCookieToAppState(setUpDummyCookie(context));
			success = false;
		}
		return success;
	}
	
	/**
	 * A fresh store and context replace the app state's pair. The context attribute links the two,
	 * so both must be set together.
	 */
	private void storeCookieToAppState(final Cookie cookie){
		CookieStore cookieStore = new BasicCookieStore();
		HttpContext localContext = new BasicHttpContext();

		cookieStore.addCookie(cookie);

		localContext.setAttribute("http.cookie-store", cookieStore);

		appState.setCookieStore(cookieStore);
		appState.setLocalContext(localContext);
	}

	public Boolean storeCookie(final Context context)
	{
		try{
			//Check there's one cookie at a time, at most
			Log.d(TAG, "Row count: " + count());
			// All rows are deleted before the insert, which keeps the table at one row at most.
			if(count() > 0){
				writableDB.delete(
						DBStoreContract.CookieEntry.TABLE_NAME, 
						null, 
						null);
			}
			appState = (MitarenApplication) context.getApplicationContext();
			CookieStore cs = appState.getCookieStore();
			List<Cookie> cookies = cs.getCookies();
			//DB write values. 
			final int verDefault = -1;
			String[] cookieVals = getCookieVals(cookies);
			// No cookies gives an empty array. Cookies without fbkr_token leave cookieVals[0]
			// null, which throws on length(). Both paths take the catch, which writes the
			// placeholder row.
			if(cookieVals.length < 1)
			{
				throw new NullPointerException();
			}
			else if(cookieVals[0].length() < 1){
				throw new NullPointerException();
			}
			else{
				Log.d(TAG, "Storing cookie");
				Log.d(TAG, "domain: " + cookieVals[2] + " path: " + 
							cookieVals[3] + " version: " + verDefault + " expiry: " + cookieVals[4]);
				
				// The version travels as a string inside cookieVals and is parsed back here.
				int rVer = Integer.parseInt(cookieVals[0]);
				
				if(writeToDB(	rVer, 
								new String[] {
									cookieVals[1], 
									cookieVals[2],
									cookieVals[3],
									cookieVals[4]}) == -1){
					return false; //Insert failed
				}
				
			}			
		}
		catch(NullPointerException ne)
		{
			new AnalyticsUtil(context).sendError("CookieDBUtil", false, ne);

			Log.e(TAG,"NULL COOKIE IN storeCookie", ne);

			// Placeholder row: value "null", domain "null", path "/", and DUMMY_COOKIE_DATE as
			// expiry.
			String[] dummyVals = {"null", "null", "/", DUMMY_COOKIE_DATE};

			if(writeToDB(	-1, 
							dummyVals) == -1)
			{
				return false; //Insert failed
			}
			setUpCookieHelper(-1, dummyVals, context);
			
		}
		return true;
	}

	
	/**
	 * Get cookie values from fbkr_token vals.
	 * 
	 * @param cookies
	 * @return version, value, domain, path and expiry, or an empty array if there are no cookies.
	 */
	private String[] getCookieVals(final List<Cookie> cookies) {
		String date;
		String[] cookieVals = new String[5];//Version, value, domain, path, expiry.

		if (cookies.isEmpty()) {
			Log.d(TAG, "no cookies received");
			// The empty array is the caller's signal that there are no cookies.
			cookieVals = new String[0]; //Caller throws NullPointerException.
		} else {
			// If several cookies are named fbkr_token, the last one in the list wins.
			for (Cookie c : cookies) {
				if (c.getName().equals(COOKIE_NAME)) {
					cookieVals[0] = String.valueOf(c.getVersion());
					cookieVals[1] = c.getValue();
					cookieVals[2] = c.getDomain();
					cookieVals[3] = c.getPath();
					// This overload turns the Date into the string stored in the DB; stringToDate
					// uses the String-to-Date overload.
					date = MitarenApplication.getCookieExpiry(c.getExpiryDate());
					cookieVals[4] = date;
				}
			}
		}
		return cookieVals;
	}

	
	/**
	 * Write cookie to the database.
	 * 
	 * @param version
	 * @param cookieVals value, domain, path and expiry.
	 * @return row ID of the inserted row, or -1 on failure.
	 */
	private long writeToDB(int version, String[] cookieVals) {

		//Adding key/value pairs
		ContentValues values = new ContentValues();
		// Version goes in COLS[0] and cookieVals fill COLS[1] onward, so cookieVals may hold at
		// most four entries.
		values.put(DBStoreContract.CookieEntry.COLS[0], version);
		int i = 1;
		for(int j = 0; j < cookieVals.length; i++, j++){
			values.put(DBStoreContract.CookieEntry.COLS[i], cookieVals[j]);
		}

		long newRowId = writableDB.insert(
				DBStoreContract.CookieEntry.TABLE_NAME,
				null,
				values);

		// The writable handle is closed here, so this instance cannot write or call count() again.
		writableDB.close();

		return newRowId;
	}
	
	/**
	 * Set up a dummy cookie. Useful for null cookie errors to prevent app crashes on NullPointerExceptions.
	 * @param context 
	 * @return dummy cookie that will not match the users.
	 */
	public static BasicClientCookie setUpDummyCookie(final Context context){
		// The value "null" is what hasFbkrToken and setUpCookieHelper treat as no token.
		return getCookieFromVals(-1, new  String[] {"null", "null", "/", DUMMY_COOKIE_DATE}, context);
	}
	
	/**
	 * Use cookie values from the DB to recreate the cookie.
	 * 
	 * @param version
	 * @param cookieVals
	 * @param context
	 * @return
	 */
	private static BasicClientCookie getCookieFromVals(final int version, final String[] cookieVals, final Context context){
		// Expects value, domain, path, expiry, without the leading version that getCookieVals
		// includes.
		Date date = stringToDate(cookieVals[3], context);
		BasicClientCookie cookie = new BasicClientCookie(COOKIE_NAME, cookieVals[0]);
		cookie.setDomain(cookieVals[1]);
		cookie.setPath(cookieVals[2]);
		cookie.setVersion(version);
		cookie.setExpiryDate(date);
		return cookie;
	}
	
	/**
	 * Convert a string in a cookie valid format to date to be used to create the cookie.
	 * 
	 * @param expiry
	 * @return
	 */
	private static Date stringToDate(final String expiry, final Context context){
		Date date;
		try {
			date = MitarenApplication.getCookieExpiry(expiry);
		} catch (ParseException e) {
			new AnalyticsUtil(context).sendError("CookieDBUtil", false, e);
			e.printStackTrace();
			// A fallback parse failure would recurse without end, so DUMMY_COOKIE_DATE must always
			// parse.
			date = stringToDate(DUMMY_COOKIE_DATE, context);
		}
		catch(NullPointerException npe){
			new AnalyticsUtil(context).sendError("CookieDBUtil", false, npe);
			npe.printStackTrace();
			date = stringToDate(DUMMY_COOKIE_DATE, context);
		}
		return date;
	}
	
	/**
	 * Get row count of database table.
	 * 
	 * <p>
	 * Use {@link DatabaseUtils#queryNumEntries} to get count.
	 * 
	 * @return row count.
	 */
	public long count(){
		// Uses the writable handle, so it must run before writeToDB closes it.
		return DatabaseUtils.queryNumEntries(writableDB, DBStoreContract.CookieEntry.TABLE_NAME);
	}
	
}
