/*
 * Reads and writes the local SQLite copy of the Flashbox (one row per item) and of the Flashbacks
 * those items point to, keeping the application's in-memory state in step. Loading runs
 * mapUnsentFlashbacks before any Flashbox rows, because newItem looks up each row's flashback in
 * the application's flashback map. Each loaded item is merged into a Flashbox and pushed back to
 * the application, and an optional DBReadTask is told after every row. Writes and reads apply
 * inverse conversions of status and thumbnail, with file paths travelling through the
 * application's filepath map as integer ids. Database work is done on a fresh DBOpenHelper handle
 * that the method closes itself.
 */
package com.mitaren.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.database.DBStoreContract.FlashbacksEntry;
import com.mitaren.android.database.DBStoreContract.FlashboxEntry;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;

import java.io.File;

/**
 * Offline database interface for Flashbox and Flashbacks     
 */
public class DBService {

	private static final String TAG = "DBService";
	/**
	 * Matches rows whose _id equals the single argument; both deleteItem overloads pass the
	 * object's id.
	 */
	private static final String DELETE_WHERE_CLAUSE = "_id=?";
	/**
	 * Stored status codes. Sorting by status ascending orders them draft (-1), pending (0), failed
	 * (1), sent (2); in memory, drafts and pending rows become failed plus a flag (see newItem).
	 */
	private static final int DB_STATUS_FAILED = 1;
	private static final int DB_STATUS_PENDING = 0;
	private static final int DB_STATUS_SENT = 2;
	private static final int DB_STATUS_DRAFT = -1;

    
	/**
	 * Loads the current user's draft, pending and failed rows into the shared base flashbox.
	 * mapUnsentFlashbacks must run first so newItem can attach each row's flashback. Rows arrive
	 * as drafts, then pending, then failed, newest first within each group. On a query error the
	 * flashbox is returned holding whatever it already had.
	 */
	public static Flashbox getAllUnsent(DBReadTask task, Context context){		
		mapUnsentFlashbacks(context); 
		DBOpenHelper dbHelper = new DBOpenHelper(context);	    
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		MitarenApplication application = (MitarenApplication) context.getApplicationContext();

		String where = FlashboxEntry.COLS[FlashboxEntry.COL_INDEX_STATUS]+" IN ( ?, ?, ?)" + 
				" AND "+ FlashboxEntry.COLS[FlashboxEntry.COL_INDEX_USERID]+"=?";
		// The first three values fill the IN placeholders and the last fills the user filter, in
		// that order.
		String[] whereArgs = new String[]{String.valueOf(DB_STATUS_FAILED), String.valueOf(DB_STATUS_PENDING), String.valueOf(DB_STATUS_DRAFT), String.valueOf(getUserId(context))};
		String sort = FlashboxEntry.COLS[FlashboxEntry.COL_INDEX_STATUS]+", "+FlashboxEntry.COLS[FlashboxEntry.COL_INDEX_TIMESTAMP]+" DESC";
		Cursor cursor = null;
		
		// Rows are added to the shared MitarenApplication.base_flashbox object itself, which is
		// also what gets returned.
		Flashbox flashbox = MitarenApplication.base_flashbox;
		try{
			cursor = db.query(FlashboxEntry.TABLE_NAME, FlashboxEntry.COLS, where, whereArgs, null, null, sort);
		}
		catch(SQLiteException e){
			Log.d(TAG, "Unsent: Returning empty flashbox because error");
			db.close();
			e.printStackTrace();
			return flashbox;
		}
		if(cursor.moveToFirst()){
			// Nine positions cover indices 0 through 8, which includes every index newItem reads.
			int[] cursorIndices = new int[9]; 
			for (int i = 0; i < cursorIndices.length; i++){
				cursorIndices[i] = cursor.getColumnIndex(FlashboxEntry.COLS[i]);
			}
			do {
				FlashboxItem item = newItem(
						context,
						cursor, 
						cursorIndices);
				FlashboxItem collision;
				//Add to flashbox
				collision = flashbox.addItem(item, item.getId(), true);
				// A non-null result from addItem is treated as an earlier item with the same id;
				// it takes this row's thumbnail id, which newItem may have just allocated.
				if(collision!=null){
					Log.d(TAG, "Collsion");
					collision.setThumbnailResId(item.getThumbnailResId());
				}
				// The flashbox is pushed to the application after each row and before the progress
				// callback, so the callback runs with the partial flashbox in place.
				application.setFlashbox(flashbox, false);
				if(task!=null){
					task.onProgressUpdate();
				}
			} while(cursor.moveToNext());
			
		}else{
			Log.d(TAG, "Unsent: Returning empty flashbox");
		}	

		cursor.close();
		db.close();
		Log.d(TAG, "returning flashbox");
		return flashbox;
	}
	
	/**
	 * Removes every sent row (status 2) for all users. Returns true only when at least one row was
	 * deleted, so an already-empty set reports false.
	 */
	public static boolean deleteSentFlashbox(Context context) {

		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int status = 0;
		String where = FlashboxEntry.COLS[FlashboxEntry.COL_INDEX_STATUS]+"=?";
		String[] whereArgs = new String[]{String.valueOf(DB_STATUS_SENT)};
		status = db.delete(FlashboxEntry.TABLE_NAME, where, whereArgs);
		db.close();
		return status>0;
	}

	/**
	 * Deletes all items with a 'failed', 'pending' or 'draft' status from the Flashbox, and all flashbacks
	 * @param context
	 * @return boolean - true if success, false otherwise
	 */
	public static boolean deleteUnsentFlashbox(Context context) {

		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int status = 0;
		String where = FlashboxEntry.COLS[FlashboxEntry.COL_INDEX_STATUS]+" IN (?,?,?)";
		String[] whereArgs = new String[]{String.valueOf(DB_STATUS_FAILED), String.valueOf(DB_STATUS_PENDING), String.valueOf(DB_STATUS_DRAFT)};
		status += db.delete(FlashboxEntry.TABLE_NAME, where, whereArgs);
		// The where clause "1" matches every row, so the flashbacks of every user are removed
		// whatever their item's status.
		status += db.delete(FlashbacksEntry.TABLE_NAME, "1", null);
		db.close();

		return status>0;
	}
	
	/**
	 * Empties both tables for every user and returns true when any row in either table was
	 * removed.
	 */
	public static boolean deleteFlashbox(Context context) {

		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int status = 0;
		status = db.delete(FlashboxEntry.TABLE_NAME, "1", null);
		status += db.delete(FlashbacksEntry.TABLE_NAME, "1", null);
		db.close();
		return status>0;
	}
	
	/**
	 * Read all local flashbacks related to the current user from the Flashbacks table into memory
	 * @param context
	 */
	private static void mapUnsentFlashbacks(Context context){
		DBOpenHelper dbHelper = new DBOpenHelper(context);	    
		SQLiteDatabase db = dbHelper.getReadableDatabase();	 
		MitarenApplication application = (MitarenApplication) context.getApplicationContext();
		// Only the user filter applies, so flashbacks of sent items are mapped as well, each keyed
		// by its id in the application.
		String where = FlashbacksEntry.COLS[FlashbacksEntry.COL_INDEX_USERID]+"=?";
		String[] whereArgs = new String[]{String.valueOf(getUserId(context))};
		Cursor cursor = null;
		try{
			cursor = db.query(FlashbacksEntry.TABLE_NAME, FlashbacksEntry.COLS, where, whereArgs, null, null, null);
		}
		catch(SQLiteException e){
			Log.d(TAG, "No flashbacks because of error");
			db.close();
			e.printStackTrace();
			return;
		}

		if(cursor.moveToFirst()){
			// newFlashback reads positions 0 through 11, so Flashback.NUM_COLS must be at least
			// 12.
			int[] cursorIndices = new int[Flashback.NUM_COLS];
			for (int i = 0; i < cursorIndices.length; i++){
				cursorIndices[i] = cursor.getColumnIndex(FlashbacksEntry.COLS[i]);
			}
			do {
				Flashback flashback = newFlashback(
						context,
						cursor, 
						cursorIndices);
				application.addFlashbackMap(flashback.getId(), flashback);
			} while(cursor.moveToNext());
		}else{
			Log.d(TAG, "No flashbacks");
		}	
		cursor.close();
		db.close();
	}
	
	/**
	 * Builds a Flashback from the cursor's current row, using positions resolved by
	 * mapUnsentFlashbacks in the order of FlashbacksEntry.COLS.
	 */
	private static Flashback newFlashback(
			Context context,
			Cursor cursor, 
			int[] cursorIndices) {

		Flashback flashback = new Flashback();			

		flashback.setId(cursor.getLong(cursorIndices[FlashbacksEntry.COL_INDEX_ID]));
		flashback.setSource(cursor.getString(cursorIndices[1]));
		flashback.setKind(cursor.getString(cursorIndices[2]));
		flashback.setText(cursor.getString(cursorIndices[3]));
		flashback.setName(cursor.getString(cursorIndices[4]));
		flashback.setComment(cursor.getString(cursorIndices[5]));
		flashback.setPageUrl(cursor.getString(cursorIndices[6]));
		flashback.setFileUrl(cursor.getString(cursorIndices[7]));

		//set list of tags
		flashback.addTag(cursor.getString(cursorIndices[8]));

		flashback.setType(cursor.getString(cursorIndices[9]));

		//set file 
		File flashbackFile = new File(cursor.getString(cursorIndices[10]));
		// The file is attached only if its stored path still exists on disk; newItem later flags
		// missing media when getFile returns null or a file that is gone.
		if (flashbackFile.exists()){
			flashback.setFile(flashbackFile);
		}

		// Position 11 is COL_INDEX_USERID, the owning user's id.
		flashback.setUser(cursor.getInt(cursorIndices[11]));

		Log.d(TAG, "New flashback created");
		Log.d(TAG, flashback.toString());

		return flashback;
	}

	/**
	 * Builds a FlashboxItem from the current Flashbox row, converting the stored status to its
	 * in-memory form and the stored thumbnail string to an integer id. Positions read are 0 id,
	 * timestamp, status, 3 type, 4 flashback id, 5 name, 6 thumbnail and 7 extra.
	 */
	private static FlashboxItem newItem(
			Context context,
			Cursor cursor, 
			int[] cursorIndices) {

		MitarenApplication application = (MitarenApplication) context.getApplicationContext();

		FlashboxItem item = new FlashboxItem();
		long id = cursor.getLong(cursorIndices[0]);
        item.setId(id);
        // The timestamp is stored as a long and turned into the string form by getTimestamp;
        // addItem converts it back with getDBTimestamp.
        long timestamp = cursor.getLong(cursorIndices[FlashboxEntry.COL_INDEX_TIMESTAMP]);
        item.setTimestamp(MitarenApplication.getTimestamp(timestamp)); 
		// Drafts and pending rows are reported as failed with draftFlag or pendingFlashbackFlag
		// set, as offlineSave leaves them; addItem turns the flags back into -1 and 0 when
		// writing, so both survive a save and reload.
		int status = cursor.getInt(cursorIndices[FlashboxEntry.COL_INDEX_STATUS]);
		//if draft, set status = failed (1)
        switch (status){
	        case DB_STATUS_DRAFT:
	        	status = DB_STATUS_FAILED;
	        	item.draftFlag = true;
	        	break;
	        case DB_STATUS_PENDING:
	        	status = DB_STATUS_FAILED;
	        	item.pendingFlashbackFlag = true;
	        	break;
	        case DB_STATUS_SENT:
	        	break;
        }
        // A stored failed status (1) matches no case and is kept unchanged, as is any other value.
        item.setStatus(status);
        item.setType(cursor.getInt(cursorIndices[3]));
        int type = item.getType();
        long flashbackId = cursor.getLong(cursorIndices[4]);
        // The lookup succeeds only if mapUnsentFlashbacks already loaded this id; otherwise no
        // flashbox id is set on a flashback and no fileNotFound check is made.
        Flashback flashback = application.getFlashbackFromId(flashbackId);
        if(flashback!=null){
        	flashback.setFlashboxId(id);
        	// Pictures, audio, Chrome shares and videos are flagged fileNotFound when their
        	// flashback has no file or the file is gone from disk.
        	switch(type){
        	case MitarenApplication.FLASHBOX_TYPE_PIC:
        	case MitarenApplication.FLASHBOX_TYPE_AUDIO:
        	case MitarenApplication.FLASHBOX_TYPE_CHROME:
        	case MitarenApplication.FLASHBOX_TYPE_VIDEO:
        		if(flashback.getFile()==null){
        			item.fileNotFound = true;
        		}else if (!flashback.getFile().exists()){
        			item.fileNotFound = true;
        		}
                break;	        		
        	}
        }       
        item.setFlashbackId(flashbackId);
        item.setName(cursor.getString(cursorIndices[5]));
        int thumb_pos = -1;
        String thumb_value = cursor.getString(cursorIndices[6]);
        // A thumbnail string that does not parse as an integer, null included, is treated as a
        // file path for every type and replaced by a newly allocated map id.
        if(isFlickrItem(thumb_value)){
        	Log.d(TAG, "is flickr item");
        	thumb_pos = newMap(application, thumb_value);
        }else{
	        switch(type){
		        case MitarenApplication.FLASHBOX_TYPE_PIC:
		        case MitarenApplication.FLASHBOX_TYPE_CHROME:
		        case MitarenApplication.FLASHBOX_TYPE_VIDEO:
		        	// The video and picture placeholder codes, 23 and 12, stay numbers; anything else
		        	// is a path.
		        	if((!"23".equals(thumb_value))&&(!"12".equals(thumb_value))){
        				thumb_pos = newMap(application, thumb_value);	
        			}else{
        				thumb_pos = Integer.parseInt(thumb_value);
        			}
		        	break;
		        // Audio keeps a stored numeric value only if it is the audio icon code; any other
		        // number is mapped like a path. parseInt cannot throw here because the value already
		        // parsed as an integer.
		        case MitarenApplication.FLASHBOX_TYPE_AUDIO:
		        	thumb_pos = Integer.parseInt(thumb_value);
		        	if(thumb_pos!=MitarenApplication.ICON_PERM_CODE_AUDIO){
		        		thumb_pos = newMap(application, thumb_value);
		        	}
		        	break;
		        default:
		        	// Other types must store a numeric thumbnail, which is used directly as the
		        	// id.
		        	thumb_pos = Integer.parseInt(thumb_value);
		        	break;
	        }
        }

        
        item.setThumbnailResId(thumb_pos);
        
        item.setExtra(cursor.getString(cursorIndices[7]));
        
        Log.d(TAG, "New flashboxItem created");
        Log.d(TAG, item.toString());

		return item;
	}
	
	/**
	 * Allocates a fresh id and records the path under it. No lookup for an existing mapping is
	 * made, so the same path loaded twice gets two ids. addItem turns the id back into the path
	 * through getFilepathFromId.
	 */
	private static int newMap(MitarenApplication application, String filepath){
		int map_id = application.getNewMapID();
		application.addFilepathMap(map_id, filepath);
		return map_id;
	}
	
	/**
	 * Reads sent items of the current user into the Flashbox, starting at position start
	 * @param task
	 * @param flashbox
	 * @param x
	 * @param start
	 * @param context
	 */
	public static Flashbox getXSent(DBReadTask task, Flashbox flashbox, int x, int start, Context context){		
		DBOpenHelper dbHelper = new DBOpenHelper(context);	    
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		MitarenApplication application = (MitarenApplication) context.getApplicationContext();
		
		String where = FlashboxEntry.COLS[FlashboxEntry.COL_INDEX_STATUS]+" =? AND "+ FlashboxEntry.COLS[FlashboxEntry.COL_INDEX_USERID]+"=?";
		String[] whereArgs = new String[]{String.valueOf(DB_STATUS_SENT), String.valueOf(getUserId(context))};
		String sort = FlashboxEntry.COLS[FlashboxEntry.COL_INDEX_TIMESTAMP]+" DESC";
		Cursor cursor = null;
		try{
			cursor = db.query(FlashboxEntry.TABLE_NAME, FlashboxEntry.COLS, where, whereArgs, null, null, sort);
		}
		catch(SQLiteException e){
			Log.d(TAG, "X items: Returning empty flashbox  because error");
			db.close();
			e.printStackTrace();
			return flashbox;
		}
		// i counts the rows taken, starting one before the first.
		int i = -1;
		FlashboxItem item;
		Log.d(TAG, "X: "+x+" start: "+start);
		// -1 for either start or x means no paging: reading begins at row 0 with a limit of 5000.
		if((start==-1)||(x==-1)){
			start = 0;
			x = 5000;
		}
		
		// moveToPosition fails when start is past the last row, which leads to the empty-result
		// branch.
		if(cursor.moveToPosition(start)){
			int[] cursorIndices = new int[9]; 
			for (int j = 0; j < cursorIndices.length; j++){
				cursorIndices[j] = cursor.getColumnIndex(FlashboxEntry.COLS[j]);
			}
			// The cursor advances before i is compared with x, and the loop continues while i<=x.
			// With x=2 and enough rows, i takes the values 0, 1, 2 and 3, so four rows from start
			// are read.
			do {
				i++;
				// Bumps the application's counter once for each row read.
				application.incDBIndex();
				
				item = newItem(
						context,
						cursor, 
						cursorIndices);
				FlashboxItem collision;
				//Add to flashbox
				collision = flashbox.addItem(item, item.getId(), true);
				if(collision!=null){
					Log.d(TAG, "Collsion");
					collision.setThumbnailResId(item.getThumbnailResId());
				}
				application.setFlashbox(flashbox, false);
				if(task!=null){
					task.onProgressUpdate();
				}
			} while(cursor.moveToNext() && i<=x);
			
		}else{
			Log.d(TAG, "X items: Returning empty flashbox");
		}	
		Log.d(TAG, "Returning sent flashbox");
		db.close();
		cursor.close();
		return flashbox;
	}

	/**
	 * Counts every Flashbox row regardless of user or status; addItem calls it before and after an
	 * insert.
	 */
	public static int getCount(Context context){		
		DBOpenHelper dbHelper = new DBOpenHelper(context);	    
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = (int) DatabaseUtils.queryNumEntries(db, FlashboxEntry.TABLE_NAME);
		db.close();
		return count;
	}

	/**
	 * Writes one item row, replacing any row with the same key. Returns false for a null item or
	 * when the insert reports -1. Status and thumbnail are converted back to their stored forms,
	 * the reverse of newItem.
	 */
	public static boolean addItem(FlashboxItem item, Context context, int userID) {

		if(item != null){

			DBOpenHelper dbHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			MitarenApplication application = (MitarenApplication) context.getApplicationContext();

			//timestamp
			String timestamp_str = item.getTimestamp();
			// An empty timestamp is replaced by the current time.
			if(timestamp_str.equals("")){
				timestamp_str = MitarenApplication.getTimestamp();
			}
			
			//status
			int item_status = item.getStatus();
	        // draftFlag overrides the status with -1 and pendingFlashbackFlag with 0, the reverse of
	        // the mapping in newItem.
	        if(item.draftFlag){
	    		item_status = DB_STATUS_DRAFT;
	        }else if(item.pendingFlashbackFlag){
	        	item_status = DB_STATUS_PENDING;
	        }
	        
	        //thumbnail resource id
	        int type = item.getType();
			// By default the thumbnail is stored as its decimal id.
			String thumbNailId = String.valueOf(item.getThumbnailResId());
	        int iconResId = item.getThumbnailResId();
	        switch (type){
		        case MitarenApplication.FLASHBOX_TYPE_PIC:
		        case MitarenApplication.FLASHBOX_TYPE_AUDIO:
		        case MitarenApplication.FLASHBOX_TYPE_CHROME:
		        case MitarenApplication.FLASHBOX_TYPE_VIDEO:
		        	
		        	// Only a file thumbnail is stored as its path; the audio, video and picture
		        	// placeholder codes are stored as they are.
		        	if((iconResId!=MitarenApplication.ICON_PERM_CODE_AUDIO)&&(iconResId!=MitarenApplication.ICON_PERM_CODE_VIDEO)&&(iconResId!=MitarenApplication.ICON_PERM_CODE_PICTURE)){
        				// For media types, any other id is a filepath-map id from newMap, so the
        				// path itself is stored; newItem maps it to a new id on reload.
        				thumbNailId = application.getFilepathFromId(iconResId);
        			}
	        }
	        
	        // For text shares whose thumbnail id is not a known thumb id, the mapped file path is
	        // stored instead of the number.
	        if(isFlickrItem(item)){
	        	thumbNailId = application.getFilepathFromId(iconResId);        	
	        }
			
			//create database values object
			ContentValues values = new ContentValues();
			// These positions match the ones newItem reads: 0 id, 3 type, 4 flashback id, 5 name,
			// 6 thumbnail and 7 extra.
			values.put(FlashboxEntry.COLS[0], item.getId());
			values.put(FlashboxEntry.COLS[FlashboxEntry.COL_INDEX_TIMESTAMP], MitarenApplication.getDBTimestamp(timestamp_str));
			values.put(FlashboxEntry.COLS[FlashboxEntry.COL_INDEX_STATUS], item_status);
			values.put(FlashboxEntry.COLS[3], item.getType());
			values.put(FlashboxEntry.COLS[4], item.getFlashbackId());
			values.put(FlashboxEntry.COLS[5], item.getName());
			values.put(FlashboxEntry.COLS[6], thumbNailId);
			values.put(FlashboxEntry.COLS[7], item.getExtra());
			values.put(FlashboxEntry.COLS[FlashboxEntry.COL_INDEX_USERID], userID);
			
			Log.d(TAG, "New flashboxItem added");
			String message ="FlashboxItem DB{";
			
			for(String key : FlashboxEntry.COLS){
				message += key + "="+"\'"+values.getAsString(key)+"\',";
			}
			message += "}";
			Log.d(TAG, message);

			//insert values object into database
			int oldCount = getCount(context);
			// A row with the same key is replaced rather than causing a failure.
			long newRowId = db.insertWithOnConflict(FlashboxEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			db.close();

			int newCount = getCount(context);
			Log.d(TAG, "newCount: "+newCount+" oldCount: "+oldCount);
			// The row count grows only when a new key was inserted, while a replace keeps it
			// equal, so the session count rises only for new items. The counts cover all users.
			if(newCount>oldCount){
				application.getSession().addOneToFlashboxCount();
				Log.d(TAG, "new item");
			}
			if (newRowId == -1){
				Log.d(TAG, "insert not success");
				return false;
			}else{
				return true;
			}
		}
		return false;

	}

	/**
	 * Returns true when the value does not parse as an int, including null, which Integer.parseInt
	 * rejects with NumberFormatException. newItem treats such values as file paths.
	 */
	private static boolean isFlickrItem(String value){
        boolean flickr_icon;
    	try{
            Integer.parseInt(value);
            flickr_icon = false;
        } catch(NumberFormatException e){
        	flickr_icon = true;
        }
    	return flickr_icon;
	}
	
	/**
	 * A text-share item whose thumbnail id makes getThumbId return -1 is taken to hold a
	 * filepath-map id.
	 */
	private static boolean isFlickrItem(FlashboxItem item){
	        return (item.getType()==MitarenApplication.FLASHBOX_TYPE_TEXT_SHARE && MitarenApplication.getThumbId(item.getThumbnailResId())==-1);	        
	}

	/**
	 * Deletes the row with the item's id; the session count is lowered only when a row was
	 * actually removed.
	 */
	public static boolean deleteItem(FlashboxItem item, Context context){
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		MitarenApplication application = (MitarenApplication) context.getApplicationContext();
		String[] whereArgs = new String[]{String.valueOf(item.getId())};
		int success = db.delete(FlashboxEntry.TABLE_NAME, DELETE_WHERE_CLAUSE, whereArgs);
		db.close();

		if (success!=0){
			application.getSession().subtractOneFromFlashboxCount();
			return true;
		}else{
			return false;
		}	
	}

	/**
	 * Writes the flashback first and the item only if that succeeded, because && short-circuits; a
	 * failed item write leaves the flashback row in place.
	 */
	public static boolean addItem(
			FlashboxItem item, 
			Flashback flashback,
			Context context,
			int userID) {
		
		return addItem(flashback, context, userID) && addItem(item, context, userID);		
	}

	/**
	 * Stores a flashback as the strings from getColumns, except the id and user id, which are put
	 * as numbers. The user id comes from the argument rather than the flashback. Returns false for
	 * null or for a failed insert.
	 */
	public static boolean addItem(Flashback flashback, Context context, int userID) {

		if(flashback != null){

			DBOpenHelper dbHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			String[] dataStrings = flashback.getColumns();

			for(int i=0; i<dataStrings.length; i++){
				if(i==FlashbacksEntry.COL_INDEX_ID){
					values.put(FlashbacksEntry.COLS[i], flashback.getId());
				}else if(i==FlashbacksEntry.COL_INDEX_USERID){
					Log.d(TAG, FlashbacksEntry.COLS[i]+" = "+userID);
					values.put(FlashbacksEntry.COLS[i], userID);
				}else{
					values.put(FlashbacksEntry.COLS[i], dataStrings[i]);
				}
			}

			Log.d(TAG, "New flashback added");
			String message ="FlashboxItem DB{";

			for(String key : FlashbacksEntry.COLS){
				message += key + "="+"\'"+values.getAsString(key)+"\',";
			}
			message += "}";
			Log.d(TAG, message);
			// Replaces any existing row with the same key instead of failing.
			long newRowId = db.insertWithOnConflict(FlashbacksEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			db.close();

			if (newRowId == -1){
				Log.d(TAG, "insert not success");
				return false;
			}else{
				return true;
			}
		}
		return false;
	}

	/**
	 * A null flashback counts as success since nothing needs removing; otherwise the result is
	 * true only if a row was deleted.
	 */
	public static boolean deleteItem(Flashback flashback, Context context){
		int success = 0;
		if(flashback!=null){
			DBOpenHelper dbHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String[] whereArgs = new String[]{String.valueOf(flashback.getId())};
			success = db.delete(FlashbacksEntry.TABLE_NAME, DELETE_WHERE_CLAUSE, whereArgs);	
			db.close();
			Log.d(TAG, "Rows deleted: "+success);
			if(success!=0){
				return true;
			}else{
				return false;
			}
		}else{
			Log.d(TAG, "flashback does not exist");
			return true;
		}
	}
	
	/**
	 * Reads the id of the application's current user, which filters the queries on both tables.
	 */
	private static int getUserId(Context context){
		MitarenApplication application = (MitarenApplication) context.getApplicationContext();
		return application.getCurrentUser().getId();
	}

}
