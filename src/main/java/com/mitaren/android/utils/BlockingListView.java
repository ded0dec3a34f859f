/*
 * A ListView whose layoutChildren pass is skipped while the flag from setBlockLayoutChildren is
 * true. The caller must clear the flag before layouts run again.
 */
package com.mitaren.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose children keep their layout while blocked, so rows loaded into it do not move
 * the list until the saved position is restored.
 */
public class BlockingListView extends ListView {

	private boolean blockLayoutChildren = false;

	public BlockingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBlockLayoutChildren(boolean block) {
		blockLayoutChildren = block;
	}

	@Override
	protected void layoutChildren() {
		// Skipping the super call leaves the existing child views where they are.
		if (!blockLayoutChildren) {
			super.layoutChildren();
		}
	}
}
