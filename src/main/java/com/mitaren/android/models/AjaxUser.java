/*
 * Mutable bean for the server's user record; UserUtil stores one in the session and the app state
 * after sign-in.
 */
package com.mitaren.android.models;

/**
 * The signed-in user as the server describes it.
 */
public class AjaxUser {

	/**
	 * Boxed, so an instance built with the no-argument constructor reports a null id until one is
	 * set.
	 */
	private Integer id;
	private String username;
	private String email;

	public AjaxUser() {}

	public AjaxUser(int id, String username, String email) {
		this.id = id;
		this.username = username;
		this.email = email;
	}

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
