/*
 * A ClickableSpan that paints its text in the given color and forwards taps to
 * HomeActivity.customClickableOnClick.
 */
package com.mitaren.android.utils;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.mitaren.android.activities.HomeActivity;

/**
 * The walkthrough link in the empty flashbox text. A tap shows the walkthrough again.
 */
public class CustomClickableSpan extends ClickableSpan {

	private Context context;
	private int color;

	public CustomClickableSpan(Context context, int color) {
		this.context = context;
		this.color = color;
	}

	/**
	 * The context passed in must be a HomeActivity, or the cast in onClick throws
	 * ClassCastException on a tap.
	 */
	@Override
	public void onClick(View widget) {
		((HomeActivity) context).customClickableOnClick();
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// The super call applies the default link styling, such as the underline, before the color
		// is overridden.
		super.updateDrawState(ds);
		ds.setColor(color);
	}
}
