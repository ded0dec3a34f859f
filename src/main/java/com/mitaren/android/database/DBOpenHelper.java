/*
 * Creates and rebuilds the app's local SQLite database, which holds four tables: cookies,
 * accounts, flashbox and flashbacks. Each CREATE statement is assembled once at class load from
 * the column names and types held in DBStoreContract. SQLiteOpenHelper calls onCreate the first
 * time the database file is opened and runs all four statements. A change of version in either
 * direction drops every table and creates them again, so all stored rows are lost.
 */
package com.mitaren.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	/**
	 * These are the SQL type suffixes and the separator used between column definitions. Each
	 * column is built as name + type + " ,", and the last column is closed with " );" instead.
	 */
	private static final String DEF_STR = " TEXT";
	private static final String DEF_NUM = " INTEGER";
	private static final String SEP = " ,";

	/**
	 * Column 1 is the text primary key and column 0 is an integer. COLS must have at least five
	 * entries, or building this string fails when the class loads.
	 */
	private static final String TABLE_COOKIE_CREATE = "CREATE TABLE "
			+ DBStoreContract.CookieEntry.TABLE_NAME + " ("
			+ DBStoreContract.CookieEntry.COLS[0] + DEF_NUM + SEP
			+ DBStoreContract.CookieEntry.COLS[1] + DEF_STR + " PRIMARY KEY,"
			+ DBStoreContract.CookieEntry.COLS[2] + DEF_STR + SEP
			+ DBStoreContract.CookieEntry.COLS[3] + DEF_STR + SEP
			+ DBStoreContract.CookieEntry.COLS[4] + DEF_STR + " );";

	private static final String TABLE_ACCOUNT_CREATE = "CREATE TABLE "
			+ DBStoreContract.AccountEntry.TABLE_NAME + " ("
			+ DBStoreContract.AccountEntry.COLS[0] + DEF_STR + SEP
			+ DBStoreContract.AccountEntry.COLS[1] + " LONG PRIMARY KEY );";

	/**
	 * The column types come from COLS_TYPES, which must line up with COLS index by index for
	 * indexes 0 to 8. Column 0 is the primary key.
	 */
	private static final String TABLE_FLASHBOX_CREATE = "CREATE TABLE "
			+ DBStoreContract.FlashboxEntry.TABLE_NAME + " ("
			+ DBStoreContract.FlashboxEntry.COLS[0] + " "
				+ DBStoreContract.FlashboxEntry.COLS_TYPES[0] + " PRIMARY KEY,"
			+ DBStoreContract.FlashboxEntry.COLS[1] + " "
				+ DBStoreContract.FlashboxEntry.COLS_TYPES[1] + SEP
			+ DBStoreContract.FlashboxEntry.COLS[2] + " "
				+ DBStoreContract.FlashboxEntry.COLS_TYPES[2] + SEP
			+ DBStoreContract.FlashboxEntry.COLS[3] + " "
				+ DBStoreContract.FlashboxEntry.COLS_TYPES[3] + SEP
			+ DBStoreContract.FlashboxEntry.COLS[4] + " "
				+ DBStoreContract.FlashboxEntry.COLS_TYPES[4] + SEP
			+ DBStoreContract.FlashboxEntry.COLS[5] + " "
				+ DBStoreContract.FlashboxEntry.COLS_TYPES[5] + SEP
			+ DBStoreContract.FlashboxEntry.COLS[6] + " "
				+ DBStoreContract.FlashboxEntry.COLS_TYPES[6] + SEP
			+ DBStoreContract.FlashboxEntry.COLS[7] + " "
				+ DBStoreContract.FlashboxEntry.COLS_TYPES[7] + SEP
			+ DBStoreContract.FlashboxEntry.COLS[8] + " "
				+ DBStoreContract.FlashboxEntry.COLS_TYPES[8] + " );";

	/**
	 * Because of IF EXISTS, onUpgrade does not fail when this table is absent.
	 */
	private static final String TABLE_FLASHBOX_DELETE = "DROP TABLE IF EXISTS "
			+ DBStoreContract.FlashboxEntry.TABLE_NAME;

	/**
	 * This table has twelve columns, indexes 0 to 11, with column 0 as the primary key.
	 */
	private static final String TABLE_FLASHBACKS_CREATE = "CREATE TABLE "
			+ DBStoreContract.FlashbacksEntry.TABLE_NAME + " ("
			+ DBStoreContract.FlashbacksEntry.COLS[0] + " "
				+ DBStoreContract.FlashbacksEntry.COLS_TYPES[0] + " PRIMARY KEY,"
			+ DBStoreContract.FlashbacksEntry.COLS[1] + " "
				+ DBStoreContract.FlashbacksEntry.COLS_TYPES[1] + SEP
			+ DBStoreContract.FlashbacksEntry.COLS[2] + " "
				+ DBStoreContract.FlashbacksEntry.COLS_TYPES[2] + SEP
			+ DBStoreContract.FlashbacksEntry.COLS[3] + " "
				+ DBStoreContract.FlashbacksEntry.COLS_TYPES[3] + SEP
			+ DBStoreContract.FlashbacksEntry.COLS[4] + " "
				+ DBStoreContract.FlashbacksEntry.COLS_TYPES[4] + SEP
			+ DBStoreContract.FlashbacksEntry.COLS[5] + " "
				+ DBStoreContract.FlashbacksEntry.COLS_TYPES[5] + SEP
			+ DBStoreContract.FlashbacksEntry.COLS[6] + " "
				+ DBStoreContract.FlashbacksEntry.COLS_TYPES[6] + SEP
			+ DBStoreContract.FlashbacksEntry.COLS[7] + " "
				+ DBStoreContract.FlashbacksEntry.COLS_TYPES[7] + SEP
			+ DBStoreContract.FlashbacksEntry.COLS[8] + " "
				+ DBStoreContract.FlashbacksEntry.COLS_TYPES[8] + SEP
			+ DBStoreContract.FlashbacksEntry.COLS[9] + " "
				+ DBStoreContract.FlashbacksEntry.COLS_TYPES[9] + SEP
			+ DBStoreContract.FlashbacksEntry.COLS[10] + " "
				+ DBStoreContract.FlashbacksEntry.COLS_TYPES[10] + SEP
			+ DBStoreContract.FlashbacksEntry.COLS[11] + " "
				+ DBStoreContract.FlashbacksEntry.COLS_TYPES[11] + " );";

	private static String DATABASE_NAME = "Mitaren_DB.db";
	/**
	 * Changing this value makes the next open call onUpgrade or onDowngrade, and both of them wipe
	 * all tables.
	 */
	private static final int DATABASE_VERSION = 1;

	private DBOpenHelper dbHelper;
	private Context context;

	private static final String TABLE_ACCOUNT_DELETE = "DROP TABLE IF EXISTS "
			+ DBStoreContract.AccountEntry.TABLE_NAME;
	private static final String TABLE_COOKIE_DELETE = "DROP TABLE IF EXISTS "
			+ DBStoreContract.CookieEntry.TABLE_NAME;
	private static final String TABLE_FLASHBACKS_DELETE = "DROP TABLE IF EXISTS "
			+ DBStoreContract.FlashbacksEntry.TABLE_NAME;

	public DBOpenHelper(Context context) {
		// Passing a null factory makes SQLite use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * The framework calls this only when the database file does not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_COOKIE_CREATE);
		db.execSQL(TABLE_ACCOUNT_CREATE);
		db.execSQL(TABLE_FLASHBOX_CREATE);
		db.execSQL(TABLE_FLASHBACKS_CREATE);
	}

	/**
	 * This is an overload and not the framework callback. It builds a second helper from the
	 * stored context and always returns true, because new never yields null.
	 */
	public boolean onCreate() {
		dbHelper = new DBOpenHelper(context);
		return (dbHelper != null);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped regardless of oldVersion, then recreated with the current schema.
		db.execSQL(TABLE_ACCOUNT_DELETE);
		db.execSQL(TABLE_COOKIE_DELETE);
		db.execSQL(TABLE_FLASHBOX_DELETE);
		db.execSQL(TABLE_FLASHBACKS_DELETE);
		onCreate(db);
	}

	/**
	 * The base SQLiteOpenHelper throws on a downgrade. This override rebuilds the schema the same
	 * way an upgrade does.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

}
