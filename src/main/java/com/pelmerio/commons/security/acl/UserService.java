package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.security.acl.impl.UserImpl;

/**
 * Finds users in a directory.
 */
public interface UserService {

	/**
	 * Logical attribute names returned by a search when none are asked for.
	 */
	public static final String[] DEFAULT_SEARCH_ATTRIBUTES = {"dn","cn","email"};

	public UserImpl findUser(String dn) throws UserException;

	public UserImpl findUserByLoginId(String id) throws UserException;
}
