/*
 * An ArrayAdapter of account strings whose rows are the adapter's normal TextView rows, with a
 * caller-chosen typeface applied to each.
 */
package com.mitaren.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Suggests past accounts in the sign-in email field, drawn in the given font.
 */
public class DropdownAdapterForEmailTextInSingIn extends ArrayAdapter<String> {

	private Typeface font;

	public DropdownAdapterForEmailTextInSingIn(Context context, int layout, List<String> accounts, Typeface font) {
		super(context, layout, accounts);
		this.font = font;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast needs the layout passed to the constructor to be a TextView at its root; the
		// typeface is set on every call because recycled views pass through here again.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setTypeface(font);
		return view;
	}
}
