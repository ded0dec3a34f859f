/*
 * Holds the fields of a parsed server reply; getJsonError builds a failed result with a fixed
 * message.
 */
package com.mitaren.android.models;

/**
 * A JSON answer of the server: whether the call succeeded, a message and, after sign in, the user.
 */
public class AjaxResult<T> {

	public boolean success;
	public String message;
	public AjaxUser user;

	/**
	 * Stands for an answer that could not be read as JSON.
	 */
	public static AjaxResult<Void> getJsonError() {
		AjaxResult<Void> result = new AjaxResult<Void>();
		result.success = false;
		result.message = "JSON error";
		return result;
	}
}
