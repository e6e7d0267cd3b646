/*
 * Runs logins against the deployed realm that RealmTestSupport sets up. The database case stores a
 * user and logs in through RealmContainer. The LDAP case starts an in-memory UnboundID directory
 * on a free loopback port, points java.naming.provider.url at it and calls the
 * LdapAuthenticationService bean directly. Role names are compared as sets, and each test logs out
 * afterwards so the next one starts with no caller.
 */
package com.sysavio.neptune.authentication.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysavio.neptune.RealmTestSupport;
import com.sysavio.neptune.authentication.entity.IAuthenticationResponse;
import com.sysavio.neptune.authentication.entity.IRole;
import com.sysavio.neptune.authentication.service.internal.IExternalAuthenticationService;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.neptune.RealmContainer;

/**
 * Logs in against the database realm and against the LDAP realm, with users stored through the user manager.
 */
public class RealmLoginTest {

    @Before
    public void setUp() throws Exception {
        // deploy returns at once after its first run, so the database is built once per JVM.
        RealmTestSupport.deploy();
    }

    @After
    public void tearDown() {
        // Clears the login so one test's caller does not carry over into the next test.
        RealmContainer.logout();
    }

    @Test
    public void logsInAgainstTheDatabaseRealm() throws Exception {
        // A repeat call in the same run returns the stored jdoe unchanged.
        RealmTestSupport.storeUser("jdoe", "secret", null, "UserTasks_PerformTask");

        IAuthenticationResponse response = RealmContainer.login("jdoe", "secret");
        assertTrue(response.getFailureMessage(), response.isAuthenticationSuccessful());
        // Compared as sets, so the order in which getRoles returns the roles does not matter.
        assertEquals(roles("UserTasks_PerformTask"), roleNames(response));
        assertEquals("The password is incorrect.", RealmContainer.login("jdoe", "guess").getFailureMessage());
    }

    @Test
    public void logsInAgainstTheLdapRealm() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system choose a free port, which getListenPort reads back below.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=People,dc=example,dc=com", "objectClass: organizationalUnit", "ou: People");
        // The directory checks binds against userPassword, so "ldap-secret" is the password that
        // succeeds.
        directory.add("dn: uid=jsmith,ou=People,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jsmith",
            "cn: John Smith", "sn: Smith", "userPassword: ldap-secret");
        directory.startListening();
        // Cleared in the finally block so later tests do not point at a directory that has been
        // shut down.
        System.setProperty("java.naming.provider.url", "ldap://localhost:" + directory.getListenPort());
        try {
            // No password is stored in the database; the external key is jsmith's DN, and the
            // assertion below expects the stored Home_Dashboard role.
            RealmTestSupport.storeUser("jsmith", null, "uid=jsmith,ou=People,dc=example,dc=com", "Home_Dashboard");
            IExternalAuthenticationService ldapRealm =
                RealmTestSupport.lookup("LdapAuthenticationService", IExternalAuthenticationService.class);

            IAuthenticationResponse response = ldapRealm.authenticateUser("jsmith", "ldap-secret");
            assertTrue(response.getFailureMessage(), response.isAuthenticationSuccessful());
            assertEquals("jsmith", response.getAuthenticatedUser().getUserName());
            assertEquals(roles("Home_Dashboard"), roleNames(response));
            assertFalse(ldapRealm.authenticateUser("jsmith", "guess").isAuthenticationSuccessful());
        } finally {
            System.clearProperty("java.naming.provider.url");
            // true also closes any open client connections before the listener stops.
            directory.shutDown(true);
        }
    }

    private static Set<String> roleNames(IAuthenticationResponse response) {
        Set<String> names = new HashSet<String>();
        for (IRole role : response.getAuthenticatedUser().getRoles()) {
            names.add(role.getName());
        }
        return names;
    }

    /**
     * Collected into a set, so duplicate names collapse.
     */
    private static Set<String> roles(String... names) {
        Set<String> roles = new HashSet<String>();
        for (String name : names) {
            roles.add(name);
        }
        return roles;
    }
}
