package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserRoleProvider;
import com.pelmerio.commons.security.acl.UserService;

/**
 * Base of the user services: finds a user, then lets each role provider contribute to it.
 */
public abstract class UserServiceImpl implements UserService {

	/**
	 * Notified of each user loaded from the directory.
	 */
	public interface EventHandler {
		public void onLoadedFromSource(UserService service, UserImpl user) throws UserException;
	}

	private EventHandler eventHandler;
	private UserRoleProvider[] roleProviders;

	/**
	 * Finds the user with that DN; when the directory lacks it, the unknown user, if any.
	 */
	@Override
	public UserImpl findUser(String dn) throws UserException {
		UserImpl user = _findUser(dn);
		if(user==null) {
			user = _createUnknownUser(dn);
		}
		return contributeRoles(user);
	}

	@Override
	public UserImpl findUserByLoginId(String id) throws UserException {
		return contributeRoles(_findUserByLoginId(id));
	}

	protected abstract UserImpl _findUser(String dn) throws UserException;

	protected abstract UserImpl _findUserByLoginId(String id) throws UserException;

	/**
	 * The user given for a DN that the directory lacks; none here.
	 */
	protected UserImpl _createUnknownUser(String dn) throws UserException {
		return null;
	}

	private UserImpl contributeRoles(UserImpl user) throws UserException {
		if(user!=null && roleProviders!=null) {
			for(UserRoleProvider p: roleProviders) {
				p.contribute(user);
			}
		}
		return user;
	}

	/**
	 * The value of the first RDN: "cn=John Doe,o=Org" gives "John Doe". A name without '=' is
	 * returned as is.
	 */
	public String calculateCNfromDN(String dn) {
		int end = dn.indexOf(',');
		String rdn = end>=0 ? dn.substring(0, end) : dn;
		int start = rdn.indexOf('=');
		return start>=0 ? rdn.substring(start+1) : dn;
	}

	/**
	 * Converts a logical query to the directory's own; unchanged here.
	 */
	public String toNativeQuery(String query) throws UserException {
		return query;
	}

	public EventHandler getEventHandler() {
		return eventHandler;
	}

	public void setEventHandler(EventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	public UserRoleProvider[] getRoleProviders() {
		return roleProviders;
	}

	public void setRoleProviders(UserRoleProvider[] roleProviders) {
		this.roleProviders = roleProviders;
	}
}
