/*
 * Drives UserManager against an EntityManager built as a dynamic proxy over the users and roles
 * maps, so each persist, find and query the manager issues is answered from those maps. setUp
 * stores one role that carries two permissions of one module, then sets the manager's role
 * generator and entity manager fields directly. The test creates users, expects
 * ValidationException for a duplicate name and for an unstored role, and checks that role sets
 * come back as module_permission names. The entity manager proxy throws
 * UnsupportedOperationException for any method other than persist, find, createNamedQuery and
 * createQuery.
 */
package com.sysavio.neptune.usermgmt.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.neptune.authorization.ejb.EJBRoleGenerator;
import com.sysavio.neptune.realm.persist.Module;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.validation.ValidationException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.junit.Before;
import org.junit.Test;

/**
 * Creates users with roles and reads their "module_permission" role sets, as the workflow
 * credentials manager does. The realm tables are maps behind the entity manager.
 */
public class UserManagerTest {

    /**
     * Users are keyed by the id the persist handler assigns; roles are keyed by the id set in
     * setUp.
     */
    private final Map<Long, User> users = new HashMap<Long, User>();
    private final Map<Long, Role> roles = new HashMap<Long, Role>();
    private UserManager manager;
    private Role operator;

    @Before
    public void setUp() {
        Module module = new Module("UserTasks", "User Tasks");
        module.addPermission(new Permission("PerformTask", "Perform Task"));
        module.addPermission(new Permission("PerformOthersTasks", "Perform Others Tasks"));
        // The role gets a new set holding both of the module's permissions, which is why two role
        // names are expected for jdoe.
        operator = new Role("Operator", "Operators", new java.util.HashSet<Permission>(module.getPermissions()));
        // The id matches the roles map key, so a find of Role.class with 1L returns this role.
        operator.setId(1L);
        roles.put(1L, operator);

        manager = new UserManager();
        // Both fields are assigned without setters; JUnit runs setUp before each test, so every
        // test gets a new manager over new maps.
        manager.roleGenerator = new EJBRoleGenerator();
        manager.entityManager = entityManager();
    }

    @Test
    public void createsUsersAndReadsTheirRoleSets() throws Exception {
        User user = new User("jdoe", "secret");
        user.setRoles(Collections.singleton(operator));
        // The first persisted user gets id 1.
        manager.createUser(user);

        try {
            manager.createUser(new User("jdoe", "other"));
            fail("duplicate user name accepted");
        } catch (ValidationException expected) {
        }
        try {
            User unknownRole = new User("ann", "pw");
            // The Ghost role is never put in the roles map, so no find can return it.
            unknownRole.setRoles(Collections.singleton(new Role("Ghost", "not stored")));
            manager.createUser(unknownRole);
            fail("unstored role accepted");
        } catch (ValidationException expected) {
        }
        // Bob has no roles; together with jdoe this makes the two users counted below.
        manager.createUser(new User("bob", "pw"));

        User stored = manager.getUser("jdoe");
        // The map is read with the User that getUser returned, which is the same object the query
        // handler returns from the users map.
        Map<User, Set<String>> roleSets = manager.getUsersAndRoleSets("jdoe");
        assertEquals(1, roleSets.size());
        Set<String> roleNames = roleSets.get(stored);
        assertEquals(2, roleNames.size());
        assertTrue(roleNames.contains("UserTasks_PerformTask"));
        assertTrue(roleNames.contains("UserTasks_PerformOthersTasks"));
        // A null name puts null under userName, and null matches every user, so both jdoe and bob
        // are returned.
        assertEquals(2, manager.getUsersAndRoleSets(null).size());
        // The rejected user was never persisted, so a lookup by name finds nothing.
        assertNull(manager.getUser("ann"));
    }

    private EntityManager entityManager() {
        return (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EntityManager.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if (name.equals("persist")) {
                        User user = (User) args[0];
                        // Ids follow the map size: the first persist gets 1, the second 2. They
                        // stay distinct only because entries are never removed.
                        user.setId((long) users.size() + 1);
                        users.put(user.getId(), user);
                        return null;
                    }
                    if (name.equals("find")) {
                        // A find for Role.class reads the roles map, and a find for any other
                        // class reads users, with args[1] as the id.
                        return (args[0] == Role.class) ? roles.get(args[1]) : users.get(args[1]);
                    }
                    if (name.equals("createNamedQuery") || name.equals("createQuery")) {
                        // Each call builds a new query with its own parameter map, so parameters
                        // set on one query do not carry over to the next.
                        return query();
                    }
                    throw new UnsupportedOperationException(name);
                }
            });
    }

    /**
     * Answers the user queries of the manager: by user name, and all users or those whose name
     * matches a LIKE pattern without wildcards.
     */
    private Query query() {
        final Map<String, Object> parameters = new HashMap<String, Object>();
        return (Query) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Query.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if (name.equals("setParameter")) {
                        parameters.put((String) args[0], args[1]);
                        // Returning the proxy lets setParameter calls be chained.
                        return proxy;
                    }
                    if (name.equals("setFirstResult") || name.equals("setMaxResults")) {
                        return proxy;
                    }
                    // Every other method, such as getResultList or getSingleResult, runs this
                    // filter. The filter compares names with equals and ignores wildcards.
                    List<User> matches = new ArrayList<User>();
                    for (User user : users.values()) {
                        Object userName = parameters.get("userName");
                        // A missing or null userName parameter matches every user.
                        if (userName == null || userName.equals(user.getUserName())) {
                            matches.add(user);
                        }
                    }
                    if (name.equals("getSingleResult")) {
                        // The count is returned as a Long, as a COUNT query gives. For example,
                        // after jdoe is stored, a query for "jdoe" returns 1L.
                        return Long.valueOf(matches.size());
                    }
                    return matches;
                }
            });
    }
}
