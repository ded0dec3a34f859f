/*
 * Represents one row of a Flashbox: display data, a status, public flags read by other code, the
 * tasks working on the row, and a next link that makes it a node in one of Flashbox's linked
 * lists. Equality depends only on id, which Flashbox's lookups and moves rely on. getColumnNames
 * and getColumnTypes return parallel arrays of NUM_COLS entries.
 */
package com.mitaren.android.models;

import com.mitaren.android.async.CancelCountdownTask;
import com.mitaren.android.async.SendFlashbackTask;

public class FlashboxItem {

    private static final String TAG = "FlashboxItem";

    /**
     * Sizes both column arrays, whose indices must stay aligned.
     */
    public static final int NUM_COLS = 9;
    
    private long id;

    private String timestamp = "";
    private int progress = 0;
    private int type;
    private long flashbackId;
    private String name;
    private String extra = "";
    /**
     * Stays -1 unless the five-argument constructor or setThumbnailResId supplies a value.
     */
    private int thumbnailResId = -1;

    /* flags */
    public boolean thumbDrawn = false;
    /**
     * Selects which Flashbox list holds the item. Flashbox.changeStatus updates it only after
     * moving the item, because removal reads the old value.
     */
    private int status;
    /**
     * Flashbox.atIndex skips hidden items in every list, while getSize discounts hidden items only
     * in the sending list and for the footer.
     */
    public boolean hiddenFlag = false;
    public boolean cancelledFlag = false;
    public boolean notifyNew = false;
    public boolean pendingCancelledFlag = false;
    public boolean draftFlag = false;
    public boolean pendingFlashbackFlag = false;
    public boolean fileNotFound = false;

    /* sending tasks */
    private SendFlashbackTask sendFlashbackTask;
    private CancelCountdownTask cancelCountdownTask;
    
    /* linked list stuff */
    private FlashboxItem next;

    public FlashboxItem() {}

    /**
     * Status stays 0, the sending status, and thumbnailResId stays -1.
     */
    public FlashboxItem(long id, String name, int type, long flashbackId) {
        this.name = name;
        this.type = type;
        this.flashbackId = flashbackId;
        progress = 0;
        this.id = id;
    }

    public FlashboxItem(long id, String name, int type, long flashbackId, int resId) {
        this.name = name;
        this.type = type;
        this.flashbackId = flashbackId;
        this.thumbnailResId = resId;
        progress = 0;
        this.id = id;
    }

    @Override
    public String toString() {
        // nextId is -1 when this is the last node.
        long nextId = -1;
        if (next != null) {
            nextId = this.next.getId();
        }
        return "FlashboxItem{" +
            "id=" + id +
            "', timestamp=" + timestamp +
            "', progress=" + progress +
            "', type='" + type +
            "', flashbackId='" + flashbackId +
            "', name='" + name +
            "', thumbnailId='" + thumbnailResId +
            "', extra='" + extra +
            "', pendingFlashbackFlag='" + pendingFlashbackFlag +
            "', nextId=" + nextId +
            "', type=" + type + '}';
    }

    /**
     * Get all the column names for the columns in the DB table for a FlashboxItem.
     */
    public static String[] getColumnNames() {
        String[] cols = new String[FlashboxItem.NUM_COLS];
        cols[0] = "_id";
        cols[1] = "timestamp";
        cols[2] = "status";
        cols[3] = "type";
        cols[4] = "flashbackId";
        cols[5] = "name";
        cols[6] = "thumbnail";
        cols[7] = "extra";
        cols[8] = "userid";
        return cols;
    }

    /**
     * Get all the column types for the columns in the DB table for a FlashboxItem.
     */
    public static String[] getColumnTypes() {
        String[] cols = new String[FlashboxItem.NUM_COLS];
        cols[0] = "LONG";
        cols[1] = "LONG";
        cols[2] = "INTEGER";
        cols[3] = "INTEGER";
        cols[4] = "LONG";
        cols[5] = "TEXT";
        cols[6] = "TEXT";
        cols[7] = "TEXT";
        cols[8] = "INTEGER";
        return cols;
    }

    /**
     * Flashbox keeps its counts and maps in step with these links. Relinking outside its add and
     * remove methods leaves them out of step.
     */
    public void setNext(FlashboxItem next) {
        this.next = next;
    }
    
    public FlashboxItem getNext() {
        return next;
    }
    
    public void setSendingTask(SendFlashbackTask sendFlashbackAsync) {
        this.sendFlashbackTask = sendFlashbackAsync;
    }
    
    public SendFlashbackTask getSendingTask() {
        return sendFlashbackTask;
    }
    
    public void setCancelTask(CancelCountdownTask cancelCountdownTask) {
        this.cancelCountdownTask = cancelCountdownTask;
    }
    
    public CancelCountdownTask getCancelTask() {
        return cancelCountdownTask;
    }
    
    public boolean hasNext() {
        return !(next == null);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setFlashbackId(long flashbackId) {
        this.flashbackId = flashbackId;
    }

    public long getFlashbackId() {
        return flashbackId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    public void setThumbnailResId(int thumbnailResId) {
        this.thumbnailResId = thumbnailResId;
    }

    public int getThumbnailResId() {
        return thumbnailResId;
    }

    /**
     * Two items are equal when their ids are equal.
     *
     * @param item to check with
     */
    @Override
    public boolean equals(Object item) {
        // Casts without a type check, so comparing with an object of another class throws
        // ClassCastException. Distinct objects with the same id compare equal.
        return item != null && ((FlashboxItem)item).id == this.id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
