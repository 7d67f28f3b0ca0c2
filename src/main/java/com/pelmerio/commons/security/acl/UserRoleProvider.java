package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.security.acl.impl.UserImpl;

/**
 * Adds roles to the users that a user service finds.
 */
public interface UserRoleProvider {

	public void contribute(UserImpl user) throws UserException;
}
