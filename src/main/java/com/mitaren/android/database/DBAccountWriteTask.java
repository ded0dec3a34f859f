/*
 * Writes an account email and its timestamp to the account table on a background thread, then logs
 * whether the insert succeeded. Callers pass the email first and the timestamp string second.
 */
package com.mitaren.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.mitaren.android.MitarenApplication;

public class DBAccountWriteTask extends AsyncTask<String, Void, Boolean> {

	private String TAG = "DBAccountWriteTask";

	private Context context;
	private MitarenApplication appState;

	public DBAccountWriteTask(final Context context) {
		this.context = context;
		appState = (MitarenApplication) context.getApplicationContext();
	}

	@Override
	protected Boolean doInBackground(final String ...accountEmailTimestamp)
	{
		Boolean validWrite = false;

		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase writableDB = dbHelper.getWritableDatabase();

		//Adding key/value pairs.
		ContentValues values = new ContentValues();
		// Index 0 must be the email and index 1 the timestamp; the timestamp passes through
		// getDBTimestamp before it is stored.
		values.put(DBStoreContract.AccountEntry.COLS[0], accountEmailTimestamp[0]);
		values.put(DBStoreContract.AccountEntry.COLS[1], MitarenApplication.getDBTimestamp(accountEmailTimestamp[1]));

		// With CONFLICT_REPLACE, a row that collides with an existing one under the table's
		// constraints replaces it instead of making the insert fail. A result of -1 means an
		// error.
		long newRowId = writableDB.insertWithOnConflict(
				DBStoreContract.AccountEntry.TABLE_NAME,
				null,
				values,
				SQLiteDatabase.CONFLICT_REPLACE);

		writableDB.close();
		if(newRowId == -1){
			validWrite = false;
		}
		else{
			validWrite = true;
		}
		return validWrite;
	}

	@Override
	protected void onPostExecute(final Boolean result)
	{
		Log.d(TAG, "Insert success? " + result);
	}
}
