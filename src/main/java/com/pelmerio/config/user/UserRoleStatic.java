/*
 * Adds fixed, configured roles to a user. For each Role, the role name is added when a user
 * pattern matches the user's DN or, if none does, when a group pattern matches one of the user's
 * groups. Each role is checked independently, so a user can gain several roles.
 */
package com.pelmerio.config.user;

import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserRoleProvider;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.util.StringPattern;

/**
 * This implementation of the role provider provides a static 
 * list of roles.
 */
public class UserRoleStatic implements UserRoleProvider {

	public static class Role {
		private String 		name;
		private String[]	users;
		private String[]	groups;

		public String getName() {
        	return name;
        }

		public void setName(String name) {
        	// Role names are stored lowercased. A null name throws NullPointerException.
        	this.name = name.toLowerCase();
        }

		public String[] getUsers() {
        	return users;
        }

		public void setUsers(String[] users) {
        	this.users = users;
        }

		public String[] getGroups() {
        	return groups;
        }

		public void setGroups(String[] groups) {
        	this.groups = groups;
        }
		
	}
	private Role[] roles;
	
	public UserRoleStatic() {
	}

	public Role[] getRoles() {
    	return roles;
    }

	public void setRoles(Role[] roles) {
    	this.roles = roles;
    }

	@Override
    public void contribute(UserImpl user) throws UserException {
		if(roles!=null) {
			addRoles(user);
		}
	}
    
    private void addRoles(UserImpl user) throws UserException {
    	for(int i=0; i<roles.length; i++) {
    		Role r = roles[i];
    		
    		// Check if there is a user match
    		boolean found = false;
    		if(r.users!=null) {
		    	for(int j=0; j<r.users.length; j++) {
		            // StringPattern.match returning 0 counts as a match. The first matching user
		            // pattern adds the role, ends the user scan, and skips the group check for
		            // that role.
		            if(StringPattern.match(r.users[j],user.getDn())==0) {
		            	user._getRoles().add(r.getName());
		            	found = true;
		            	break;
		            }
		    	}
    		}
    		if(found) {
    			continue;
    		}
    		
    		// Check if there is a group match
    		if(r.groups!=null && user.getGroupCount()>0) {
    			for(String ug: user.getGroups()) {
			    	for(int j=0; j<r.groups.length; j++) {
			            if(StringPattern.match(r.groups[j],ug)==0) {
			            	user._getRoles().add(r.getName());
			            	found = true;
			            	break;
			            }
			    	}
			    	if(found) {
			    		break;
			    	}
    			}
    		}
    	}
    }

}
