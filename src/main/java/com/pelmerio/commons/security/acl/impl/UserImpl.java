package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.security.acl.UserException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A user found by a user service: its attributes, including "dn" and "cn", its roles and groups.
 */
public class UserImpl {

	private Map<String,Object> attributes = new HashMap<String,Object>();
	private Set<String> roles = new HashSet<String>();
	private Set<String> groups;

	public UserImpl() {
	}

	public UserImpl(String dn, String cn) {
		attributes.put("dn", dn);
		attributes.put("cn", cn);
	}

	public String getDn() {
		return (String)attributes.get("dn");
	}

	public Map<String,Object> _getAttributes() {
		return attributes;
	}

	public Set<String> _getRoles() {
		return roles;
	}

	public void addRole(String role) {
		roles.add(role);
	}

	public Set<String> getGroups() {
		return groups;
	}

	public void setGroups(Set<String> groups) {
		this.groups = groups;
	}

	public int getGroupCount() {
		return groups!=null ? groups.size() : 0;
	}

	/**
	 * Content attached to the user, such as a photo; none by default.
	 */
	public HttpBinaryData getContent(String type) throws UserException {
		return null;
	}
}
