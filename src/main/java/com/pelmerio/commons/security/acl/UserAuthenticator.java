package com.pelmerio.commons.security.acl;

/**
 * Checks a user's password.
 */
public interface UserAuthenticator {

	/**
	 * Returns the DN of the user when the password is right, else throws a LOGIN_FAILED UserException.
	 */
	public String authenticate(String user, String password) throws UserException;
}
