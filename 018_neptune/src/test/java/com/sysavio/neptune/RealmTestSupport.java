/*
 * Prepares one shared realm deployment for all the tests in the JVM. deploy recreates a scratch
 * PostgreSQL database and points the product directory at a temporary copy that holds only the
 * auth configuration. It then starts the container, stores the administrator and restores the
 * system properties. The deployed flag makes every later call return at once. storeUser works
 * through the deployed user manager bean found by lookup, while storeRole writes through its own
 * JPA persistence unit on the same database URL, so deploy must run before either of them.
 */
package com.sysavio.neptune;

import com.sysavio.neptune.realm.persist.Module;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.usermgmt.service.IUserManager;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import stubs.neptune.RealmContainer;

/**
 * Deploys the realm's beans once for the tests, on a database of their own in the local PostgreSQL, with the
 * modules of the program's conf/workflow/auth.xml. Stores user "admin" (password "admin"), who holds the
 * permissions that the tests use.
 */
public final class RealmTestSupport {

    /**
     * Base URL only: the database name is appended, so SERVER + "postgres" reaches the maintenance
     * database that is used to drop and create the test one.
     */
    private static final String SERVER = "jdbc:postgresql://localhost:5432/";
    private static final String DATABASE = "neptune_realm_test";
    /**
     * Set only after a deploy that ran to the end; a deploy that throws leaves it false, so the
     * next test drops and rebuilds the database again.
     */
    private static boolean deployed;

    private RealmTestSupport() {
    }

    /**
     * Synchronized so that two callers cannot drop and create the database at the same time or
     * both start the container.
     */
    public static synchronized void deploy() throws Exception {
        if (deployed) {
            return;
        }
        try (Connection connection = DriverManager.getConnection(SERVER + "postgres", "postgres", "");
            Statement statement = connection.createStatement()) {
            // Dropping first means each JVM run starts on an empty database, with no users left
            // from an earlier run.
            statement.execute("DROP DATABASE IF EXISTS " + DATABASE);
            statement.execute("CREATE DATABASE " + DATABASE);
        }
        File product = Files.createTempDirectory("product").toFile();
        File conf = new File(product, "conf/workflow");
        conf.mkdirs();
        // Remembered so the finally block can put the property back once the container has read
        // the copy.
        String productDir = System.getProperty("com.sysavio.cms.product.dir");
        Files.copy(new File(productDir, "conf/workflow/auth.xml").toPath(), new File(conf, "auth.xml").toPath());
        // The container reads its configuration from this temporary directory while it starts, so
        // only the modules of auth.xml are loaded.
        System.setProperty("com.sysavio.cms.product.dir", product.getPath());
        // Holds only while the container starts and the administrator is stored; the finally block
        // clears it again.
        System.setProperty("hibernate.connection.url", SERVER + DATABASE);
        try {
            new RealmContainer().start();
            storeAdministrator();
        } finally {
            // Uses restore rather than setProperty because the original value may have been null,
            // and System.setProperty rejects a null value.
            restore("com.sysavio.cms.product.dir", productDir);
            System.clearProperty("hibernate.connection.url");
        }
        deployed = true;
    }

    /** The bean bound at cms/<bean>/local. */
    public static <T> T lookup(String bean, Class<T> type) throws NamingException {
        InitialContext context = new InitialContext();
        try {
            // type.cast throws ClassCastException at once if the bound object is not of the
            // requested type.
            return type.cast(context.lookup("cms/" + bean + "/local"));
        } finally {
            context.close();
        }
    }

    /**
     * Stores the user through the user manager, with a role holding the permissions (module_permission), unless
     * the user is stored already.
     */
    public static User storeUser(String userName, String password, String externalKey, String... permissions)
        throws Exception {
        IUserManager userManager = lookup("UserManager", IUserManager.class);
        // An existing user is returned as stored, and the password, key and permissions passed in
        // are ignored, so callers can repeat a name without creating a duplicate.
        if (userManager.getUser(userName) != null) {
            return userManager.getUser(userName);
        }
        // Each new user gets a role of its own, named after the user: "jdoe" gets "jdoeRole".
        Role role = storeRole(userName + "Role", permissions);
        User user = new User(userName, password);
        user.setExternalKey(externalKey);
        user.setRoles(Collections.singleton(role));
        return userManager.createUser(user);
    }

    /** Stores a role as an installer does, straight into the realm's database. */
    private static Role storeRole(String name, String... permissions) {
        // A fresh factory on each call, closed in the finally block, so nothing from the role
        // write stays open afterwards.
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("NeptuneRealm",
            Collections.singletonMap("hibernate.connection.url", SERVER + DATABASE));
        EntityManager entityManager = factory.createEntityManager();
        try {
            entityManager.getTransaction().begin();
            Set<Permission> granted = new HashSet<Permission>();
            for (String permission : permissions) {
                // Each entry is a module name and a permission name joined by an underscore:
                // "UserTasks_PerformTask" splits into module "UserTasks" and permission
                // "PerformTask". An unknown module makes getSingleResult throw NoResultException.
                String[] names = permission.split("_");
                Module module = (Module) entityManager.createNamedQuery("Module.FindByName")
                    .setParameter("name", names[0]).getSingleResult();
                for (Permission candidate : module.getPermissions()) {
                    // A permission name that matches nothing in the module is skipped, so the role
                    // holds only the names that matched.
                    if (candidate.getName().equals(names[1])) {
                        granted.add(candidate);
                    }
                }
            }
            Role role = new Role(name, name, granted);
            entityManager.persist(role);
            // Committed before returning, so the user manager sees the role when it stores the
            // user.
            entityManager.getTransaction().commit();
            return role;
        } finally {
            entityManager.close();
            factory.close();
        }
    }

    private static void storeAdministrator() throws Exception {
        // These are the permissions that the tests need when they log in as admin, such as
        // RoleManagement_Create for adding roles.
        storeUser("admin", "admin", null, "Home_Dashboard", "UserTasks_PerformTask", "SystemMonitor_NameService",
            "WorkOrders_PauseAndResume", "RoleManagement_View", "RoleManagement_Create");
    }

    /**
     * Puts a property back as it was, clearing it when it had no value before.
     */
    private static void restore(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }
}
