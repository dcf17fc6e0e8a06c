/*
 * Serializable user record holding an id, a name and an email, all set only in the constructor,
 * and ordered by username.
 */
package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

public class UserDetails implements Serializable, Comparable {
	private int _id;
	private String _username;
	private String _email;
	
	public UserDetails(int id, String username, String email) {
		_id = id;
		_username = username;
		_email = email;
	}
	
	/**
	 * @return the email
	 */
	public String getEmail() {
		return _email;
	}
	
	/**
	 * @return the id
	 */
	public int getID() {
		return _id;
	}
	
	/**
	 * @return the username
	 */
	public String getUsername() {
		return _username;
	}


	/**
	 * Orders users by username
	 */
	@Override
	public int compareTo(Object o) {
		// The cast is unchecked, so a non-UserDetails argument throws ClassCastException, and a
		// null username on this side throws NullPointerException.
		return _username.compareTo( ((UserDetails)o)._username );
	}
}
