/*
 * Stand-in for the analytics SDK's StandardExceptionParser: describes an exception in one line.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

	/**
	 * Ignores its arguments, whereas the SDK uses the packages to pick the stack frame it reports.
	 */
	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	public String getDescription(String threadName, Throwable t) {
		return t.getClass().getSimpleName() + " (@" + threadName + ")";
	}
}
