/*
 * Each test deploys a test realm, stores a user with permission strings, writes an authorization
 * XML to a temporary file and starts a CredentialsManager over it. It then checks the actions,
 * menus and sections resolved for that user. Permission strings take the form Module_Permission.
 * The first test shows that only granted permissions contribute entries, and the second shows that
 * a granted permission whose module is missing from the file becomes a section named with a space
 * in place of the underscore.
 */
package com.sysavio.workflow.auth;

import static org.junit.Assert.assertEquals;

import com.sun.security.auth.UserPrincipal;
import com.sysavio.neptune.RealmTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * Resolves a user's rights in the workflow console from the permissions the user manager holds for the user.
 */
public class CredentialsManagerTest {

    @Test
    public void resolvesTheUsersRightsThroughTheUserManager() throws Exception {
        RealmTestSupport.deploy();
        // Only Home_Dashboard is granted, so the UserTasks action /workOrderTask.do in the file
        // must be absent from the result.
        RealmTestSupport.storeUser("auditor", "secret", null, "Home_Dashboard");
        File authFile = File.createTempFile("auth", ".xml");
        authFile.deleteOnExit();
        Files.write(authFile.toPath(), ("<authorization>"
            + "<module name=\"Home\"><permission name=\"Dashboard\"><menu name=\"Dashboard\"/>"
            + "<action url=\"/dashboardview.do\"/><section name=\"Statistics\"/></permission></module>"
            + "<module name=\"UserTasks\"><permission name=\"PerformTask\"><action url=\"/workOrderTask.do\"/></permission>"
            + "</module></authorization>").getBytes(StandardCharsets.UTF_8));
        // The manager is built over a one-element file list and started before any lookup.
        CredentialsManager manager = new CredentialsManager(Collections.singletonList(authFile), "credentials");
        manager.start();

        Credentials credentials = manager.getCredentials(new UserPrincipal("auditor"));

        // Each set holds exactly the one entry from the granted Dashboard permission: its action
        // url, its menu name and its section name.
        assertEquals(Collections.singleton("/dashboardview.do"), credentials.getActions());
        assertEquals(Collections.singleton("Dashboard"), credentials.getMenus());
        assertEquals(Collections.singleton("Statistics"), credentials.getSections());
    }

    @Test
    public void permissionsOfAModuleMissingFromTheConfigurationBecomeItsSections() throws Exception {
        RealmTestSupport.deploy();
        // UserTasks_PerformTask has no module in this file, so it surfaces as the section
        // "UserTasks PerformTask" next to Home's Statistics.
        RealmTestSupport.storeUser("planner", "secret", null, "Home_Dashboard", "UserTasks_PerformTask");
        File authFile = File.createTempFile("auth", ".xml");
        authFile.deleteOnExit();
        Files.write(authFile.toPath(), ("<authorization><module name=\"Home\"><permission name=\"Dashboard\">"
            + "<section name=\"Statistics\"/></permission></module></authorization>").getBytes(StandardCharsets.UTF_8));
        CredentialsManager manager = new CredentialsManager(Collections.singletonList(authFile), "credentials");
        manager.start();

        assertEquals(new HashSet<String>(Arrays.asList("Statistics", "UserTasks PerformTask")),
            manager.getCredentials(new UserPrincipal("planner")).getSections());
    }
}
