/*
 * Tests AuthorizationService outside a container by filling its fields with an EJBRoleGenerator
 * and two proxies. The SessionContext proxy answers every call with whether its first argument is
 * in callerRoles, so the caller holds only "UserTasks_PerformTask". The EntityManager proxy turns
 * every call into a Query proxy tied to the query name: Module.FindAll returns both modules, and
 * any other query looks a module up by the last parameter value set. The test covers single
 * checks, a null role, the per-module permission lists, and the roles and modules the caller
 * holds.
 */
package com.sysavio.neptune.authorization.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.realm.persist.Module;
import com.sysavio.neptune.realm.persist.Permission;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.junit.Before;
import org.junit.Test;

/**
 * Checks a caller's permissions on the stored modules; the caller holds UserTasks_PerformTask.
 */
public class AuthorizationServiceTest {

    /**
     * A mutable set; its one entry is the only role the caller holds.
     */
    private final Set<String> callerRoles = new HashSet<String>(Collections.singleton("UserTasks_PerformTask"));
    private List<Module> modules;
    private AuthorizationService service;

    @Before
    public void setUp() {
        Module userTasks = new Module("UserTasks", "User Tasks");
        userTasks.addPermission(new Permission("PerformTask", "Perform Task"));
        // A second permission that the caller lacks, so the filtered UserTasks module must leave
        // it out.
        userTasks.addPermission(new Permission("PerformOthersTasks", "Perform Others Tasks"));
        Module home = new Module("Home", "Home");
        home.addPermission(new Permission("Dashboard", "Dashboard"));
        modules = Arrays.asList(userTasks, home);

        service = new AuthorizationService();
        service.roleGenerator = new EJBRoleGenerator();
        service.sessionContext = proxy(SessionContext.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Every SessionContext method lands here and treats args[0] as the role name being
                // asked about.
                return callerRoles.contains(args[0]);
            }
        });
        service.entityManager = proxy(EntityManager.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return query((String) args[0]);
            }
        });
    }

    @Test
    public void checksPermissionsOfTheCaller() {
        assertTrue(service.isAuthorized("UserTasks", "PerformTask"));
        assertFalse(service.isAuthorized("Home", "Dashboard"));
        // A null role is not in callerRoles, so the answer is false.
        assertFalse(service.isAuthorized((String) null));

        IModule module = service.getAuthorizedPermissionsByModule("UserTasks");
        assertEquals(1, module.getPermissions().size());
        assertEquals("PerformTask", module.getPermissions().get(0).getName());
        // The assertions show null both for a module where the caller holds nothing and for a name
        // the query proxy answers with NoResultException.
        assertNull(service.getAuthorizedPermissionsByModule("Home"));
        assertNull(service.getAuthorizedPermissionsByModule("Unknown"));
        assertEquals(Collections.singleton("UserTasks_PerformTask"), service.getAuthorizedRoles());
        // Only UserTasks has a permission the caller holds, so exactly one module is returned.
        assertEquals(1, service.getAuthorizedPermissionsByModule().size());
    }

    private Query query(final String queryName) {
        // A one-element array lets the anonymous handler update the captured parameter value.
        final Object[] name = new Object[1];
        return proxy(Query.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("setParameter")) {
                    // Keeps only the value and ignores the parameter name, so the last
                    // setParameter call decides the lookup.
                    name[0] = args[1];
                    return proxy;
                }
                if (queryName.equals("Module.FindAll")) {
                    return modules;
                }
                for (Module module : modules) {
                    if (module.getName().equals(name[0])) {
                        return module;
                    }
                }
                // Matches JPA's getSingleResult when no row is found.
                throw new NoResultException();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The cast holds because the proxy implements exactly the one interface type.
        return (T) Proxy.newProxyInstance(AuthorizationServiceTest.class.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
