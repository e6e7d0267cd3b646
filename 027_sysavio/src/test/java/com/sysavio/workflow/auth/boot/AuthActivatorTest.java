package com.sysavio.workflow.auth.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.security.auth.UserPrincipal;
import com.sysavio.neptune.RealmTestSupport;
import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.auth.ICredentialsManager;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Starts the auth plug-in in the host, which hands it the configuration service: the credentials manager reads the
 * installed workflow/auth.xml and resolves the rights of a user of the realm.
 */
public class AuthActivatorTest {

    @Test
    public void startsTheCredentialsManagerOnTheInstalledAuthFile() throws Exception {
        RealmTestSupport.deploy();
        Activator activator = new Activator();
        activator.start();
        try {
            ICredentialsManager manager = ServiceRegistry.getDefault().lookup("WORKFLOW_CREDENTIALS_MANAGER");
            Credentials credentials = manager.getCredentials(new UserPrincipal("admin"));
            assertEquals(new HashSet<String>(Arrays.asList("/workflow/dashboardview.do", "/workflow/wfstask.do",
                "/workflow/userTasksAction.do", "/workflow/corba/nameService.do", "/workflow/pauseResumeAction.do")),
                credentials.getActions());
        } finally {
            activator.stop();
        }
        assertNull(ServiceRegistry.getDefault().lookup("WORKFLOW_CREDENTIALS_MANAGER"));
    }
}
