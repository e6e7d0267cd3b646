/*
 * Drives ModuleSynchronizer.synchronize with an EntityManager proxy that records persist and
 * remove calls. Every query returns a Query proxy whose getResultList gives the stored modules for
 * Module.FindAll and the single role for any other query. ReportingModuleProvider supplies the
 * declared modules. It is registered in a META-INF/services file in a temporary directory and
 * reached through a class loader set as the thread's context loader only during the call. The
 * assertions check that only the valid new module is persisted, that the undeclared Legacy module
 * is removed, and that its permission is taken off both the module and the role.
 */
package com.sysavio.neptune.authorization.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.neptune.authorization.entity.BasicModule;
import com.sysavio.neptune.authorization.entity.BasicPermission;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.service.IModuleProvider;
import com.sysavio.neptune.realm.persist.Module;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.realm.persist.Role;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.junit.Test;

/**
 * Synchronizes the stored modules with those the application declares: a new module is stored, an
 * invalid one is left out, and one no longer declared is removed along with its role grants.
 */
public class ModuleSynchronizerTest {

    /** The application's module provider, found through META-INF/services. */
    public static class ReportingModuleProvider implements IModuleProvider {
        /**
         * Returns one valid module and one named "bad-name"; the assertions expect only Reporting
         * to be persisted, so the second is rejected.
         */
        public Collection<IModule> getModules() {
            BasicModule reporting = new BasicModule("Reporting", "Reporting");
            reporting.getPermissions().add(new BasicPermission("View", "View reports", "Reporting"));
            BasicModule invalid = new BasicModule("bad-name", "Bad");
            invalid.getPermissions().add(new BasicPermission("View", "View", "bad-name"));
            return Arrays.<IModule>asList(reporting, invalid);
        }
    }

    /**
     * The modules that Module.FindAll returns, standing for the stored table.
     */
    private final List<Module> stored = new ArrayList<Module>();
    /**
     * Every entity passed to persist, in call order.
     */
    private final List<Object> persisted = new ArrayList<Object>();
    /**
     * Every entity passed to remove, in call order.
     */
    private final List<Object> removed = new ArrayList<Object>();

    @Test
    public void synchronizesDeclaredModules() throws Exception {
        Module legacy = new Module("Legacy", "Legacy");
        Permission old = new Permission("Use", "Use");
        // Both entities get ids, as entities read from the database would have.
        old.setId(5L);
        legacy.addPermission(old);
        legacy.setId(1L);
        stored.add(legacy);
        // The permission set must be mutable because the synchronizer removes the permission from
        // the role; a Collections.singleton set would throw UnsupportedOperationException on
        // remove.
        final Role role = new Role("Operator", "Operators", new HashSet<Permission>(Collections.singleton(old)));

        ModuleSynchronizer synchronizer = new ModuleSynchronizer();
        synchronizer.entityManager = (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {EntityManager.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("persist")) {
                        persisted.add(args[0]);
                        return null;
                    }
                    if (method.getName().equals("remove")) {
                        removed.add(args[0]);
                        return null;
                    }
                    // Any query other than Module.FindAll, whatever its name, returns the single
                    // role, so a role lookup made while removing Legacy finds it.
                    final List<?> result = args[0].equals("Module.FindAll") ? stored : Collections.singletonList(role);
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Query.class},
                        new InvocationHandler() {
                            public Object invoke(Object query, Method queryMethod, Object[] queryArgs) {
                                // Every other Query method, setParameter included, returns the
                                // query itself so that chained calls keep working.
                                return queryMethod.getName().equals("getResultList") ? result : query;
                            }
                        });
                }
            });

        // Saved so the finally block can restore it; otherwise later code on this thread would
        // still see the temporary provider.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // Provider lookups that go through the context class loader, as ServiceLoader.load(Class)
        // does, see only this registration.
        Thread.currentThread().setContextClassLoader(providerLoader());
        try {
            synchronizer.synchronize();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }

        assertEquals(1, persisted.size());
        Module reporting = (Module) persisted.get(0);
        assertEquals("Reporting", reporting.getName());
        assertEquals("View", reporting.getPermissions().get(0).getName());
        // Only Legacy is removed; the role stays and merely loses the permission.
        assertEquals(Collections.<Object>singletonList(legacy), removed);
        assertTrue(role.getPermissions().isEmpty());
        assertTrue(legacy.getPermissions().isEmpty());
    }

    private ClassLoader providerLoader() throws Exception {
        // A new temporary directory each run serves as the loader's only root.
        Path root = Files.createTempDirectory("providers");
        File services = root.resolve("META-INF/services").toFile();
        services.mkdirs();
        // The service file is named after the interface and holds the implementing class's binary
        // name, with '$' for the nested class.
        Files.write(new File(services, IModuleProvider.class.getName()).toPath(),
            ReportingModuleProvider.class.getName().getBytes("UTF-8"));
        // Only this provider is declared, whatever else the class path declares.
        return new URLClassLoader(new URL[] {root.toUri().toURL()}, getClass().getClassLoader()) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                // findResources searches only this loader's own URL and skips the parent-first
                // search that getResources normally makes.
                return findResources(name);
            }
        };
    }
}
