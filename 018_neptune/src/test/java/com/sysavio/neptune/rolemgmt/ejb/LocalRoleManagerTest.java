package com.sysavio.neptune.rolemgmt.ejb;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.neptune.RealmTestSupport;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.rolemgmt.service.internal.IInternalRoleManager;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBAccessException;

import org.junit.After;
import org.junit.Test;

import stubs.neptune.RealmContainer;

/**
 * Adds and lists roles through the role manager, as a user who may and as one who may not.
 */
public class LocalRoleManagerTest {

    @After
    public void tearDown() {
        RealmContainer.logout();
    }

    @Test
    public void addsAndListsRoles() throws Exception {
        RealmTestSupport.deploy();
        IInternalRoleManager roleManager = RealmTestSupport.lookup("LocalRoleManager", IInternalRoleManager.class);

        RealmContainer.login("admin", "admin");
        roleManager.createRole(new Role("Operators", "Work-order operators"));
        List<String> names = new ArrayList<String>();
        for (Role role : roleManager.getRoles()) {
            names.add(role.getName());
        }
        assertTrue(names.toString(), names.contains("Operators"));

        RealmTestSupport.storeUser("viewer", "secret", null, "RoleManagement_View");
        RealmContainer.login("viewer", "secret");
        try {
            roleManager.createRole(new Role("Others", "Not allowed"));
            fail("A user without RoleManagement_Create added a role");
        } catch (EJBAccessException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("RoleManagement_Create"));
        }
    }
}
