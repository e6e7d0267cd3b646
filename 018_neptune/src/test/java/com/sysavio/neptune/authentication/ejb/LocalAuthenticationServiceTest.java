/*
 * Tests LocalAuthenticationService without a container. setUp builds two users in a map and fills
 * the service's fields with an EJBRoleGenerator and a proxy EntityManager. The proxy allows only
 * createNamedQuery for User.FindByUserName and returns a Query proxy that records setParameter
 * values. Any other call on that query answers with the user stored under the "userName"
 * parameter, or throws NoResultException when there is none. The test then checks a successful
 * login and the failure messages for a wrong password, an inactive user, an unknown user and a
 * blank password.
 */
package com.sysavio.neptune.authentication.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysavio.neptune.authentication.entity.IAuthenticationResponse;
import com.sysavio.neptune.authentication.entity.IRole;
import com.sysavio.neptune.authorization.ejb.EJBRoleGenerator;
import com.sysavio.neptune.realm.persist.Module;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.User;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.junit.Before;
import org.junit.Test;

/**
 * Logs in against the database realm; the users table is a map behind the named query.
 */
public class LocalAuthenticationServiceTest {

    /**
     * Keyed by user name; it plays the users table that the named query reads.
     */
    private final Map<String, User> users = new HashMap<String, User>();
    private LocalAuthenticationService service;

    @Before
    public void setUp() {
        Module module = new Module("UserTasks", "User Tasks");
        module.addPermission(new Permission("PerformTask", "Perform Task"));
        // The role holds the single PerformTask permission, which the role generator reports as
        // "UserTasks_PerformTask".
        Role role = new Role("Operator", "Operators", Collections.singleton(module.getPermissions().get(0)));
        User active = new User("jdoe", "secret");
        active.setRoles(Collections.singleton(role));
        users.put("jdoe", active);
        User inactive = new User("old", "secret");
        // Stored but inactive; the assertion on "old" shows the service answers as it does for a
        // name that does not exist.
        inactive.setActive(false);
        users.put("old", inactive);

        service = new LocalAuthenticationService();
        service.roleGenerator = new EJBRoleGenerator();
        service.entityManager = entityManager();
    }

    @Test
    public void authenticatesAgainstStoredUsers() {
        IAuthenticationResponse ok = service.authenticateUser("jdoe", "secret");
        assertTrue(ok.isAuthenticationSuccessful());
        IRole role = ok.getAuthenticatedUser().getRoles().iterator().next();
        // The generated role name is the module name and the permission name joined by an
        // underscore.
        assertEquals("UserTasks_PerformTask", role.getName());

        IAuthenticationResponse wrong = service.authenticateUser("jdoe", "guess");
        assertFalse(wrong.isAuthenticationSuccessful());
        assertEquals("The password is incorrect.", wrong.getFailureMessage());
        assertEquals("The user name does not exist.", service.authenticateUser("old", "secret").getFailureMessage());
        assertEquals("The user name does not exist.", service.authenticateUser("nobody", "secret").getFailureMessage());
        // A password of a single space counts as blank.
        assertEquals("The password cannot be null / blank.", service.authenticateUser("jdoe", " ").getFailureMessage());
    }

    private EntityManager entityManager() {
        return (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EntityManager.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Any other EntityManager call fails the test at once, which holds the service
                    // to this one named query.
                    assertEquals("createNamedQuery", method.getName());
                    assertEquals("User.FindByUserName", args[0]);
                    return query();
                }
            });
    }

    private Query query() {
        // A new map for each query, so the parameters of one login never reach the next.
        final Map<String, Object> parameters = new HashMap<String, Object>();
        return (Query) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Query.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("setParameter")) {
                        parameters.put((String) args[0], args[1]);
                        // Returning the proxy itself lets chained calls such as
                        // setParameter(...).getSingleResult() act on the same query and parameter
                        // map.
                        return proxy;
                    }
                    // Every method except setParameter gives the same lookup; a name that is
                    // missing throws NoResultException, as JPA's getSingleResult does when no row
                    // matches.
                    User user = users.get(parameters.get("userName"));
                    if (user == null) {
                        throw new NoResultException();
                    }
                    return user;
                }
            });
    }
}
