/*
 * Implements a user directory backed by an LDAP server through JNDI. The configuration setters are
 * read once in beanInitialize, which builds the shared environment table. Every lookup then opens
 * a fresh context from that table and closes it in a finally block. Lookups by login id, by DN, by
 * free query and by type-ahead all run through the LDAPSearch template, whose subclasses add the
 * schema's user or group class filter and base contexts. Each hit becomes an LdapUser or a map
 * through _loadAttributes and the schema mappings. Group membership comes either from an attribute
 * on the user entry or from a recursive search of group member attributes, and login checks bind
 * as the found user's DN.
 */
package com.pelmerio.config.user;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.security.acl.UserAuthenticator;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.util.Mutable;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Base64Util;
import com.pelmerio.commons.util.io.content.ByteArrayContent;
import com.pelmerio.commons.util.io.content.TextContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

public class UserDirLdap extends UserDir {

    public static final String ATTR_UID = "uid";
    /**
     * Default JNDI context factory; beanInitialize falls back to it whenever driverFactory is
     * empty.
     */
    public static final String LDAP_FACTORY            = "com.sun.jndi.ldap.LdapCtxFactory";
    public static final String IBM_LDAP_FACTORY        = "com.ibm.jndi.LDAPCtxFactory";

    /**
     * Default class filters; the search subclasses AND these with each query, and an empty filter
     * leaves the query unchanged.
     */
    public static final String DEFAULT_FILTER_USER     = "(objectClass=person)";
    public static final String DEFAULT_FILTER_GROUP    = "(objectClass=group)";

    public static final String DEFAULT_ATTR_PHOTO = "photo";
    /**
     * Default attribute on group entries that lists member DNs; _findGroups matches it against
     * user or group DNs.
     */
    public static final String DEFAULT_GROUP_ATTR_MEMBER = "member";

    public static final String PROTOCOL_LDAP = "ldap://";
    public static final String PROTOCOL_LDAPSSL = "ldaps://";

    public static final int PORT_LDAP            = 389;
    public static final int PORT_LDAPSSL         = 636;
    
    /**
     * Schema settings for a plain LDAP server: where to search for users and groups, which object
     * classes qualify, which attributes identify a login, and how group and role membership is
     * read. The subclasses below only change these defaults in their constructors and may turn off
     * DN fixing.
     */
    public static class LdapSchema extends BaseSchema {
        /**
         * Base DNs searched for users; when null or empty, user searches have no base to run
         * against and isValidDn accepts any DN.
         */
        private String[] userContexts; 
        private String   userFilter     = DEFAULT_FILTER_USER;
        private String[] groupContexts;
        private String   groupFilter    = DEFAULT_FILTER_GROUP;
        /**
         * Cap used by LDAPSearch.search whenever a caller passes a limit of zero or less.
         */
        private int      maxResults     = 100;
        private String photoAttribute   = DEFAULT_ATTR_PHOTO;
        /**
         * Comma-separated native attribute names matched against a login id; postInit derives it
         * when it is not set.
         */
        private String loginAttrs;
        private String typeAheadAttrs;
        private String groupMemberAttribute = DEFAULT_GROUP_ATTR_MEMBER;
        /**
         * Attribute on the user entry that lists group DNs; when it is empty, groups are found by
         * searching group member attributes instead.
         */
        private String groupAttribute;
        private String roleAttribute;
        
        public LdapSchema() {
            // Logical-to-native mappings, all single-valued strings; email maps to the native
            // mail attribute.
            getMappings().put("dn", new Attr("dn", TYPE_STRING, false));
            getMappings().put("cn", new Attr("cn", TYPE_STRING, false));
            getMappings().put("email", new Attr("mail", TYPE_STRING, false));
        }
        /**
         * Fills loginAttrs from the native names of the cn, email and uid mappings when it was not
         * configured, skipping any that are not mapped. The default mappings give "cn,mail", and
         * the ActiveDirectorySchema mappings give "cn,userPrincipalName,sAMAccountName".
         * typeAheadAttrs then defaults to the same list.
         */
        @Override
        protected void postInit() {
            super.postInit();
            if(loginAttrs==null) {
                List<String> s = new ArrayList<>();
                if(getAttribute("cn")!=null) {
                    s.add(getAttribute("cn").getMapping());
                }
                if(getAttribute("email")!=null) {
                    s.add(getAttribute("email").getMapping());
                }
                if(getAttribute(ATTR_UID)!=null) {
                    s.add(getAttribute(ATTR_UID).getMapping());
                }
                loginAttrs = StringArray.join(s.toArray(new String[s.size()]),',');
            }
            if(typeAheadAttrs==null) {
                typeAheadAttrs = loginAttrs;
            }
        }
        @Override
        public UserDirLdap getDir() {
            // Narrowing cast; it assumes the schema was attached to a UserDirLdap.
            return (UserDirLdap)super.getDir();
        }
        
        public int getMaxResults() {
            return maxResults;
        }
        public void setMaxResults(int maxResults) {
            this.maxResults = maxResults;
        }
        public String[] getUserContexts() {
            return userContexts;
        }
        public void setUserContexts(String[] userContexts) {
            this.userContexts = userContexts;
        }
        public String[] getGroupContexts() {
            return groupContexts;
        }
        public void setGroupContexts(String[] groupContexts) {
            this.groupContexts = groupContexts;
        }
        public String getUserFilter() {
            return userFilter;
        }
        public void setUserFilter(String userFilter) {
            this.userFilter = userFilter;
        }
        public String getGroupFilter() {
            return groupFilter;
        }
        public void setGroupFilter(String groupFilter) {
            this.groupFilter = groupFilter;
        }
        public String getPhotoAttribute() {
            return photoAttribute;
        }
        public void setPhotoAttribute(String photoAttribute) {
            this.photoAttribute = photoAttribute;
        }
        public String getLoginAttrs() {
            return loginAttrs;
        }
        public void setLoginAttrs(String loginAttrs) {
            this.loginAttrs = loginAttrs;
        }
        public String getTypeAheadAttrs() {
            return typeAheadAttrs;
        }
        public void setTypeAheadAttrs(String typeAheadAttrs) {
            this.typeAheadAttrs = typeAheadAttrs;
        }
        public String getGroupMemberAttribute() {
            return groupMemberAttribute;
        }
        public void setGroupMemberAttribute(String groupMemberAttribute) {
            this.groupMemberAttribute = groupMemberAttribute;
        }
        public String getGroupAttribute() {
            return groupAttribute;
        }
        public void setGroupAttribute(String groupAttribute) {
            this.groupAttribute = groupAttribute;
        }
        public String getRoleAttribute() {
            return roleAttribute;
        }
        public void setRoleAttribute(String roleAttribute) {
            this.roleAttribute = roleAttribute;
        }
        /**
         * Adds the group and role attribute names to the collection being built, each only when
         * the directory loads groups or roles and the name is set. _loadGroups and _loadRoles read
         * these attributes from the returned entry.
         */
        @Override
        public void addExtraAttributes(Collection<String> attrs) {
            if(getDir().isLoadGroups() && StringUtil.isNotEmpty(getGroupAttribute())) {
                attrs.add(getGroupAttribute());
            }
            if(getDir().isLoadRoles() && StringUtil.isNotEmpty(getRoleAttribute())) {
                attrs.add(getRoleAttribute());
            }
        }
        /**
         * Tells fixDn whether to escape '/' and drop unescaped quotes in DNs. The base schema
         * returns true, and each subclass in this file returns false.
         */
        public boolean shouldFixDn() {
            return true;
        }
    }
    
    /**
     * User object produced by this directory. As an inner class it reaches the owning directory's
     * schema and contexts, so it can fetch content lazily by the user's DN.
     */
    protected class LdapUser extends UserImpl {
        public LdapUser() {
        }
    
        /**
         * Dispatches on the content type name: "photo" and "payload" are served from the
         * directory, and any other type yields null.
         */
        public HttpBinaryData getContent(String type) throws UserException {
            if(StringUtil.equals(type, "photo")) {
                return getContentPhoto();
            }
            else if(StringUtil.equals(type, "payload")) {
                return getContentPayload();
            }
            return null;
        }

        //  Reads the photo attribute of the user from the directory
        protected HttpBinaryData getContentPhoto() throws UserException {
            // The attribute name comes from the schema; an empty name disables photos without any
            // call to the directory.
            String attr = UserDirLdap.this.getSchema().getPhotoAttribute();
            if(StringUtil.isEmpty(attr)) {
                return null;
            }
            // Every lease is paired with releaseDirContext in finally, so the context is closed on
            // success and on failure.
            DirContext ctx = leaseDirContext();
            try {
                // The stored DN goes through fixDn before it is used as a JNDI name, the same way
                // as in _findUser.
                String escapedDn = fixDn(getDn());
                Attributes attrs = ctx.getAttributes(escapedDn, new String[]{attr});
                if(attrs==null) {
                    return null;
                }
                Object val = attrs.get(attr)!=null ? attrs.get(attr).get() : null;
                if(!(val instanceof byte[])) {
                    return null;
                }
                return new HttpBinaryData(new ByteArrayContent((byte[])val));
            } catch (Exception ex) {
                throw new UserException(ex, "JNDI error while retrieving photo, for user {0}", getDn());
            } finally {
                releaseDirContext(ctx);
            }
        }

        /**
         * Serializes every attribute of the user's entry into a JSON object keyed by the native
         * attribute id. An attribute with two or more values becomes an array, and one with a
         * single value becomes a scalar. Byte arrays become Base64 text and null values are left
         * out. For example, mail with one value and objectClass with three give
         * {"mail":"...","objectClass":[...,...,...]}.
         */
        protected HttpBinaryData getContentPayload() throws UserException {
			DirContext ctx = leaseDirContext();
			try {
				String escapedDn = fixDn(getDn());
				// Without an attribute list, every attribute of the entry is requested.
				Attributes attrs = ctx.getAttributes(escapedDn);
				JsonObject o = new JsonObject();
				for(NamingEnumeration<? extends Attribute> e=attrs.getAll(); e.hasMore(); ) {
					Attribute a = e.next();
					int sz = a.size();
					if(sz > 1) {
						JsonArray arr = new JsonArray();
						for(int i = 0; i < sz; i++) {
							Object val = attrToString(a.get(i));
							if(val!=null) {
								arr.add(val);
							}
						}
						o.put(a.getID(), arr);
					}
					else {
						Object val = attrToString(a.get(0));
						if(val!=null) {
							o.put(a.getID(), val);
						}
					}
				}
				return new HttpBinaryData(new TextContent(o.toJson()));
			} catch (Exception ex) {
				throw new UserException(ex, "JNDI error while retrieving payload, for user {0}", getDn());
			} finally {
				releaseDirContext(ctx);
			}
		}

		/**
		 * Turns one attribute value into JSON-ready text: byte arrays as Base64, anything else
		 * through toString. Null stays null so callers can drop it.
		 */
		private String attrToString(Object value) {
		    if ( value != null ) {
		        if ( value instanceof byte[] ) {
		            return Base64Util.encodeBase64((byte[]) value);
		        }
		        else {
		            return value.toString();
		        }
            }
		    return null;
		}
    }

    /**
     * Mapping entry from a logical name to a native attribute, with a type code and a multi-value
     * flag; the schemas in this file use it as is.
     */
    public static class Attr extends BaseAttr {
        public Attr() {
        }
        public Attr(String mapping, int type, boolean multiple) {
            super(mapping, type, multiple);
        }
    }
    
    /**
     * Users must be both person and user objects, and group membership is read from memberOf on
     * the user entry. email maps to userPrincipalName and uid to sAMAccountName, and objectSid is
     * mapped so that translateValue can turn it into its text form.
     */
    public static class ActiveDirectorySchema extends LdapSchema {
        public ActiveDirectorySchema() {
            setUserFilter("(objectClass=person)(objectClass=user)");
            setGroupAttribute("memberOf");
            getMappings().put("email", new Attr("userPrincipalName", TYPE_STRING, false));
            getMappings().put(ATTR_UID, new Attr("sAMAccountName", TYPE_STRING, false));
            getMappings().put("displayName", new Attr("displayname", TYPE_STRING, false));
            getMappings().put("objectsid", new Attr("objectSid", TYPE_STRING, false));
        }
        @Override
        public boolean shouldFixDn() {
            return false;
        }
        /**
         * Appends objectsid at read time, after postInit has built the list, so a login id is also
         * matched against the SID attribute.
         */
        @Override
        public String getLoginAttrs() {
            return super.getLoginAttrs() + ",objectsid";
        }

        /**
         * The attribute name is compared case-insensitively. Binary objectsid values are converted
         * to text, while non-binary values of that attribute pass through untouched; every other
         * attribute goes to the base translation.
         */
        @Override
        public Object translateValue(String attrName, BaseAttr attr, Object value) {
            if("objectsid".equals(StringUtil.toString(attrName).toLowerCase())) {
                if(value instanceof byte[]) {
                    return objectSidToString((byte[])value);
                }
                return value;
            }
            return super.translateValue(attrName, attr, value);
        }
        
        /**
         * Converts a binary objectSid value to its "S-..." string form.
         */
        public static String objectSidToString(byte[] sid) {
            // Byte 0 is the revision and byte 1 is the sub-authority count. Bytes 2 to 7 hold the
            // authority in big-endian order, followed by one 4-byte little-endian value per
            // sub-authority from offset 8. The array must hold at least 8 + 4 * count bytes.
            // Example: 01 01 00 00 00 00 00 05 20 00 00 00 gives revision 1, authority 5 and
            // sub-authority 0x20 = 32, so "S-1-5-32".
            StringBuilder result = new StringBuilder("S-");

            // get version
            result.append(sid[0]).append('-');

            // next 6 bytes (big endian!) are authority
            StringBuilder tmpBuff = new StringBuilder();
            for (int t = 2; t <= 7; t++) {
                tmpBuff.append(String.format("%02X", sid[t] & 0xFF));
            }
            // and convert to dec
            result.append(Long.parseLong(tmpBuff.toString(), 16));

            // ok, the rest are 32bit values in little endian (!) -> first is sub authority count
            int count = sid[1];
            // for each sub auth...
            for (int i = 0; i < count; i++) {
                // build concat hex string in BIG ENDIAN
                int currSubAuthOffset = i * 4;
                // Reuses the buffer. Writing bytes 11 down to 8 of each group turns the
                // little-endian value into a big-endian hex string, and parsing it as a long keeps
                // values above 2^31 positive.
                tmpBuff.setLength(0);
                tmpBuff.append(String.format("%02X%02X%02X%02X",
                                (sid[11 + currSubAuthOffset] & 0xFF),
                                (sid[10 + currSubAuthOffset] & 0xFF),
                                (sid[9 + currSubAuthOffset] & 0xFF),
                                (sid[8 + currSubAuthOffset] & 0xFF)));

                // convert to dec and append
                result.append('-').append(Long.parseLong(tmpBuff.toString(), 16));
            }
            return result.toString();
        }       
    }
    
    /**
     * Users must be person and organizationalperson. Groups are groupOfUniqueNames entries whose
     * uniqueMember attribute _findGroups matches. uid is mapped to itself so it joins the derived
     * login attributes.
     */
    public static class OracleDirectoryServerSchema extends LdapSchema {
        public OracleDirectoryServerSchema() {
            setUserFilter("(objectClass=person)(objectClass=organizationalperson)");
            setGroupFilter("(objectClass=groupOfUniqueNames)");
            setGroupMemberAttribute("uniqueMember");
            getMappings().put(ATTR_UID, new Attr(ATTR_UID, TYPE_STRING, false));
            getMappings().put("displayName", new Attr("displayname", TYPE_STRING, false));
        }
        @Override
        public boolean shouldFixDn() {
            return false;
        }
    }

    /**
     * Uses the same user filter and mappings as the Oracle schema, but groups are groupOfNames
     * entries that list members in the default member attribute.
     */
    public static class TivoliDirectoryServerSchema extends LdapSchema {
        public TivoliDirectoryServerSchema() {
            setUserFilter("(objectClass=person)(objectClass=organizationalperson)");
            setGroupFilter("(objectClass=groupOfNames)");
            getMappings().put(ATTR_UID, new Attr(ATTR_UID, TYPE_STRING, false));
            getMappings().put("displayName", new Attr("displayname", TYPE_STRING, false));
        }
        @Override
        public boolean shouldFixDn() {
            return false;
        }
    }

    /**
     * Users and groups must also carry the dominoPerson and dominoGroup classes. uid and
     * displayName mappings are added, and DNs are passed through unchanged.
     */
    public static class DominoSchema extends LdapSchema {
        public DominoSchema() {
            setUserFilter("(objectClass=person)(objectClass=dominoPerson)");
            setGroupFilter("(objectClass=groupOfNames)(objectClass=dominoGroup)");
            getMappings().put(ATTR_UID, new Attr(ATTR_UID, TYPE_STRING, false));
            getMappings().put("displayName", new Attr("displayname", TYPE_STRING, false));
        }
        @Override
        public boolean shouldFixDn() {
            return false;
        }
    }
    

    /**
     * Checks a password by looking the user up with the service settings and then binding to the
     * server as that user's DN. Every failure gives the same LOGIN_FAILED message.
     */
    protected class LdapAuthenticator implements UserAuthenticator {

        public String authenticate(String userName, String password) throws UserException {
            // The login id may be a DN or any value of the login attributes; the found entry's DN
            // is what gets bound.
            UserImpl u = findUserByLoginId(userName);
            if(u==null) {
                throw new UserException(null,UserException.Type.LOGIN_FAILED,"Invalid user or password, user {0}",userName);
            }
            
            // Authenticate with a simple login.
            // An empty password would be an unauthenticated bind, which many servers accept.
            if(StringUtil.isEmpty(password)) {
                throw new UserException(null,UserException.Type.LOGIN_FAILED,"Invalid user or password, user {0}",userName);
            }

            // A fresh table built without the global flag, so the service account credentials and
            // the pooling flag are left out; referral following and the extra properties still
            // apply.
            Hashtable<String,String> env = new Hashtable<>();
            initEnvTable(env,false);
            
            // These are put after initEnvTable, so the user's identity replaces any security keys
            // that came from the extra properties.
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, u.getDn());
            env.put(Context.SECURITY_CREDENTIALS, password);
            
            try {
                // Opening the context performs the bind. A NamingException means the credentials
                // were refused or the server could not be reached, and both are reported as the
                // same login failure. The context is needed only for the bind, so it is closed at
                // once.
                DirContext ctx = new InitialLdapContext(env, null);
                ctx.close();
            } catch(NamingException e) {
                throw new UserException(null,UserException.Type.LOGIN_FAILED,"Invalid user or password, user {0}",userName);
            }           
            // On success the caller receives the DN, not the login id that was typed.
            return u.getDn();
        }
    }

    /**
     * Service-account bind settings; they are copied into the shared environment table only.
     */
    private String securityAuthentication;
    private String securityPrincipal;
    private String securityCredentials;
    /**
     * Adds Context.REFERRAL=follow to both the shared and the login environment.
     */
    private boolean followReferral;
    /**
     * Sets the JNDI LDAP provider's connection pool property on the shared environment only.
     */
    private boolean poolEnabled;
    //JNDI LDAP provider connection properties
    private Map<String, String> properties;

    /**
     * Required; checkParameters rejects an empty value.
     */
    private String url;
    private String driverFactory;
    /**
     * Built once in beanInitialize and reused by every leaseDirContext call, so setter changes
     * made after initialization do not reach it.
     */
    private Hashtable<String, String> envTable;
    /**
     * Search time limit in milliseconds, passed to SearchControls; zero or less means no limit is
     * set.
     */
    private int timeLimit;
    
    /**
     * Order matters here. The factory default and the schema must be in place before
     * checkParameters. envTable is filled before super.beanInitialize, so leaseDirContext has a
     * table from the moment base initialization runs.
     */
    @Override
    public void beanInitialize() {
        if(StringUtil.isEmpty(driverFactory)) {
            driverFactory = LDAP_FACTORY; //default
        }

        if(getSchema()==null) {
            setSchema(new LdapSchema());
        }
        checkParameters();
        envTable = new Hashtable<>();
        initEnvTable(envTable,true);
        
        super.beanInitialize();
    }

    /**
     * Throws IllegalStateException for an empty url or driver factory. Because beanInitialize
     * applies the factory default first, only the url check can fail when it is called from there.
     */
    protected void checkParameters() {

        if (StringUtil.isEmpty(url))
            throw new IllegalStateException("URL to the LDAP server is empty");
        if (StringUtil.isEmpty(driverFactory))
            throw new IllegalStateException("DriverFactory of LDAP server is empty");

    }
    
    /**
     * Opens a new connection from envTable on every call, with nothing cached here. Callers must
     * pass the context to releaseDirContext in a finally block. Connection reuse depends only on
     * the JNDI pool property.
     */
    protected DirContext leaseDirContext() throws UserException {
        try {
            return new InitialLdapContext(envTable,null);
        } catch (NamingException ex) {
            throw new UserException(ex,"Error while creating the JNDI context\n{0}", ex.toString());
        }
    }
    
    /**
     * Closing failures are rethrown. Since this runs in finally blocks, such an exception replaces
     * any exception already being thrown.
     */
    protected void releaseDirContext( DirContext ctx ) throws UserException {
        try {
            ctx.close();
        } catch (NamingException ex) {
            throw new UserException(ex,"Error while closing JNDI context");
        }
    }

    /**
     * Fills a JNDI environment with the factory and URL. When global is true it also adds the
     * service-account authentication, principal, credentials and pooling flag. Referral following
     * and the extra properties are added in both cases, the properties last so they win over
     * earlier keys.
     */
    protected void initEnvTable(Hashtable<String,String> env, boolean global) {
        env.put(Context.INITIAL_CONTEXT_FACTORY, driverFactory);
        env.put(Context.PROVIDER_URL, url);

        if(global) {
        	// put other params
        	if(StringUtil.isNotEmpty(getSecurityAuthentication())) {
        		env.put(Context.SECURITY_AUTHENTICATION, getSecurityAuthentication());
        	}
        	
        	if(StringUtil.isNotEmpty(getSecurityPrincipal())) {
        		env.put(Context.SECURITY_PRINCIPAL, getSecurityPrincipal());
        	}
        	
        	if(StringUtil.isNotEmpty(getSecurityCredentials())) {
        		env.put(Context.SECURITY_CREDENTIALS, getSecurityCredentials());
        	}
        	
        	if(isPoolEnabled()) {
        		env.put("com.sun.jndi.ldap.connect.pool", "true");
        	}
        }
        
        if (isFollowReferral()) {
        	env.put(Context.REFERRAL, "follow");
        }

        //Add JNDI LDAP provider connection properties
        if (properties != null) {
            env.putAll(properties);
        }
    }
    
    
    /**
     * Narrowing cast; setSchema below only accepts an LdapSchema, so the cast holds when the
     * schema is set through this class.
     */
    @Override
    public LdapSchema getSchema() {
        return (LdapSchema)super.getSchema();
    }
    
    public void setSchema(LdapSchema schema) {
        super.setSchema(schema);
    }

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getDriverFactory() {
        return driverFactory;
    }
    public void setDriverFactory(String driverFactory) {
        this.driverFactory = driverFactory;
    }
    public String getSecurityAuthentication() {
        return securityAuthentication;
    }
    public void setSecurityAuthentication(String securityAuthentication) {
        this.securityAuthentication = securityAuthentication;
    }
    public String getSecurityPrincipal() {
        return securityPrincipal;
    }
    public void setSecurityPrincipal(String securityPrincipal) {
        this.securityPrincipal = securityPrincipal;
    }
    public String getSecurityCredentials() {
        return securityCredentials;
    }
    public void setSecurityCredentials(String securityCredentials) {
        this.securityCredentials = securityCredentials;
    }
    public boolean isFollowReferral() {
        return followReferral;
    }
    public void setFollowReferral(boolean followReferral) {
        this.followReferral = followReferral;
    }
    public boolean isPoolEnabled() {
        return poolEnabled;
    }
    public void setPoolEnabled(boolean poolEnabled) {
        this.poolEnabled = poolEnabled;
    }
    public Map<String, String> getProperties() {
        return properties;
    }
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
    public int getTimeLimit() {
        return timeLimit;
    }
    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }
    /**
     * Checks connectivity by opening and closing one context with the shared environment, which
     * also exercises the service-account bind when credentials are set. Failures return false and
     * are logged only on a development platform.
     */
    public boolean isAlive() {
        try {
            DirContext ctx = leaseDirContext();
            releaseDirContext(ctx);
            return true;
        }
        catch(Exception e) {
            if(Platform.isDevelopment()) {
                Platform.log(e);
            }
            return false;
        }
    }

    /**
     * An id with '=' after its first character is taken as a DN and resolved through findUser.
     * Otherwise the escaped id is matched against each login attribute in one OR filter:
     * loginAttrs "cn,mail" and id "jdoe" give (|(cn=jdoe)(mail=jdoe)). The search stops at the
     * first hit, so when several entries match, server order decides which one is returned.
     * Returns null when no login attributes are configured or nothing matches.
     */
    @Override
    public UserImpl _findUserByLoginId(String id) throws UserException {
        if(isDn(id)) {
            return findUser(id);
        }
        String loginAttr = getSchema().getLoginAttrs();
        if(StringUtil.isNotEmpty(loginAttr)) {
            String[] queryAttrs = StringUtil.splitString(loginAttr, ',');
            // Escaping keeps characters such as '*' or ')' in the id from changing the filter.
            String idEscaped = escapeLdapFilterValue(id);
            StringBuilder sb = new StringBuilder(); 
            sb.append("(|");
            for(int i=0; i<queryAttrs.length; i++) {
                String qn = queryAttrs[i];
                if(StringUtil.isEmpty(qn)) {
                    continue;
                }
                sb.append('(').append(qn).append('=').append(idEscaped).append(')');
            }
            sb.append(')');
            String query = sb.toString();

            String[] attributes = getSchema().getAllDirectoryAttributes();
            // The anonymous callback cannot assign a local variable, so the hit is passed out
            // through this holder.
            final Mutable<LdapUser> uRef = new Mutable<>();
            new LDAPUserSearch() {
                @Override
                public void process( SearchResult r ) throws UserException {
                    LdapUser u = new LdapUser();
                    loadUser(u,r);
                    if(getEventHandler()!=null && u!=null) {
                        // The event handler sees the user after its attributes, groups and roles
                        // are loaded.
                        getEventHandler().onLoadedFromSource(UserDirLdap.this,u);
                    }
                    uRef.set(u);
                }
            }.search(query, attributes, 0, 1);
            if(uRef.get() != null) {
                return uRef.get();
            }
            return null;
        }
        return null;
    }

    /**
     * Looks a DN up directly with an object-scope search. It returns null when the DN lies outside
     * the declared user contexts, when the search finds no entry, or when JNDI rejects the name as
     * invalid. The event handler runs only for a found user.
     */
    @Override
    protected LdapUser _findUser(String dn) throws UserException {
        if(!isValidDn(dn)) {
            return null;
        }

        // fixDn runs after validation, so the suffix check sees the DN as given.
        String escapedDn = fixDn(dn);
        String[] nativeAttrs = getSchema().getAllDirectoryAttributes();
        final LdapUser u = new LdapUser();
        boolean found = new LDAPUserSearch() {
            @Override
            public void process( SearchResult r ) throws UserException {
                loadUser(u,r);
            }
        }.searchDn(escapedDn, nativeAttrs);
        if(found) {
            if(getEventHandler()!=null) {
                getEventHandler().onLoadedFromSource(this, u);
            }
            return u;
        }
        return null;
    }
    
    /**
     * LDAP specific validation of the DN, tries to match it with one of the base contexts;
     * if no match is found with these contexts, the DN is rejected.
     */
    protected boolean isValidDn(String dn) throws UserException {
        String[] suffixes = getSchema().getUserContexts();
        if (!isDnRespectDeclaredSuffixes(dn, suffixes)) {
            return false;
        }
        return(true);
    }

    /**
     * Compares normalized forms, so case, spaces and backslashes do not matter. For example, DN
     * "CN=User One, OU=Sales,O=Org" becomes "cn=userone,ou=sales,o=org", which ends with suffix
     * "ou=sales, o=org" once normalized to "ou=sales,o=org".
     */
    protected boolean isDnRespectDeclaredSuffixes(String dn, String[] suffixes) {
        if (suffixes == null || suffixes.length == 0) {
            return true; // any name is considered as valid when no suffix is declared
        }     

        String dnToCompare = getStringForDnSuffixesComparison(dn);
        for (int i = 0; i < suffixes.length; i++) {
            String suffixeToCompare = getStringForDnSuffixesComparison(suffixes[i]);
            if (dnToCompare.endsWith(suffixeToCompare)) {
                // OK, this dn is corresponding to one of the declared suffix (case and space separators not significant)
                return true;
            }
        }
        return false;
    }

    /**
     * Lowercases the text and drops spaces and backslashes; null or empty input is returned as is.
     */
    protected String getStringForDnSuffixesComparison(String str) {
    	if(StringUtil.isEmpty(str)) {
    		return str;
    	}
    	
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            // strings used for compare should not be case, space or backslash sensitive
            char c = Character.toLowerCase(str.charAt(i));
            if (c != ' ' && c != '\\') {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Returns a new authenticator on each call; it holds no state of its own and uses this
     * directory's settings.
     */
    public UserAuthenticator getAuthenticator() throws UserException {
        return new LdapAuthenticator();
    }

    /**
     * Runs a user search with the query translated by toNativeQuery and returns one map per entry,
     * keyed as _loadAttributes writes them. Requested logical names are mapped to native ones
     * first, with the service's default search attributes used when none are given. skip and limit
     * follow LDAPSearch.search, so a limit of zero or less means the schema's maxResults.
     */
    public List<Map<String,Object>> query( String query, String[] attributes, int skip, int limit, Map<String,Object> options ) throws UserException {
        if(attributes==null || attributes.length==0) {
            attributes = UserService.DEFAULT_SEARCH_ATTRIBUTES;
        }
        String[] nativeAttrs = mapAttributes(attributes);
        String nativeQuery = toNativeQuery(query);

        final ArrayList<Map<String,Object>> list = new ArrayList<>();
        new LDAPUserSearch() {
            @Override
            public void process( SearchResult r ) throws UserException {
                Map<String,Object> map = new HashMap<>();
                loadMap(map,r);
                list.add(map);
            }
        }.search(nativeQuery, nativeAttrs, skip, limit);

        return list;
    }
    
    /**
     * Prefix search for pickers. Each configured type-ahead attribute (the login attributes unless
     * set) is matched against the escaped text followed by a wildcard, and the results come back as
     * attribute maps in the same form as query. Nothing is searched, and an empty list is
     * returned, when no type-ahead attributes are configured.
     */
    public List<Map<String,Object>> typeAhead( String text, String[] attributes, int skip, int limit, Map<String,Object> options ) throws UserException {
        final ArrayList<Map<String,Object>> list = new ArrayList<>();
        String typeAheadAttr = getSchema().getTypeAheadAttrs();
        if(StringUtil.isNotEmpty(typeAheadAttr)) {
            String[] queryAttrs = StringUtil.splitString(typeAheadAttr, ',');
            // The text is escaped first, so only the trailing '*' added by addTypeSearchCond acts
            // as a wildcard.
            String textEscaped = escapeLdapFilterValue(text);
            StringBuilder sb = new StringBuilder(); 

            sb.append("|");
            for(int i=0; i<queryAttrs.length; i++) {
                String qn = queryAttrs[i];
                if(StringUtil.isEmpty(qn)) {
                    continue;
                }
                addTypeSearchCond(sb,qn,textEscaped);
            }
            String nativeQuery = sb.toString();

            if(attributes==null || attributes.length==0) {
                attributes = UserService.DEFAULT_SEARCH_ATTRIBUTES;
            }
            String[] nativeAttrs = mapAttributes(attributes);
            
            new LDAPUserSearch() {
                @Override
                public void process( SearchResult r ) throws UserException {
                    Map<String,Object> map = new HashMap<>();
                    loadMap(map,r);
                    list.add(map);
                }
            }.search(nativeQuery, nativeAttrs, skip, limit);
        }
        return list;
    }
    /**
     * Writes one prefix condition: field mail and text jo give (mail=jo*). Subclasses may override
     * it to change how values are matched.
     */
    protected void addTypeSearchCond(StringBuilder sb, String field, String text) {
        sb.append('(').append(field).append("=").append(text).append("*)");
    }

    /**
     * Uses the DN component escaping of javax.naming.ldap.Rdn, which differs from the search
     * filter escaping in escapeLdapFilterValue.
     */
    public String escapeLdapValue( String s ) {
        // Not ideal, but pretty good...
        return Rdn.escapeValue(s);
    }

    // Escapes the characters that are special in an LDAP search filter value
    protected String escapeLdapFilterValue( String s ) {
        if(StringUtil.isEmpty(s)) {
            return s;
        }
        StringBuilder result = new StringBuilder();
        for(int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            // Example: a*(b) becomes a\2a\28b\29, so the server reads those characters literally.
            switch(c) {
                case '\\': result.append("\\5c"); break;
                case '*':  result.append("\\2a"); break;
                case '(':  result.append("\\28"); break;
                case ')':  result.append("\\29"); break;
                case '\0': result.append("\\00"); break;
                default:   result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Treats any id with '=' after the first character as a DN: "cn=jo,o=org" is one, while "jo"
     * and "=jo" are not. A null id throws NullPointerException.
     */
    public boolean isDn( String id ) {
        if(id.indexOf('=')>0) {
            return true;
        }
        return false; 
    }
    /**
     * Applied to DNs before they are passed to JNDI as names; schemas whose shouldFixDn is false
     * get the DN back unchanged.
     */
    protected String fixDn(String dn) {
        if(!getSchema().shouldFixDn()) {
            return dn;
        }
        
        //  Escape the '/' character which, of course, is used as a list separator but humans being what
        //  they are, can be unescaped.
        if(StringUtil.isNotEmpty(dn)) {
            StringBuilder result = new StringBuilder();
            for(int i=0; i<dn.length(); i++) {
                char c = dn.charAt(i);
                // A character counts as escaped when the character before it in the input is a
                // backslash. For example, cn=a/b becomes cn=a\/b, while cn=a\/b stays as it is.
                if(c=='/' && (i==0 || dn.charAt(i-1)!='\\')) {
                    result.append('\\');
                    result.append(c);
                }
                else if(c=='"' && (i==0 || dn.charAt(i-1)!='\\')) {
                    // unescaped quotes are dropped
                }
                else {
                    result.append(c);
                }
            }
            return result.toString();
        }
        return dn;
    }
    
    /**
     * Turns logical attribute names into the native names to request. dn is skipped because
     * _loadAttributes always takes it from the entry name, mapped names are replaced, and unknown
     * names pass through. The set drops duplicates and loses the caller's order. A null array
     * stays null, which leaves SearchControls asking for all attributes.
     */
    protected String[] mapAttributes(String[] a) {
        Map<String,BaseAttr> mappings = getSchema().getMappings();
        if(a!=null) {
            Set<String> na = new HashSet<>();
            for(int i=0; i<a.length; i++) {
                String att = a[i];
                if(att.equals("dn")) {
                    continue;
                }
                if(mappings!=null) {
                    BaseAttr attr = mappings.get(att);
                    if(attr!=null) {
                        na.add(attr.getMapping());
                        continue;
                    }
                }
                na.add(att);
            }
            return na.toArray(new String[na.size()]);
        }
        // return null for all attributes
        return a;
    }

    
    /**
     * Uses the full DN from getNameInNamespace rather than the name relative to the search base.
     */
    protected void loadUser( LdapUser u, SearchResult r ) throws UserException {
        loadUser(u,r.getNameInNamespace(),r.getAttributes());
    }
    
    /**
     * Attributes load first, then groups and then roles, each only when enabled; the group and
     * role steps read from the same attribute set.
     */
    protected void loadUser( LdapUser u, String dn, Attributes r ) throws UserException {
        _loadUser(u,dn,r);
        if(isLoadGroups()) {
            _loadGroups(u,dn,r);
        }
        if(isLoadRoles()) {
            _loadRoles(u,dn,r);
        }

    }
    /**
     * Writes directly into the user's internal attribute map.
     */
    protected void _loadUser(LdapUser u, final String dn, final Attributes r) throws UserException {
        _loadAttributes(u._getAttributes(), dn, r);
    }
    
    /**
     * Performs the same conversion as for users, but into a plain map for query and typeAhead
     * results.
     */
    protected void loadMap( Map<String,Object> map, SearchResult r ) throws UserException {
        _loadAttributes(map,r.getNameInNamespace(),r.getAttributes());
    }
    
    /**
     * Two passes fill the map. The first copies every returned attribute: names with a logical
     * mapping go under that name with type conversion, and the others go under the lowercased
     * native name as a list. The second pass reads each mapped native attribute again and stores
     * it under the lowercased logical name, replacing first-pass values, so displayName ends up
     * under displayname. dn is always set from the entry name.
     */
    protected void _loadAttributes( Map<String,Object>map, String dn, Attributes attrs ) throws UserException {
        try {
            map.put("dn",dn);
            if (attrs != null) {
                // first retrieves all attributes of the entry, with initial names
                for(NamingEnumeration<? extends Attribute> e=attrs.getAll(); e.hasMoreElements(); ) {
                    Attribute ldapAttr = e.next();
                    // Lowercased before lookup, so nativeToLogical always receives lowercase
                    // names.
                    String nativeName = ldapAttr.getID().toLowerCase();
                    String attrName = getSchema().nativeToLogical(nativeName);
                    if(StringUtil.isNotEmpty(attrName)) {
                        BaseAttr a = getSchema().getAttribute(attrName);
                        try {
                            // Multi-valued mappings keep every non-null value in a list;
                            // single-valued ones keep only the first value.
                            if(a.isMultiple()) {
                                List<Object> val = new ArrayList<>();
                                for(int i=0; i<ldapAttr.size();i++) {
                                    Object v = ldapAttr.get(i);
                                    if(v!=null) {
                                        val.add(translateValue(attrName,a,a.getType(),v));
                                    }
                                }
                                map.put(attrName,val);
                            }
                            else {
                                map.put(attrName,translateValue(attrName,a,a.getType(),ldapAttr.get()));
                            }
                        } catch(JsonException ex) {
                            throw new UserException(ex,"Error while converting attribute {0}/{1} value to type {2}",
                                    attrName,a.getMapping(),a.getType());
                        }
                    }
                    else {
                        // Unmapped attributes are always stored as lists, even with one value, and
                        // the schema translation gets a null or empty attribute name here.
                        List<Object> val = new ArrayList<>();
                        for(int i=0; i<ldapAttr.size();i++) {
                            Object v = ldapAttr.get(i);
                            if(v!=null) {
                                val.add(getSchema().translateValue(attrName,null,v));
                            }
                        }
                        map.put(nativeName,val);
                    }
                }
                // if some attributes has a specific mapping in the Schema, then retrieve it for the new mapped name
                Map<String, BaseAttr> mappings = getSchema().getMappings();
                for(Map.Entry<String,BaseAttr> e : mappings.entrySet()) {
                    String key = e.getKey().toLowerCase();
                    BaseAttr a = e.getValue();
                    // Mappings whose native attribute was not returned are skipped, so mapped keys
                    // appear only for attributes present on the entry.
                    Attribute ldapAttr = attrs.get(a.getMapping());
                    if(ldapAttr==null || ldapAttr.size()<1) {
                        continue;
                    }
                    try {
						if (a.isMultiple()) {
							List<Object> val = new ArrayList<>();
							for (int i = 0; i < ldapAttr.size(); i++) {
								val.add(translateValue(ldapAttr.getID(), a, a.getType(), ldapAttr.get(i)));
							}
							map.put(key, val);
						}
						else {
							map.put(key, translateValue(ldapAttr.getID(), a, a.getType(), ldapAttr.get()));
						}
					}
                    catch(JsonException ex) {
						throw new UserException(ex, "Error while converting attribute {0}/{1} value to type {2}", key, a.getMapping(), a.getType());
					}
                }
            }
        }
        catch(NamingException ex) {
            throw new UserException(ex,"Error while retrieving attributes for dn {0}",dn);
        }
    }
    
    /**
     * Applies the schema's value translation first, such as objectSid bytes to text in
     * ActiveDirectorySchema. The result is then coerced to the mapping's type when that type is
     * zero or more. A negative type returns the translated value unchanged.
     */
    protected Object translateValue( String attrName, BaseAttr attr, int type, Object value ) throws JsonException {
        Object val = getSchema().translateValue(attrName,attr,value);
        if(type>-1) {
            // A type was needed, coerce the value to that type
            
            // Special case for the Base64 type: byte[] values are encoded into Base64.
        	if(type==TYPE_BASE64) {
        		// A missing value becomes an empty string. A non-binary value cannot be encoded
        		// and raises JsonException, which callers rethrow as UserException.
        		if(val==null) {
        			return "";
        		}
        		else if(val instanceof byte[]) {
        			return Base64Util.encodeBase64((byte[])val);
        		}
        		throw new JsonException(null,"Unable to coerce value of type {0} to Base64",val.getClass().getName());
        	}
            
            return JsonUtil.coerceType(type,val,null);
        }
        else {
            return val;
        }
    }
    
    /**
     * When a group attribute is set, the user's own values are the direct groups, and in recursive
     * mode _findGroups adds the groups that contain them. Without it, _findGroups searches group
     * entries whose member attribute holds the user's DN. The set is normalized and stored only
     * when non-empty, so a user with no groups is left untouched.
     */
    protected void _loadGroups( LdapUser u, final String dn, final Attributes attrs ) throws UserException {
        Set<String> groups = new HashSet<>();
        String ga = getSchema().getGroupAttribute();
        if(StringUtil.isNotEmpty(ga)) {
            //  There's a group attribute, use it
            Attribute a = attrs.get(ga);
            if(a!=null) {
                int sz = a.size();
                if(sz>0) {
                    try {
                        for(int i=0;i<sz;i++) {
                            groups.add(a.get(i).toString());
                        }
                    } catch (NamingException ex) {
                        throw new UserException(ex);
                    }
                    if(isRecursiveGroups()) {
                        // The same set serves as both result and seed list. Seeds already present
                        // are not added again; only groups newly found above them are expanded
                        // further.
                        _findGroups(groups,groups.toArray(new String[groups.size()]),isRecursiveGroups());
                    }
                }
            }
        }
        else {
            //  The group attribute is not available, try to find the group using the member field
            _findGroups(groups,new String[]{dn},isRecursiveGroups());
        }
        if (groups != null && !groups.isEmpty()) {
            u.setGroups(normalizeGroups(groups));
        }
    }

    /**
     * Each value of the role attribute is added as a role string; nothing happens when the
     * attribute is unset or absent from the entry.
     */
    protected void _loadRoles( LdapUser u, String dn, Attributes attrs ) throws UserException {
        String ra = getSchema().getRoleAttribute();
        if(StringUtil.isNotEmpty(ra)) {
            Attribute a = attrs.get(ra);
            if(a!=null) {
                int sz = a.size();
                if(sz>0) {
                    try {
                        for(int i=0;i<a.size();i++) {
                            u.addRole(a.get(i).toString());
                        }
                    } catch (NamingException ex) {
                        throw new UserException(ex);
                    }
                }
            }
        }
    }
    
    /**
     * Public entry point for group lookup from given DNs. Returns null for a null or empty array,
     * and otherwise the normalized result of _findGroups.
     */
    public Set<String> findGroups(String[] dn, boolean recursive) throws UserException {
        if(StringArray.isNotEmpty(dn)) {
            HashSet<String> list = new HashSet<>();
            _findGroups(list,dn,recursive);
            return normalizeGroups(list);
        }
        return null;
    }
    /**
     * Searches group entries whose member attribute equals any of the given DNs and adds new group
     * DNs to list. In recursive mode the newly found groups become the next seeds. For a user in
     * G1 with G1 inside G2, the first search yields G1, the second yields G2, and the third finds
     * nothing and stops. Groups already in list are never searched again, which ends cycles.
     */
    protected void _findGroups(final Set<String> list, String[] dn, final boolean recursive) throws UserException {
        String groupMemberAttr = getSchema().getGroupMemberAttribute();
        if(StringUtil.isEmpty(groupMemberAttr)) {
            return;
        }
        
        StringBuilder sb = new StringBuilder(); 
        sb.append("(|");
        for(int i=0; i<dn.length; i++) {
            String qn = dn[i];
            if(StringUtil.isEmpty(qn)) {
                continue;
            }
            sb.append('(').append(groupMemberAttr).append('=').append(escapeLdapFilterValue(qn)).append(')');
        }
        sb.append(')');
        String query = sb.toString();
        
        final List<String> recList = new ArrayList<>();
        // Null attributes fetch full entries, though only the name is used; limit 0 caps each
        // level at the schema's maxResults.
        new LDAPGroupSearch() {
            @Override
            public void process( SearchResult r ) throws UserException {
                String g = r.getNameInNamespace();
                if(!list.contains(g)) {
                    list.add(g);
                    if(recursive) {
                        recList.add(g);
                    }
                }
            }
        }.search(query, null, 0, 0);

        if(!recList.isEmpty()) {
            _findGroups(list,recList.toArray(new String[recList.size()]),recursive);
        }
    }

    
    /**
     * Template for searches. Subclasses supply the class filter, the base contexts and a callback
     * for each hit, while search and searchDn handle controls, paging and the context lease.
     */
    protected abstract class LDAPSearch {
        abstract public String applyFilter( String query ) throws UserException;
        abstract public String[] getSearchContexts() throws UserException;
        
        abstract public void process( SearchResult r ) throws UserException;
        
        /**
         * Searches each base context in turn with subtree scope until limit hits are processed.
         * skip is consumed across contexts: with skip 5 and limit 10, a first context returning 3
         * entries leaves skip at 2, and the second skips 2 more and then processes up to 10. Each
         * context's count limit is the remaining skip plus limit.
         */
        public void search( String query, String[]attributes, int skip, int limit ) throws UserException  {
            String fullQuery = applyFilter(query);
            SearchControls sc = new SearchControls();
            
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Zero or negative limits fall back to maxResults, so a search always has a cap.
            if(limit<=0) {
                limit = getSchema().getMaxResults();
            }
            // First sets a timeout
            if(getTimeLimit()>0) {
                sc.setTimeLimit(getTimeLimit());
            }
            if(attributes!=null) {
                sc.setReturningAttributes(attributes);   
            }
            
            DirContext ctx = leaseDirContext();
            try {
                String[] contexts = getSearchContexts();
                for(int i=0; i<contexts.length && limit>0; i++) {
                    // Negative skip values are treated as zero.
                    skip = Math.max(0,skip);
                    if(limit>0) {
                        sc.setCountLimit(skip+limit);
                    }
                    NamingEnumeration<SearchResult> e = ctx.search(contexts[i], fullQuery, sc);
                    try {
                        while(limit>0 && e.hasMore()) {
                            SearchResult r = e.next();
                            if(skip>0) {
                                skip--;
                                continue;
                            }
                            limit--;
                            
                            process(r);
                        }
                    }
                    finally {
                        // The enumeration is closed even when process throws, and before the
                        // context is released.
                        e.close();
                    }
                }
            } catch (NamingException ex) {
                // UserExceptions from process pass through as they are; only JNDI errors are
                // wrapped with the filter text.
                throw new UserException(ex,"JNDI error while searching {0}",fullQuery);
            }
            finally {
                releaseDirContext(ctx);
            }
        }
        /**
         * Reads one entry by name with object scope and a match-all filter, calling process once
         * and returning true when the search yields it. It returns false when the search yields
         * nothing or the name is malformed; other JNDI errors are wrapped.
         */
        public boolean searchDn(String dn, String[]attributes) throws UserException  {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
            // First sets a timeout
            if(getTimeLimit()>0) {
                sc.setTimeLimit(getTimeLimit());
            }
            if(attributes!=null) {
                sc.setReturningAttributes(attributes);   
            }
            
            DirContext ctx = leaseDirContext();
            try {
                NamingEnumeration<SearchResult> e = ctx.search(dn, "(objectClass=*)", sc);
                if(e.hasMore()) {
                    process(e.next());
                    return true;
                }
                return false;
            } catch (InvalidNameException | NameNotFoundException ex) {
                // That means that the name is invalid, or that no entry has it
                return false;
            } catch (NamingException ex) {
                throw new UserException(ex,"JNDI error while searching for DN {0}",dn);
            }
            finally {
                releaseDirContext(ctx);
            }
        }
    }
    
    /**
     * Restricts searches to user entries by ANDing the schema's user filter with the query and
     * searching the user contexts; with no filter, the query is used as given.
     */
    protected abstract class LDAPUserSearch extends LDAPSearch {
        protected LDAPUserSearch() {
        }
        @Override
        public String applyFilter( String query ) throws UserException {
            String cl = getSchema().getUserFilter();
            if(StringUtil.isNotEmpty(cl)) {
                if(StringUtil.isNotEmpty(query)) {
                    // A query already in parentheses, such as "(|...)", is not wrapped again.
                    return new StringBuilder("(&").append(cl).append(query.startsWith("(") ? query : "("+query+")").append(")").toString();
                }
                else {
                    return new StringBuilder("(&").append(cl).append(")").toString();
                }
            }
            return query;
        }
        @Override
        public String[] getSearchContexts() throws UserException {
            String[] ctx = getSchema().getUserContexts();
            if(ctx==null || ctx.length==0) {
                // Returning an empty array instead of null lets the context loop in search run
                // zero times.
                return StringArray.EMPTY_STRING;    // search query OU could be null...
            }
            return ctx;
        }
    }
    /**
     * Works like LDAPUserSearch but with the group filter and group contexts; _findGroups uses it.
     */
    protected abstract class LDAPGroupSearch extends LDAPSearch {
        protected LDAPGroupSearch() {
        }
        @Override
        public String applyFilter( String query ) throws UserException {
            String cl = getSchema().getGroupFilter();
            if(StringUtil.isNotEmpty(cl)) {
                if(StringUtil.isNotEmpty(query)) {
                    // A query already in parentheses, such as "(|...)", is not wrapped again.
                    return new StringBuilder("(&").append(cl).append(query.startsWith("(") ? query : "("+query+")").append(")").toString();
                }
                else {
                    return new StringBuilder("(&").append(cl).append(")").toString();
                }
            }
            return query;
        }
        @Override
        public String[] getSearchContexts() throws UserException {
            String[] ctx = getSchema().getGroupContexts();
            if(ctx==null || ctx.length==0) {
                return StringArray.EMPTY_STRING;    // search query OU could be null...
            }
            return ctx;
        }

    }
}
