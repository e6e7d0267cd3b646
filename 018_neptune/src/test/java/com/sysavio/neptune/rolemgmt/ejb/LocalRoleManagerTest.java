package com.sysavio.neptune.rolemgmt.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.cms.portal.util.paging.PageSource;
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
 * Adds and lists roles through the role manager, as a user who may and as one who may not; the
 * role list is paged and sorted by the woven paging aspect.
 */
public class LocalRoleManagerTest {

    /** One page of roles, as the portal's role pages ask the role manager for it. */
    public static class RolePage {
        private final IInternalRoleManager roleManager;
        List<Role> roles;
        int count;

        RolePage(IInternalRoleManager roleManager) {
            this.roleManager = roleManager;
        }

        public void setCount(int count) {
            this.count = count;
        }

        @PageSource(countBeanPropertyName = "count")
        public RolePage read(int start, int length, String sortBy, boolean isAscending) {
            roles = roleManager.getRoles();
            return this;
        }
    }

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
        // the paging aspect pages and sorts the role list
        roleManager.createRole(new Role("Accountants", "Work-order accountants"));
        RolePage page = new RolePage(roleManager).read(0, 1, "name", true);
        assertEquals(names.size() + 1, page.count);
        assertEquals(1, page.roles.size());
        assertEquals("Accountants", page.roles.get(0).getName());
        // a page source that fails leaves the later role lists of this thread unpaged
        try {
            new RolePage(null).read(0, 1, "name", true);
            fail("A page source without a role manager read the roles");
        } catch (NullPointerException expected) {
        }
        assertEquals(names.size() + 1, roleManager.getRoles().size());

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
