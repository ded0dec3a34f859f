/*
 * Defines the names of the local database, its tables and their columns. The Flashbox and
 * Flashbacks column lists and types come from the FlashboxItem and Flashback models. The COL_INDEX
 * constants are positions into those lists that DBService uses for queries and ContentValues keys,
 * so they must match the order the models return.
 */
package com.mitaren.android.database;

import android.provider.BaseColumns;

import com.mitaren.android.models.Flashback;
import com.mitaren.android.models.FlashboxItem;

/**
 * Contract to define schema for local database.
 */
public final class DBStoreContract {
    
    public static final String DB_NAME = "Mitaren_DB";
 
    /* Inner class that defines the table contents */
    public static abstract class FlashboxEntry implements BaseColumns {
        
    	public static final String TABLE_NAME = "Flashbox";
        public static final String[] COLS = FlashboxItem.getColumnNames();
        public static final String[] COLS_TYPES = FlashboxItem.getColumnTypes();   
        public static final int COL_INDEX_TIMESTAMP = 1;
        public static final int COL_INDEX_STATUS = 2;
        /**
         * DBService sizes its Flashbox index arrays at nine, covering indices 0 to 8, with this
         * user column the last.
         */
        public static final int COL_INDEX_USERID = 8;

    }
    
    public static abstract class FlashbacksEntry implements BaseColumns {

    	public static final String TABLE_NAME = "Flashbacks";
    	public static final String[] COLS = Flashback.getColumnNames();
        public static final String[] COLS_TYPES = Flashback.getColumnTypes();
        public static final int COL_INDEX_ID = 0;
        /**
         * newFlashback reads this position as the int user id, and addItem writes its userID
         * argument here.
         */
        public static final int COL_INDEX_USERID = 11;
    }
    
    public static abstract class CookieEntry implements BaseColumns {

    	public static final String TABLE_NAME = "CookieStore";
        public static final String[] COLS = new String[]{"Version", "Value", "Domain", "Path", "ExpiryDate"};
    }

    public static abstract class AccountEntry implements BaseColumns {

    	public static final String TABLE_NAME = "AccountStore";
        public static final String[] COLS = new String[]{"Account", "Timestamp"};
        public static final int COL_INDEX_ACCOUNT = 0;
        public static final int COL_INDEX_TIMESTAMP = 1;
    }
}
