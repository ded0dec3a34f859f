package com.mitaren.android.database;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Patterns;
import android.widget.AutoCompleteTextView;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.adapters.DropdownAdapterForEmailTextInSingIn;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>
 * The DBAccountReadTask class is a very specific AsyncTask used to create a suggesting dropdown list for the email box in signin.
 * <br>
 * Stored accounts are read from the account table, most recent first, and up to <strong>MAX_NUM_ACCOUNTS</strong> of the phone's accounts with valid email names are added.
 * </p>
 * 
 *
 */
public class DBAccountReadTask extends AsyncTask <Void, Void, List<String>>{

	/**
	 * Caps how many phone accounts are examined, not how many are added. Accounts that fail the
	 * email pattern still use up a slot.
	 */
	final int MAX_NUM_ACCOUNTS = 5;
	private Context context;
	
	//email field
	private AutoCompleteTextView et_email;
	private MitarenApplication appState;
	Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	private Typeface museo100;
	
	public DBAccountReadTask(final Context context,
			final AutoCompleteTextView et_email, final Typeface museo100) {
		this.context = context;
		this.et_email = et_email;
		this.museo100 = museo100;
		appState = (MitarenApplication) context.getApplicationContext();
	}

	@Override
	protected void onPreExecute() {	}
	
	@Override
	protected List<String> doInBackground(Void ... voids) {

		// Get the database's readable format.
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase readableDB = dbHelper.getReadableDatabase();
		Cursor accountCursor;
		
		//All elements of list of accounts.
		List<String> existingAccountList = new LinkedList<String>();
		
		//Need to know which column to sort by.
		String orderBy = DBStoreContract.AccountEntry.COLS[1] + " DESC";
		
		/*
		 * Used to figure out what the last account they used to sign-in
		 * was. 
		 */ 
		try{
			// Sorting by COLS[1], the stored timestamp, descending puts the most recent sign-in
			// first.
			accountCursor = readableDB.query(
					DBStoreContract.AccountEntry.TABLE_NAME,
					DBStoreContract.AccountEntry.COLS,
					null, //Return all rows.
					null, 
					null, //No group by clauses
					null,
					orderBy);
		}
		catch(SQLiteException se){
			// A failed query gives an empty list; onPostExecute still adds phone accounts to it.
			readableDB.close();
			se.printStackTrace();
			return existingAccountList;
		}

		String tempAccount;

		//Add all accounts to a list and return.
		//Get column index for next for a slight performance increase.
		if(accountCursor.moveToFirst()){
			final int emailColIndx = accountCursor.getColumnIndex(DBStoreContract.AccountEntry.COLS[0]);
			do {
			    tempAccount = accountCursor.getString(emailColIndx);
			    // Dedupe keeps the first occurrence, which is the most recent one.
			    if(!existingAccountList.contains(tempAccount)){
				    existingAccountList.add(tempAccount);
			    }
			} while(accountCursor.moveToNext());
		}
		accountCursor.close();
		readableDB.close();
		
		return existingAccountList;
	}
	
    @Override
    protected void onPostExecute(final List<String> existingAccountList){

		Account[] phoneEmails = AccountManager.get(context).getAccounts();
		int lowEmailEntry;
		
		if(phoneEmails.length < MAX_NUM_ACCOUNTS)
			lowEmailEntry = phoneEmails.length;
		else
			lowEmailEntry = MAX_NUM_ACCOUNTS;
		
		for(int g = 0; g < lowEmailEntry; g++){
			
			// Phone accounts already in the stored list are skipped, so stored entries keep their
			// place ahead of them.
			if(emailPattern.matcher(phoneEmails[g].name).matches() && !existingAccountList.contains(phoneEmails[g].name))
			{		
				existingAccountList.add(phoneEmails[g].name);
			}
		}
		/*
		 * Set up the drop down menu.
		 */	
		DropdownAdapterForEmailTextInSingIn dropdownAdapter = new DropdownAdapterForEmailTextInSingIn(appState, R.layout.email_dropdown, existingAccountList, museo100);
		appState.setDropdownAdapter(dropdownAdapter);
		
		// The field is only filled when there is at least one suggestion. Otherwise it is left
		// untouched and no adapter is set.
		if(existingAccountList != null && !existingAccountList.isEmpty()){
			// Shows the most recent stored account, or the first valid phone account if none is
			// stored.
			et_email.setText(existingAccountList.get(0));//Set first account in list.
			et_email.setAdapter(dropdownAdapter);
			// Suggestions appear after 2 typed characters.
			et_email.setThreshold(2); //2 means 2 characters in et_email until activate.
		}
		/*
		 * Done setting up the drop down menu.
		 */	
	}

}
