/*
 * Animates the flashbox ListView when its rows shift after an item is deleted or changes type. A
 * pre-change call (onPreDelete or onPreChangeType) records each visible row's top pixel in
 * itemIdTopMap, keyed by item id. The matching animate call then adds a one-shot pre-draw listener
 * that runs after the list lays out its new rows. That listener offsets each row by its old top
 * minus its new top, animates the offset back to zero, and then clears the map. The pre-change
 * call must come before the flashbox data changes and the animate call after it, because both read
 * rows through the flashbox at the list's visible positions.
 */
package com.mitaren.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AnimationUtil {
	private String TAG = "AnimationUtil";
	/**
	 * Item id to the row's top in pixels before the change. It is filled by the pre-change calls
	 * and emptied at the end of each animation pass.
	 */
	private HashMap<Long, Integer> itemIdTopMap;
	private HashMap<Long, Integer> itemIdPosMap;
	private MitarenApplication appState;
	private ListView lv_flashbox;

	boolean itemPressed = false;
	boolean isSwiping = false;

	/**
	 * Length in milliseconds of every slide animation.
	 */
	private static final int MOVE_DURATION = 300;

	public AnimationUtil(Context context, ListView lv) {
		lv_flashbox = lv;
		itemIdTopMap = new HashMap<Long, Integer>();
		itemIdPosMap = new HashMap<Long, Integer>();
		appState = (MitarenApplication) context.getApplicationContext();
	}

	/**
	 * Takes in a FlashboxItem that is just about to be deleted from the
	 * flashbox and records the current top of every other visible item in a
	 * hashmap, for future reference to their pre-change locations on the
	 * ListView.
	 *
	 * @param item FlashboxItem that is about to be deleted.
	 */
	public void onPreDelete(FlashboxItem item) {
		// Every public method does nothing unless the app is in focus and the platform check
		// passes, so the pre-change and animate calls are skipped together.
		if (appState.inFocus && appState.isLaterThanJellyBean()) {
			int deletedItem = appState.getFlashbox().getIndex(item);
			int firstVisiblePosition = lv_flashbox.getFirstVisiblePosition();
			for (int i = 0; i < lv_flashbox.getChildCount(); ++i) {
				View child = lv_flashbox.getChildAt(i);
				// A child index counts from the first visible row, so adding firstVisiblePosition
				// gives the flashbox index. For example, child 2 with first visible 10 is item 12.
				int position = firstVisiblePosition + i;
				// The deleted row is skipped because it has no place after the change.
				if (position != deletedItem) {
					long itemId = appState.getFlashbox().atIndex(position).getId();
					itemIdTopMap.put(itemId, child.getTop());
				}
			}
		}
	}

	/**
	 * Unlike onPreDelete, records every visible row, along with its flashbox position.
	 */
	public void onPreChangeType() {
		if (appState.inFocus && appState.isLaterThanJellyBean()) {
			int firstVisiblePosition = lv_flashbox.getFirstVisiblePosition();
			Log.d(TAG, "ONPRECHANGETYPE");
			for (int i = 0; i < lv_flashbox.getChildCount(); ++i) {
				View child = lv_flashbox.getChildAt(i);
				int position = firstVisiblePosition + i;
				long itemId = appState.getFlashbox().atIndex(position).getId();
				Log.d(TAG, "get at position: " + position + " ID: " + itemId);
				itemIdTopMap.put(itemId, child.getTop());
				itemIdPosMap.put(itemId, position);
			}
		}
	}

	/**
	 * Must be called after the item has been removed from the flashbox, so the pre-draw pass sees
	 * the new layout.
	 */
	public void animateDelete() {
		if (appState.inFocus && appState.isLaterThanJellyBean()) {
			final ViewTreeObserver observer = lv_flashbox.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public boolean onPreDraw() {
					// Removed first so it runs for one frame only; otherwise every later draw
					// would animate again. A dead observer has handed its listeners to the view's
					// current one.
					(observer.isAlive() ? observer : lv_flashbox.getViewTreeObserver()).removeOnPreDrawListener(this);
					// Only the first row that animates gets an end action. The ListView is
					// therefore re-enabled once per pass, when that row's slide finishes.
					boolean firstAnimation = true;

					Flashbox flashbox = appState.getFlashbox();

					int firstVisiblePosition = lv_flashbox.getFirstVisiblePosition();
					Log.d(TAG, "firstVisiblePosition: " + firstVisiblePosition + " flashbox: " + flashbox.atIndex(0));
					for (int i = 0; i < lv_flashbox.getChildCount(); ++i) {
						final View child = lv_flashbox.getChildAt(i);
						int position = firstVisiblePosition + i;
						FlashboxItem item = flashbox.atIndex(position);
						// Stops at the first position the flashbox has no item for, such as a
						// trailing child after the list got shorter.
						if (item == null) {
							break;
						}

						long itemId = item.getId();
						Integer startTop = itemIdTopMap.get(itemId);
						int top = child.getTop();
						if (startTop != null) {
							if (startTop != top) {
								// The row starts where it was drawn before and slides to its new
								// place. For example, an old top of 200 and a new top of 100 give
								// a translation of 100, animated down to 0.
								int delta = startTop - top;
								child.setTranslationY(delta);
								child.animate().setDuration(MOVE_DURATION).translationY(0);
								if (firstAnimation) {
									child.animate().withEndAction(new Runnable() {
										@Override
										public void run() {
											lv_flashbox.setEnabled(true);
										}
									});
									firstAnimation = false;
								}
							}
						} else {
							// Views with no recorded position slide in from one row away
							int childHeight = child.getHeight() + lv_flashbox.getDividerHeight();
							// The first visible child comes in from one row above. Every other new
							// child comes from one row below. For example, height 80 plus divider
							// 2 gives an offset of -82 for child 0 and +82 for the others.
							if (i <= 0) {
								childHeight = -childHeight;
							}

							Integer targetOffset = (top + childHeight);

							// This always equals childHeight, since top is added and then
							// subtracted.
							int delta = targetOffset - top;
							child.setTranslationY(delta);
							child.animate().setDuration(MOVE_DURATION).translationY(0);
							if (firstAnimation) {
								child.animate().withEndAction(new Runnable() {
									@Override
									public void run() {
										lv_flashbox.setEnabled(true);
									}
								});
								firstAnimation = false;
							}
						}
					}
					// Cleared so that stale tops from this change cannot move rows in a later
					// pass.
					itemIdTopMap.clear();
					// Returning true lets the current frame draw with the new translations
					// applied.
					return true;
				}
			});
		}
	}

	/**
	 * Only rows with a recorded top are moved. Rows that had no recorded top appear without
	 * animation.
	 */
	public void animateChangeType(long id) {
		if (appState.inFocus && appState.isLaterThanJellyBean()) {
			final ViewTreeObserver observer = lv_flashbox.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public boolean onPreDraw() {
					// The pass runs only on a live observer. Otherwise the frame draws unchanged
					// and the map is not cleared.
					if (observer.isAlive()) {
						observer.removeOnPreDrawListener(this);
						boolean firstAnimation = true;

						Flashbox flashbox = appState.getFlashbox();

						int firstVisiblePosition = lv_flashbox.getFirstVisiblePosition();
						Log.d(TAG, "ANIMATECHANGETYPE");
						for (int i = 0; i < lv_flashbox.getChildCount(); ++i) {
							final View child = lv_flashbox.getChildAt(i);
							int position = firstVisiblePosition + i;
							long itemId = flashbox.atIndex(position).getId();
							Log.d(TAG, "get at position: " + position + " ID: " + itemId);
							Integer startTop = itemIdTopMap.get(itemId);
							int top = child.getTop();
							if (startTop != null) {
								if (startTop != top) {
									int delta = startTop - top;
									child.setTranslationY(delta);
									child.animate().setDuration(MOVE_DURATION).translationY(0);
									if (firstAnimation) {
										child.animate().withEndAction(new Runnable() {
											@Override
											public void run() {
												lv_flashbox.setEnabled(true);
											}
										});
										firstAnimation = false;
									}
								}
							}
						}
						itemIdTopMap.clear();
						return true;
					}
					return true;
				}
			});
		}
	}

}
