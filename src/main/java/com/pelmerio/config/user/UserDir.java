/*
 * Base for user-directory services that map logical attribute names onto directory-native ones. A
 * BaseSchema holds BaseAttr mappings keyed by logical name, and setSchema links the schema back to
 * its directory. beanInitialize must run after the mappings are in place, because it builds the
 * reverse map and the full attribute list. toNativeQuery rewrites queries through the schema's
 * mapAttribute, while normalizeGroup(s) and _createUnknownUser apply the group-DN and unknown-user
 * flags.
 */
package com.pelmerio.config.user;

import com.pelmerio.commons.platform.beans.ManagedBean;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.impl.QueryParser;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.security.acl.impl.UserServiceImpl;
import com.pelmerio.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base user directory configuration class.
 */
public abstract class UserDir extends UserServiceImpl implements ManagedBean {
	
	public static final int TYPE_STRING         = 0;
	public static final int TYPE_NUMBER         = 1;
	public static final int TYPE_BOOLEAN        = 2;
	public static final int TYPE_BASE64			= 0x1000;

	public static abstract class BaseAttr {
		private String		nativeMapping;
		private String		mapping;
		private int			type;
		private boolean		multiple;
		
		public BaseAttr() {
		}

		/**
		 * Keeps the mapping as given for native use and a lowercased copy for comparison. For
		 * example, "mailAddr" stores nativeMapping "mailAddr" and mapping "mailaddr".
		 */
		public BaseAttr(String mapping, int type, boolean multiple) {
	        this.nativeMapping = mapping;
	        this.mapping       = toLowerCase(mapping);
	        this.type = type;
	        this.multiple      = multiple;
        }
		
		/**
		 * Hashing and equality use only the lowercased mapping, so an attribute that never
		 * received a mapping throws NullPointerException here.
		 */
		@Override
		public int hashCode() {
			return mapping.hashCode();
		}
		
		@Override
		public boolean equals(Object other) {
			// A String argument is equal only if it matches the lowercased mapping exactly:
			// "mailaddr" matches, but "mailAddr" does not.
			if(other instanceof String) {
				return other.equals(mapping);
			}
			if(this==other) {
				return true;
			}
			if(other instanceof BaseAttr) {
				return StringUtil.equals(((BaseAttr)other).mapping,mapping);
			}
			return false;
		}

		public String getNativeMapping() {
        	return nativeMapping;
        }

		public String getMapping() {
        	return mapping;
        }

		public void setMapping(String mapping) {
        	this.nativeMapping = mapping;
        	this.mapping       = toLowerCase(mapping);
        }

		public int getType() {
        	return type;
        }

		public void setType(int type) {
        	this.type = type;
        }
		
        public boolean isMultiple() {
        	return multiple;
        }
        public void setMultiple(boolean multiple) {
        	this.multiple = multiple;
        }
	}
	public static abstract class BaseSchema implements QueryParser.FieldMapper {
		private UserDir			dir;
		/**
		 * Keyed by logical name. reverseMap goes from lowercased native name back to logical name
		 * and is rebuilt by beanInitialize.
		 */
		private Map<String,BaseAttr>	mappings = new HashMap<String,BaseAttr>();
		private Map<String,String>		reverseMap = new HashMap<String,String>();
		/**
		 * Stays null until beanInitialize fills it with every native name plus any extra
		 * attributes.
		 */
		private String[]		allDirectoryAttributes;
		
		/**
		 * Called when the {@link #allDirectoryAttributes} property has been 
		 * initialized.
		 */
		protected void postInit() {
			// Do nothing by default
		}

		public UserDir getDir() {
        	return dir;
        }

		public Map<String,BaseAttr> getMappings() {
        	return mappings;
        }

		public void setMappings(Map<String,BaseAttr> mapping) {
        	this.mappings = mapping;
        }
		
		public String[] getAllDirectoryAttributes() {
			return allDirectoryAttributes;
		}
		
		@Override
		public String mapAttribute(String name) {
			if(mappings!=null) {
				BaseAttr attr = mappings.get(name);
				if(attr!=null) {
					return attr.mapping;
				}
			}
			return name;
		}
		
		public BaseAttr getAttribute(String name) {
			return mappings!=null ? mappings.get(name) : null;
		}
		
		/**
		 * Keys are lowercased native names, so callers must pass the name in lowercase. Before
		 * beanInitialize this returns null for every name.
		 */
		public String nativeToLogical(String name) {
			return reverseMap!=null ? reverseMap.get(name) : null; 
		}
		/**
		 * Hook for subclasses to append native attribute names before beanInitialize freezes the
		 * list into an array.
		 */
		public void addExtraAttributes(Collection<String> attrs) {
		}

		/**
		 * Default hook that returns the value untranslated.
		 */
		public Object translateValue(String attrName, BaseAttr attr, Object value) {
			return value;
		}
	}

	private BaseSchema		schema;
	private boolean			loadGroups;               // load and cache the groups
	private boolean			recursiveGroups;          // recursive group memberships
	private boolean			useGroupDn;               // use DN in group names
	private boolean			loadRoles;                // load and cache the roles
	private boolean			allowUnknownUsers;        // allows access to users that were not found in the directory

	public UserDir() {
	}
	
	/**
	 * Each call replaces reverseMap, so calling it again after editing mappings rebuilds the
	 * lookup. For example, logical "email" mapped to "Mail" adds "Mail" to the list and puts
	 * "mail" -> "email" into reverseMap. postInit runs last, so it sees the finished array.
	 */
	@Override
	public void beanInitialize() {
		BaseSchema schema = this.getSchema();
		if(schema!=null) {
			ArrayList<String> list = new ArrayList<String>();
			schema.reverseMap = new HashMap<String,String>();
			Map<String,BaseAttr> map = schema.getMappings();
			if(!map.isEmpty()) {
				for(Map.Entry<String, BaseAttr> e: map.entrySet()) {
					list.add(e.getValue().getNativeMapping());
					schema.reverseMap.put(e.getValue().getMapping(), e.getKey());
				}
			}
			schema.addExtraAttributes(list);
			schema.allDirectoryAttributes = list.toArray(new String[list.size()]);
			
			schema.postInit();
		}
	}
	
	@Override
	public void beanDispose() {
	}
	
	public BaseSchema getSchema() {
    	return schema;
    }

	/**
	 * Clears the old schema's back-pointer before linking the new one, so only the current schema
	 * points at this directory.
	 */
	public void setSchema(BaseSchema schema) {
		if(this.schema!=null) {
			this.schema.dir  = null;
		}
		this.schema  = schema;
		if(this.schema!=null) {
			this.schema.dir  = this;
		}
		
    }

    public boolean isLoadGroups() {
    	return loadGroups;
    }

    public void setLoadGroups(boolean loadGroups) {
    	this.loadGroups = loadGroups;
    }

    public boolean isRecursiveGroups() {
    	return recursiveGroups;
    }

    public void setRecursiveGroups(boolean recursiveGroups) {
    	this.recursiveGroups = recursiveGroups;
    }

    public boolean isUseGroupDn() {
    	return useGroupDn;
    }

    public void setUseGroupDn(boolean useGroupDn) {
    	this.useGroupDn = useGroupDn;
    }

    public boolean isLoadRoles() {
    	return loadRoles;
    }

    public void setLoadRoles(boolean loadRoles) {
    	this.loadRoles = loadRoles;
    }

    public boolean isAllowUnknownUsers() {
        return allowUnknownUsers;
    }
    
    public void setAllowUnknownUsers(boolean allowUnknownUsers) {
        this.allowUnknownUsers = allowUnknownUsers;
    }
    
	// ===================================================================
	// Utility methods
	// ===================================================================

    protected static String toLowerCase(String val) {
    	if(val!=null) {
    		return val.toLowerCase();
    	}
    	return null;
    }
    
    /**
     * Creates a user object with the minimum information for an unknown user.
     * @param dn The DN of the unknown user
     */
    protected UserImpl _createUnknownUser(String dn) throws UserException {
        if(isAllowUnknownUsers()) {
	        // Calculate the CN from the DN
	        String cn = calculateCNfromDN(dn);
	        return new UserImpl(dn,cn);
        } else {
            return null;
        }
    }

    /**
     * Without useGroupDn, keeps the value of the first RDN: "cn=Admins,ou=Groups" becomes
     * "Admins". A value with no ',' or '=' is returned unchanged, and a null group throws
     * NullPointerException.
     */
    public String normalizeGroup(String group) throws UserException {
    	if(!isUseGroupDn()) {
    		// Keep the value of the first RDN
			int end = group.indexOf(',');
			if(end>=0) {
				group = group.substring(0, end);
			}
			int start = group.indexOf('=');
			if(start>=0) {
				group = group.substring(start+1);
			}
    		return group;
    	}
    	return group;
    }
    
    /**
     * Builds a new set, so distinct DNs that share a first-RDN value collapse into one entry. Null
     * or empty sets, and every set when useGroupDn is on, are returned as the same object.
     */
    public Set<String> normalizeGroups(Set<String> groups) throws UserException {
    	if(!isUseGroupDn()) {
    		if(groups!=null && !groups.isEmpty()) {
    			Set<String> newSet = new HashSet<String>(); 
    			for(String g: groups) {
    				newSet.add( normalizeGroup(g) );
    			}
    			return newSet;
    		}
    	}
    	return groups;
    }
    

	/**
	 * Converts the logical filter to a directory-specific filter, using the
	 * schema attribute mappings for each field.
	 */
	@Override
	public String toNativeQuery(String query) throws UserException {
		// Without a schema, the query is returned untouched.
		BaseSchema schema = this.getSchema();
		if(schema!=null) {
			return QueryParser.normalizeQuery(query,schema);
		}
		return query;
	}
}
