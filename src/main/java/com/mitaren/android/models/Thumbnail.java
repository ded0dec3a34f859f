/*
 * Pairs a decoded bitmap with its source file path, both read through getters.
 */
package com.mitaren.android.models;

import android.graphics.Bitmap;

/**
 * A decoded thumbnail, cached with the file path it was decoded from.
 */
public class Thumbnail {

	private String path;
	private Bitmap bitmap;

	public Thumbnail(int id, String path, Bitmap bitmap) {
		this.path = path;
		this.bitmap = bitmap;
	}

	public String getPath() {
		return path;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
