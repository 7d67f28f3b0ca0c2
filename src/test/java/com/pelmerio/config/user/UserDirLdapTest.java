/*
 * Tests UserDirLdap against an UnboundID in-memory LDAP server loaded from users.ldif, started
 * once for the class and shared by every test. Searches succeed only after binding as the service
 * account. Helper dir wires a directory to that server, with user and group contexts, before
 * beanInitialize. The tests cover connection checks, lookups by several login ids, filtered
 * queries and type-ahead, authentication and binary and JSON content. They also cover groups and
 * roles, the Active Directory schema, unknown users and static role patterns.
 */
package com.pelmerio.config.user;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserRoleProvider;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.config.user.UserDirLdap.LdapSchema;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserDirLdapTest {

	static final String JOHN = "cn=John Doe,ou=people,o=org";
	static InMemoryDirectoryServer server;

	@BeforeAll
	static void start() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=org");
		// A null schema turns schema checking off, so the LDIF may use any attributes and object
		// classes.
		config.setSchema(null);
		// Searches need the service account's bind
		config.addAdditionalBindCredentials("cn=service", "service");
		// Because searches need a bind, a wrong service password is enough to make isAlive false.
		config.setAuthenticationRequiredOperationTypes(EnumSet.of(OperationType.SEARCH));
		// Port 0 lets the listener take a free loopback port, read back through getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		server = new InMemoryDirectoryServer(config);
		// true clears the base entry's contents before the test-classpath LDIF is imported.
		server.importFromLDIF(true, UserDirLdapTest.class.getResource("/users.ldif").getPath());
		server.startListening();
	}

	@AfterAll
	static void stop() {
		server.shutDown(true);
	}

	/** A directory on the test server; call beanInitialize once the settings are made. */
	static UserDirLdap dir(LdapSchema schema) {
		UserDirLdap dir = new UserDirLdap();
		// Binds with simple authentication as the service account, and confines user searches to
		// ou=people and group searches to ou=groups.
		dir.setUrl("ldap://127.0.0.1:"+server.getListenPort());
		dir.setSecurityAuthentication("simple");
		dir.setSecurityPrincipal("cn=service");
		dir.setSecurityCredentials("service");
		schema.setUserContexts(new String[] {"ou=people,o=org"});
		schema.setGroupContexts(new String[] {"ou=groups,o=org"});
		dir.setSchema(schema);
		return dir;
	}

	/**
	 * For tests that change no setting before beanInitialize.
	 */
	static UserDirLdap dir() {
		UserDirLdap dir = dir(new LdapSchema());
		dir.beanInitialize();
		return dir;
	}

	/**
	 * Users and groups are matched by patterns; null leaves that side empty.
	 */
	static UserRoleStatic.Role role(String name, String[] users, String[] groups) {
		UserRoleStatic.Role r = new UserRoleStatic.Role();
		r.setName(name);
		r.setUsers(users);
		r.setGroups(groups);
		return r;
	}

	@Test
	void setupAndIsAlive() throws Exception {
		UserDirLdap dir = dir(new LdapSchema());
		// Referrals, pooling and a connect timeout property are checked only not to break
		// initialization and lookup.
		dir.setFollowReferral(true);
		dir.setPoolEnabled(true);
		dir.setProperties(Map.of("com.sun.jndi.ldap.connect.timeout", "2000"));
		dir.beanInitialize();
		assertTrue(dir.isAlive());
		assertNotNull(dir.findUserByLoginId("John Doe"));

		UserDirLdap wrong = dir(new LdapSchema());
		wrong.setSecurityCredentials("wrong");
		wrong.beanInitialize();
		assertFalse(wrong.isAlive());

		int port;
		// Opening and closing a socket yields a port with no listener, so the directory cannot
		// connect there.
		try(ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		UserDirLdap dead = dir(new LdapSchema());
		dead.setUrl("ldap://127.0.0.1:"+port);
		dead.beanInitialize();
		assertFalse(dead.isAlive());

		// An empty URL is refused by beanInitialize itself with IllegalStateException.
		dead.setUrl("");
		assertThrows(IllegalStateException.class, dead::beanInitialize);
	}

	@Test
	void findUsers() throws Exception {
		LdapSchema schema = new LdapSchema();
		// The uid mapping is what lets the loop below find the user by the id jdoe.
		schema.getMappings().put("uid", new UserDirLdap.Attr("uid", UserDir.TYPE_STRING, false));
		UserDirLdap dir = dir(schema);
		dir.beanInitialize();
		List<String> loaded = new ArrayList<>();
		// The handler sees each loaded user, so four lookups record four DNs.
		dir.setEventHandler((service, user) -> loaded.add(user.getDn()));
		UserRoleStatic roles = new UserRoleStatic();
		// The pattern cn=john* must match the mixed-case DN, and the role comes back lower-cased
		// as reader.
		roles.setRoles(new UserRoleStatic.Role[] {role("Reader", new String[] {"cn=john*"}, null)});
		dir.setRoleProviders(new UserRoleProvider[] {roles});

		// Common name, email, uid and full DN each resolve to the same entry.
		for(String id: new String[] {"John Doe", "john@pelmerio.test", "jdoe", JOHN}) {
			UserImpl u = dir.findUserByLoginId(id);
			assertEquals(JOHN, u.getDn(), id);
			assertEquals("john@pelmerio.test", u._getAttributes().get("email"));
			assertEquals("John Doe", u._getAttributes().get("cn"));
			assertEquals(Set.of("reader"), u._getRoles());
		}
		assertEquals(List.of(JOHN, JOHN, JOHN, JOHN), loaded);
		assertNull(dir.findUserByLoginId("nobody"));
		// A wildcard login id finds no one, so ids are not treated as patterns.
		assertNull(dir.findUserByLoginId("j*"));
		// Outside the user contexts
		assertNull(dir.findUser("cn=Staff,ou=groups,o=org"));
	}

	@Test
	void queryAndTypeAhead() throws Exception {
		UserDirLdap dir = dir();
		// Query attribute email stands for LDAP mail, and each row holds the requested attributes
		// under their mapped names plus dn.
		List<Map<String,Object>> r = dir.query("email=j*", new String[] {"cn", "email"}, 0, 0, null);
		assertEquals(2, r.size());
		assertEquals(Set.of("dn", "cn", "email"), r.get(0).keySet());
		List<Map<String,Object>> all = dir.query("|(email=jane*)(cn=John*)", null, 0, 0, null);
		assertEquals(2, all.size());
		// In both calls the two int arguments cut the two matches of email=j* down to one.
		assertEquals(1, dir.query("email=j*", null, 1, 5, null).size());
		assertEquals(1, dir.query("email=j*", null, 0, 1, null).size());
		assertEquals(List.of(JOHN), dir.query("(&(cn=J*)(!(email=jane*)))", null, 0, 0, null).stream().map(m -> m.get("dn")).toList());

		List<Map<String,Object>> ta = dir.typeAhead("Ja", null, 0, 0, null);
		assertEquals(1, ta.size());
		assertEquals("jane@pelmerio.test", ta.get(0).get("email"));
		assertEquals(2, dir.typeAhead("j", null, 0, 0, null).size());

		// An empty query returns all four entries that the user search finds in the user context.
		assertEquals(4, dir.query("", null, 0, 0, null).size());
		// The class filter and the query are ANDed, each in one pair of parentheses
		UserDirLdap.LDAPSearch users = dir.new LDAPUserSearch() { @Override public void process(SearchResult r) {} };
		assertEquals("(&(objectClass=person)(|(cn=a)(mail=a)))", users.applyFilter("(|(cn=a)(mail=a))"));
		// A bare filter gets wrapped in parentheses, a parenthesized one is kept as is, and an
		// empty one leaves only the class filter.
		assertEquals("(&(objectClass=person)(mail=a))", users.applyFilter("mail=a"));
		assertEquals("(&(objectClass=person))", users.applyFilter(""));

		// Unbalanced parentheses and a term without an operator are rejected with UserException.
		assertThrows(UserException.class, () -> dir.query("(email=j*", null, 0, 0, null));
		assertThrows(UserException.class, () -> dir.query("email", null, 0, 0, null));
	}

	@Test
	void authenticate() throws Exception {
		UserDirLdap dir = dir();
		// Authenticating by email returns the DN of the matched entry.
		assertEquals(JOHN, dir.getAuthenticator().authenticate("john@pelmerio.test", "secret"));
		// Wrong and empty passwords, unknown names and a DN with no entry each fail with
		// LOGIN_FAILED.
		for(String[] bad: new String[][] {{"John Doe", "wrong"}, {"John Doe", ""}, {"nobody", "secret"}, {"cn=Nobody,ou=people,o=org", "secret"}}) {
			UserException ex = assertThrows(UserException.class, () -> dir.getAuthenticator().authenticate(bad[0], bad[1]));
			assertEquals(UserException.Type.LOGIN_FAILED, ex.getType());
		}
		// Even with unknown users allowed, a DN with no entry cannot log in.
		dir.setAllowUnknownUsers(true);
		UserException ex = assertThrows(UserException.class, () -> dir.getAuthenticator().authenticate("cn=Nobody,ou=people,o=org", "secret"));
		assertEquals(UserException.Type.LOGIN_FAILED, ex.getType());
	}

	@Test
	void userContent() throws Exception {
		UserImpl u = dir().findUser(JOHN);
		// photo yields the stored bytes, and payload the entry as JSON with multi-valued
		// attributes as arrays; any other name gives null.
		assertArrayEquals(new byte[] {1, 2, 3}, u.getContent("photo").getContent().createInputStream().readAllBytes());
		String json = new String(u.getContent("payload").getContent().createInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(json.contains("\"mail\":\"john@pelmerio.test\""), json);
		assertTrue(json.contains("\"employeeType\":[\"manager\",\"buyer\"]"), json);
		assertNull(u.getContent("other"));
	}

	@Test
	void groupsAndRoles() throws Exception {
		// Groups from the member attribute of the group entries
		UserDirLdap dir = dir(new LdapSchema());
		dir.setLoadGroups(true);
		dir.beanInitialize();
		// Without recursion only the direct group Staff is found.
		assertEquals(Set.of("Staff"), dir.findUser(JOHN).getGroups());
		// A DN holding an escaped comma is escaped in the filter
		String lee = "cn=Lee\\, Ana,ou=people,o=org";
		assertEquals(Set.of("Staff"), dir.findUser(lee).getGroups());
		assertEquals(Set.of("Staff"), dir.findGroups(new String[] {lee}, false));
		// Recursion adds Admins, the group that holds Staff.
		dir.setRecursiveGroups(true);
		assertEquals(Set.of("Staff", "Admins"), dir.findUser(JOHN).getGroups());
		// With useGroupDn, groups are returned as DNs instead of names.
		dir.setUseGroupDn(true);
		assertEquals(Set.of("cn=Staff,ou=groups,o=org", "cn=Admins,ou=groups,o=org"), dir.findUser(JOHN).getGroups());
		dir.setUseGroupDn(false);
		assertEquals(Set.of("Admins"), dir.findGroups(new String[] {"cn=Staff,ou=groups,o=org"}, true));
		// A user in no group gets null, not an empty set.
		assertNull(dir.findUser("cn=Jane Roe,ou=people,o=org").getGroups());
		UserDirLdap.LDAPSearch groups = dir.new LDAPGroupSearch() { @Override public void process(SearchResult r) {} };
		assertEquals("(&(objectClass=group)(|(member=a)))", groups.applyFilter("(|(member=a))"));

		// Groups from the user entry's attribute, then the groups holding them, and roles
		LdapSchema schema = new LdapSchema();
		// memberOf on the user entry names the groups, and employeeType supplies the roles.
		schema.setGroupAttribute("memberOf");
		schema.setRoleAttribute("employeeType");
		dir = dir(schema);
		dir.setLoadGroups(true);
		dir.setLoadRoles(true);
		dir.beanInitialize();
		UserImpl u = dir.findUser(JOHN);
		assertEquals(Set.of("Staff"), u.getGroups());
		assertEquals(Set.of("manager", "buyer"), u._getRoles());
		// Recursion from the memberOf groups reaches Admins as well.
		dir.setRecursiveGroups(true);
		assertEquals(Set.of("Staff", "Admins"), dir.findUser(JOHN).getGroups());
	}

	@Test
	void activeDirectorySchema() throws Exception {
		UserDirLdap dir = dir(new UserDirLdap.ActiveDirectorySchema());
		// JNDI reads objectSid as text unless told it is binary
		dir.setProperties(Map.of("java.naming.ldap.attributes.binary", "objectSid"));
		dir.beanInitialize();
		UserImpl u = dir.findUserByLoginId("aduser");
		assertEquals("cn=Ad User,ou=people,o=org", u.getDn());
		// The binary objectSid is expected back in its textual form.
		assertEquals("S-1-5-21-1004336348-1177238915-682003330-1013", u._getAttributes().get("objectsid"));
		assertEquals("ad@pelmerio.test", u._getAttributes().get("email"));
		// John is no AD user
		assertNull(dir.findUserByLoginId("John Doe"));
	}

	@Test
	void unknownUsers() throws Exception {
		UserDirLdap dir = dir();
		String dn = "cn=Nobody,ou=people,o=org";
		assertNull(dir.findUser(dn));
		dir.setAllowUnknownUsers(true);
		// With unknown users allowed, a DN with no entry yields a user built from the DN alone,
		// its cn taken from the first name component.
		UserImpl u = dir.findUser(dn);
		assertEquals(dn, u.getDn());
		assertEquals("Nobody", u._getAttributes().get("cn"));
	}

	@Test
	void staticRoles() throws Exception {
		UserRoleStatic roles = new UserRoleStatic();
		// For JOHN, Owner matches the upper-case user pattern and Admin matches group Admins
		// through adm?ns after recursion. For the cn=jane entry, which has no groups, Owner and
		// Guest match only through cn=jane*.
		roles.setRoles(new UserRoleStatic.Role[] {
			role("Owner", new String[] {"cn=jane*", "CN=JOHN DOE,*"}, new String[] {"Staff"}),
			role("Admin", null, new String[] {"nobody", "adm?ns"}),
			role("Guest", new String[] {"cn=jane*"}, new String[] {"guests"})});
		UserDirLdap dir = dir(new LdapSchema());
		dir.setLoadGroups(true);
		dir.setRecursiveGroups(true);
		dir.setRoleProviders(new UserRoleProvider[] {roles});
		dir.beanInitialize();
		assertEquals(Set.of("owner", "admin"), dir.findUser(JOHN)._getRoles());
		assertEquals(Set.of("owner", "guest"), dir.findUser("cn=Jane Roe,ou=people,o=org")._getRoles());
	}
}
