/*
 * Keeps flashbox items in three singly linked lists by status (sending, failed and sent) and maps
 * each flat position to an item. Positions run from the header at 0, through the sending, failed
 * and sent lists, to the footer last. Each list has a head in topFlashboxItems, a count in size
 * and an id-keyed map for direct lookup, and add and remove update all three together. Two
 * position caches speed up repeated lookups and are cleared after every change to the lists.
 */
package com.mitaren.android.models;

import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.utils.AnimationUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Flashbox {

    private static final String TAG = "Flashbox";

    /**
     * get checks the three maps before this id, so a list item with id 0 would be returned instead
     * of the footer.
     */
    public static final long FOOTER_ID = 0L;

    /**
     * Types of status for flashbox items
     */
    public static final int FLASHBOX_STATUS_TYPE_SENDING = 0;
    /**
     * These values also index topFlashboxItems and size and set the order in which lists take
     * positions. A value outside 0 to 2 throws ArrayIndexOutOfBoundsException in addItem and
     * removeItem.
     */
    public static final int FLASHBOX_STATUS_TYPE_FAILED = 1;
    public static final int FLASHBOX_STATUS_TYPE_SENT = 2;
    
    /** First items of the linked lists */
    private FlashboxItem[] topFlashboxItems = new FlashboxItem[3];

    /** Number of items in sending, failed and sent */
    private int[] size = new int[3];
    
    /** Hash maps to optimize certain searches */
    // the recently accessed stuff, so we don't have to use look up in list again and again
    private LinkedHashMap<Integer, FlashboxItem> recentFlashboxItems = new LinkedHashMap<Integer, FlashboxItem>();
    /**
     * Item-to-position cache read by getIndex. clearRecentItems empties both caches whenever list
     * contents change, because any insert or removal makes stored positions stale.
     */
    private LinkedHashMap<FlashboxItem, Integer> recentIndices = new LinkedHashMap<FlashboxItem, Integer>();

    // for lookup: id => flash box item
    private LinkedHashMap<Long, FlashboxItem> sendingFlashboxItems = new LinkedHashMap<Long, FlashboxItem>();
    /**
     * One id-keyed map per status. addItem with the duplicate check refuses an id already present
     * in any of them, and get searches sending, then failed, then sent.
     */
    private LinkedHashMap<Long, FlashboxItem> sentFlashboxItems = new LinkedHashMap<Long, FlashboxItem>();
    private LinkedHashMap<Long, FlashboxItem> failedFlashboxItems = new LinkedHashMap<Long, FlashboxItem>();
    
    /** Header and Footer items */
    public FlashboxItem header;
    public FlashboxItem footer;
    
    /**
     * The caller supplies the header; the footer is built here with FOOTER_ID. The constructor
     * puts neither into the lists.
     */
    public Flashbox(FlashboxItem header) {
        this.header = header; //flashbox header
        this.footer = new FlashboxItem();
        footer.setType(MitarenApplication.FLASHBOX_TYPE_FOOTER);
        footer.setId(FOOTER_ID);
    }
    
    /**
     * Gets size of Flashbox, which is the size of each list + headerView + footerView
     */
    public int getSize() {
        // Counts header and footer as two, subtracts one if the footer is hidden, and subtracts
        // hidden items from the sending list only. Hidden failed or sent items are still counted.
        // Example: 3 sending with 1 hidden, 2 sent and a visible footer gives 3 + 2 + 0 + 2 - 1 =
        // 6.
        int decr = 0;
        Iterator<FlashboxItem> it = sendingFlashboxItems.values().iterator();
        while (it.hasNext()) {
            if (it.next().hiddenFlag) decr++;
        }

        // don't count the footer if it has been hidden
        if (footer.hiddenFlag) decr++;

        return size[0] + 2 + size[1] + size[2] - decr;
    }

    public Iterator<FlashboxItem> getItemList() {
        // Collected into a HashSet, so the iteration order does not follow positions or status.
        Set<FlashboxItem> allItems = new HashSet<FlashboxItem>();
        allItems.addAll(sendingFlashboxItems.values());
        allItems.addAll(sentFlashboxItems.values());
        allItems.addAll(failedFlashboxItems.values());

        return allItems.iterator();
    }

    public boolean isEmpty() {
        // Empty means only the header remains, plus the footer if it is shown. With a visible
        // footer and no items getSize is 2; with the footer hidden it is 1.
        boolean isEmpty;
        if (footer.hiddenFlag) {
            isEmpty = getSize() <= 1;
        } else {
            isEmpty = getSize() <= 2;
        }
        return isEmpty;
    }

    public List<Long> getAllUnsentFlashbackIDs() {
        // Returns only failed items with pendingFlashbackFlag set; sending items are not included.
        Iterator<FlashboxItem> it = failedFlashboxItems.values().iterator();
        List<Long> flashbackIds = new LinkedList<Long>();
        while (it.hasNext()) {
            FlashboxItem curr = it.next();
            if (curr.pendingFlashbackFlag) {
                flashbackIds.add(curr.getFlashbackId());
            }
        }
        return flashbackIds;
    }

    public Iterator<FlashboxItem> getAllSendingItems() {
        // A live view in insertion order. Changing the sending map while iterating may throw
        // ConcurrentModificationException.
        return sendingFlashboxItems.values().iterator();
    }

    public FlashboxItem[] getAllSendingItemsArray() {
        return sendingFlashboxItems.values().toArray(new FlashboxItem[0]);
    }

    /**
     * Heads, counts and maps for sending and failed are reset together so that links, sizes and
     * lookups agree.
     */
    public void deleteAllUnsent() {
        topFlashboxItems[0] = null;
        topFlashboxItems[1] = null;
        size[0] = 0;
        size[1] = 0;
        sendingFlashboxItems.clear();
        failedFlashboxItems.clear();
        clearRecentItems();
    }
    
    public void deleteAllSent() {
        topFlashboxItems[2] = null;
        size[2] = 0;
        sentFlashboxItems.clear();
        clearRecentItems();
    }
    
    public FlashboxItem addItem(FlashboxItem flashboxItem, long id) {
        return addItem(flashboxItem, id, false);
    }
    
    /**
     * Returns null when the item was added. Returns the stored item when its id is already in any
     * status list; the lists are then unchanged and only the passed item's notifyNew is set.
     * fromDB appends instead of prepending, so rows loaded in order keep that order, while new
     * items appear at the top. itemExists ignores its type argument.
     */
    public FlashboxItem addItem(FlashboxItem flashboxItem, long id, boolean fromDB) {
        FlashboxItem ret = null;
        int type = flashboxItem.getStatus();
        if (!itemExists(type, id)) {
            if (fromDB) {
                addFromDB(flashboxItem, id, type);
            } else {
                addItem(flashboxItem, id, type);
            }
        } else {
            /*
                Returns the existing flashbox item if the id is already present, otherwise null.
                This signals that the item needs to be updated instead of replaced.
            */
            flashboxItem.notifyNew = true; // marks the item as new
            ret = get(id);
            Log.d(TAG, "COLLISION");
        }
        return ret;
    }
    
    public boolean itemExists(int type, long id) {
        return sendingFlashboxItems.containsKey(id) || sentFlashboxItems.containsKey(id) ||
            failedFlashboxItems.containsKey(id);
    }
    
    /**
     * Prepends, so the newest item takes the first position of its list and later items in that
     * list shift down by one. There is no duplicate check here.
     */
    public void addItem(FlashboxItem flashboxItem, long id, int type) {
        if (topFlashboxItems[type] == null) {
            topFlashboxItems[type] = flashboxItem;
        } else {
            flashboxItem.setNext(topFlashboxItems[type]);
            topFlashboxItems[type] = flashboxItem;
        }
        switch (type) {
            case FLASHBOX_STATUS_TYPE_SENDING: {
                sendingFlashboxItems.put(id, flashboxItem);
                break;
            }
            case FLASHBOX_STATUS_TYPE_FAILED: {
                failedFlashboxItems.put(id, flashboxItem);
                break;
            }
            case FLASHBOX_STATUS_TYPE_SENT: {
                sentFlashboxItems.put(id, flashboxItem);
                break;
            }
            default: {
                break;
            }
        }

        flashboxItem.notifyNew = true; // marks the item as new
        clearRecentItems();
        size[type]++;
    }
    
    /**
     * Appends by walking to the tail, so loading n items costs O(n^2) steps but keeps the order in
     * which they were read.
     */
    private void addFromDB(FlashboxItem flashboxItem, long id, int type) {
        if (topFlashboxItems[type] != null) {
            // append to the end of the list
            FlashboxItem last = topFlashboxItems[type];
            while (last.hasNext()) {
                last = last.getNext();
            }
            last.setNext(flashboxItem);
        } else {
            topFlashboxItems[type] = flashboxItem;
        }
        
        switch (type) {
            case FLASHBOX_STATUS_TYPE_SENDING: {
                sendingFlashboxItems.put(id, flashboxItem);
                break;
            }
            case FLASHBOX_STATUS_TYPE_FAILED: {
                failedFlashboxItems.put(id, flashboxItem);
                break;
            }
            case FLASHBOX_STATUS_TYPE_SENT: {
                sentFlashboxItems.put(id, flashboxItem);
                break;
            }
            default: {
                break;
            }
        }

        flashboxItem.notifyNew = true; // marks the item as new
        clearRecentItems();
        size[type]++;
    }
    
    public void removeItem(FlashboxItem flashboxItem) {
        int type = flashboxItem.getStatus();
        removeItem(flashboxItem, type);
    }
    
    /**
     * Unlinks by comparing the ids of successor nodes from the head onward. The item must be in
     * the list for type. With an empty list the walk dereferences null, and size is decremented
     * even when no node matched.
     */
    public void removeItem(FlashboxItem flashboxItem, int type) {
        if (topFlashboxItems[type] == flashboxItem) {
            topFlashboxItems[type] = flashboxItem.getNext();
        } else {
            boolean removed = false;
            FlashboxItem next = topFlashboxItems[type];
            while (next.hasNext() && !removed) {
                if (next.getNext().getId() == flashboxItem.getId()) {
                    next.setNext(flashboxItem.getNext());
                    removed = true;
                } else {
                    next = next.getNext();
                }
            }
        }

        switch (type) {
            case FLASHBOX_STATUS_TYPE_SENDING: {
                sendingFlashboxItems.remove(flashboxItem.getId());
                break;
            }
            case FLASHBOX_STATUS_TYPE_FAILED: {
                failedFlashboxItems.remove(flashboxItem.getId());
                break;
            }
            case FLASHBOX_STATUS_TYPE_SENT: {
                sentFlashboxItems.remove(flashboxItem.getId());
                break;
            }
            default: {
                break;
            }
        }
        // Clearing next lets the item join another list without carrying its old successors along.
        flashboxItem.setNext(null);
        clearRecentItems();
        size[type]--;
    }
    
    //reset the recent item caches after adding or removing items
    public void clearRecentItems() {
        if (!recentFlashboxItems.isEmpty()) recentFlashboxItems.clear();
        if (!recentIndices.isEmpty()) recentIndices.clear();
    }
    
    /**
     * True when the item is already in the target status map; containsValue decides this by id
     * through FlashboxItem.equals. Unknown statuses give false.
     */
    public boolean invalidNewStatus(FlashboxItem flashboxItem, int newStatus) {
        boolean contains;
        switch (newStatus) {
            case FLASHBOX_STATUS_TYPE_SENDING: {
                contains = sendingFlashboxItems.containsValue(flashboxItem);
                break;
            }
            case FLASHBOX_STATUS_TYPE_FAILED: {
                contains = failedFlashboxItems.containsValue(flashboxItem);
                break;
            }
            case FLASHBOX_STATUS_TYPE_SENT: {
                contains = sentFlashboxItems.containsValue(flashboxItem);
                break;
            }
            default: {
                contains = false;
                break;
            }
        }
        return contains;
    }
    
    /**
     * Order matters: removeItem finds the old list through getStatus, so setStatus must run last.
     * The item goes to the head of the new list. onPreChangeType runs before the move and
     * animateChangeType after it, with the item's id.
     */
    public void changeStatus(FlashboxItem flashboxItem, int status, AnimationUtil animationUtil) {
        if (invalidNewStatus(flashboxItem, status)) {
            return;
        }
        animationUtil.onPreChangeType();
        removeItem(flashboxItem, flashboxItem.getStatus());
        addItem(flashboxItem, flashboxItem.getId(), status);
        animationUtil.animateChangeType(flashboxItem.getId());
        flashboxItem.setStatus(status);
    }
    
    public void changeStatus(FlashboxItem flashboxItem, int status) {
        if (invalidNewStatus(flashboxItem, status)) {
            return;
        }
        removeItem(flashboxItem, flashboxItem.getStatus());
        addItem(flashboxItem, flashboxItem.getId(), status);
        flashboxItem.setStatus(status);
    }
    
    public int getStatus(long id) {
        // get returns null for an unknown id, and this then throws NullPointerException.
        return get(id).getStatus();
    }
    
    /**
     * Falls back to the footer only for FOOTER_ID; the header is never returned here.
     */
    public FlashboxItem get(long id) {
        return sendingFlashboxItems.containsKey(id) ? sendingFlashboxItems.get(id) :
                failedFlashboxItems.containsKey(id) ? failedFlashboxItems.get(id) :
                sentFlashboxItems.containsKey(id) ? sentFlashboxItems.get(id) :
                id == FOOTER_ID ? footer :
                null;
    }
    
    /**
     * Counts from 1 after the header, walking the lists in position order. Unlike atIndex, it
     * counts hidden items too. Example: sending holds A then B, failed is empty and sent holds C,
     * so A is 1, B is 2 and C is 3. The footer gets getSize(). Returns -1 when the item is in no
     * list.
     */
    public int getIndex(FlashboxItem currentItem) {
        if (currentItem.equals(header)) {
            return 0;
        } else if (currentItem.equals(footer)) {
            return getSize();
        } else {
            if (recentIndices.containsKey(currentItem)) {
                return recentIndices.get(currentItem);
            } else {
                //search from top of our drawer
                int index = 0;

                for (int i = 0; i < 3; ++i) {

                    FlashboxItem temp = topFlashboxItems[i];
                    if (temp != null) {
                        ++index; // top  is immediately after header
                        if (temp.equals(currentItem)) return index; // found
                        while (temp.hasNext()) {
                            temp = temp.getNext();
                            ++index;
                            if (temp.equals(currentItem)) return index; // found
                        }
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Position 0 is the header. Other positions are found by walking the lists in order while
     * skipping hidden items, and each hit is cached through searchHelper. Any index past the last
     * visible item yields the footer, or null when the footer is hidden. Example: with visible
     * items A, B and C, index 3 gives C and both 4 and 10 give the footer.
     */
    public FlashboxItem atIndex(int index) {
        FlashboxItem toReturn;
        if (index == 0) {
            toReturn = header;
        } else {
            if (recentFlashboxItems.containsKey(index)) {
                toReturn = recentFlashboxItems.get(index);
            } else {
                int current = 0; // start from header which is immediately before the top

                for (int i = 0; i < 3; ++i) {

                    FlashboxItem temp = topFlashboxItems[i];
                    if (temp != null) {
                        if (!temp.hiddenFlag) { // hidden items are skipped
                            ++current; // top next
                            toReturn = searchHelper(current, index, temp);
                            if (toReturn != null) return toReturn; // found
                        }
                        while (temp.hasNext()) {
                            temp = temp.getNext();
                            if (!temp.hiddenFlag) {
                                ++current;
                                toReturn = searchHelper(current, index, temp);
                                if (toReturn != null) return toReturn; // found
                            }
                        }
                    }
                }
                if (!footer.hiddenFlag) {
                    return footer;
                } else {
                    return null;
                }
            }
        }
        return toReturn;
    }
    
    /**
     * Records a hit in recentFlashboxItems, so a later atIndex call for the same position skips
     * the walk.
     */
    private FlashboxItem searchHelper(int current, int index, FlashboxItem temp) {
        if (current == index) {
            recentFlashboxItems.put(current, temp);
            return temp;
        } else {
            return null;
        }
    }
    
}
