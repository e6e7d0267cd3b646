/*
 * Deploys the realm, stores an operator who holds only Home_Dashboard, logs in through
 * RealmContainer and asks the AuthorizationService bean about that caller. The held permission
 * must be granted and UserTasks_PerformTask refused.
 */
package com.sysavio.neptune.authorization.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysavio.neptune.RealmTestSupport;
import com.sysavio.neptune.authorization.service.IAuthorizationService;

import org.junit.After;
import org.junit.Test;

import stubs.neptune.RealmContainer;

/**
 * Checks a logged-in user's permission on a module through cms/AuthorizationService/local.
 */
public class PermissionCheckTest {

    @After
    public void tearDown() {
        // Logs out after each test so the operator's login does not carry over to other tests.
        RealmContainer.logout();
    }

    @Test
    public void checksTheCallersPermissionOnAModule() throws Exception {
        RealmTestSupport.deploy();
        RealmTestSupport.storeUser("operator", "secret", null, "Home_Dashboard");
        IAuthorizationService authorization = RealmTestSupport.lookup("AuthorizationService", IAuthorizationService.class);

        assertTrue(RealmContainer.login("operator", "secret").isAuthenticationSuccessful());
        // The bean takes the user name from the login just above, not from a parameter.
        assertEquals("operator", authorization.getUserName());
        assertTrue(authorization.isAuthorized("Home", "Dashboard"));
        assertFalse(authorization.isAuthorized("UserTasks", "PerformTask"));
    }
}
