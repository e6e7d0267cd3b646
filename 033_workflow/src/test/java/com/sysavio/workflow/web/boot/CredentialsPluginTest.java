/*
 * Checks how user role sets from a stub SSO provider become the allowed actions of an auth file.
 * The first test starts the Platform and drives the boot listener's private start method by
 * reflection. It then fetches the registered manager and checks its actions. The other two tests
 * build the manager directly from a one-module temporary auth file. They cover a role set without
 * an underscore and a signed-in user with its own token.
 */
package com.sysavio.workflow.web.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.auth.ICredentialsManager;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.web.security.SSOPrincipal;
import com.sysavio.workflow.web.util.CredentialsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import javax.servlet.ServletContext;

import org.junit.Test;

import stubs.sso.SsoProvider;

/**
 * Behind the licence check the boot listener starts the credentials manager that the console's
 * plug-in names: the one that maps the user's Neptune role sets to the actions of auth.xml.
 */
public class CredentialsPluginTest {

	@Test
	public void credentialsComeFromTheUserServiceThroughTheUiPlugin() throws Exception {
		SsoProvider sso = new SsoProvider(0);
		// The value holds the password, then the user's role sets, comma-separated; a role set
		// such as WorkOrderManagement_View names a module and a permission of the auth file.
		sso.addUser("USERNAME", "PASSWORD,WorkOrderManagement_View");
		sso.start();
		File activators = File.createTempFile("activator", ".xml");
		Files.write(activators.toPath(), "<activators/>".getBytes("UTF-8"));
		// An empty activator list starts the Platform with no plug-ins, giving the listener a
		// running Platform to register the manager in.
		Platform.getPlatform().start(activators.getPath());
		try {
			// What the listener does once the licence is valid: keep the context, start the manager.
			Field context = LifecycleListener.class.getDeclaredField("context");
			context.setAccessible(true);
			// The context proxy answers only the SSO host parameter, with the stub's address;
			// every other call returns null.
			context.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
					(p, m, a) -> "getInitParameter".equals(m.getName()) && "neptune_sso_oauth2_provider_host".equals(a[0])
							? sso.getAddress() : null));
			Method start = LifecycleListener.class.getDeclaredMethod("startCredentialsManager");
			start.setAccessible(true);
			start.invoke(new LifecycleListener());

			ICredentialsManager manager = (ICredentialsManager) ServiceRegistry.getDefault().lookup("WORKFLOW_CREDENTIALS_MANAGER");
			assertEquals(CredentialsManager.class, manager.getClass());
			Credentials credentials = manager.getCredentials(() -> "USERNAME");
			// Here the actions come from the product's own auth file and carry the /workflow
			// prefix.
			assertTrue(credentials.getActions().contains("/workflow/workOrderSearch.do"));
			// Only the View role set is held, so an administration action must be absent.
			assertTrue(!credentials.getActions().contains("/workflow/user/listUsers.do"));
		} finally {
			Platform.getPlatform().stop(activators.getPath());
			sso.stop();
		}
	}

	@Test
	public void aRoleSetWithoutUnderscoreLeavesTheOtherRoleSetsTheirRights() throws Exception {
		SsoProvider sso = new SsoProvider(0);
		// Operators has no underscore, so it matches no module and permission; the test expects
		// the other role set to keep its single action.
		sso.addUser("USERNAME", "PASSWORD,Operators,WorkOrderManagement_View");
		sso.start();
		File authFile = File.createTempFile("auth", ".xml");
		authFile.deleteOnExit();
		Files.write(authFile.toPath(), ("<authorization><module name=\"WorkOrderManagement\"><permission name=\"View\">"
				+ "<action url=\"/workOrderSearch.do\"/></permission></module></authorization>").getBytes("UTF-8"));
		try {
			// Takes the list of auth files, a name, and the SSO address.
			CredentialsManager manager = new CredentialsManager(Collections.singletonList(authFile), "credentials", sso.getAddress());
			manager.start();
			assertEquals(Collections.singleton("/workOrderSearch.do"), manager.getCredentials(() -> "USERNAME").getActions());
		} finally {
			sso.stop();
		}
	}

	@Test
	public void aSignedInUserGetsTheRightsOfItsOwnRoleSets() throws Exception {
		SsoProvider sso = new SsoProvider(0);
		sso.addUser("USERNAME", "PASSWORD,WorkOrderManagement_View,Administration_Home");
		sso.addUser("alice", "secret,WorkOrderManagement_View");
		sso.start();
		File authFile = File.createTempFile("auth", ".xml");
		authFile.deleteOnExit();
		Files.write(authFile.toPath(), ("<authorization><module name=\"WorkOrderManagement\"><permission name=\"View\">"
				+ "<action url=\"/workOrderSearch.do\"/></permission></module><module name=\"Administration\">"
				+ "<permission name=\"Home\"><action url=\"/user/listUsers.do\"/></permission></module></authorization>")
				.getBytes("UTF-8"));
		try {
			// Signs in with response_type=token, whose answer is a redirect that carries the
			// access token.
			HttpURLConnection signIn = (HttpURLConnection) new URL(sso.getAddress()
					+ "/provider/oauth/authorize?client_id=workflow&response_type=token&redirect_uri=http://localhost/back").openConnection();
			// Redirects are not followed, so the Location header holding the token can be read.
			signIn.setInstanceFollowRedirects(false);
			signIn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes("UTF-8")));
			// Keeps everything after "access_token=", so the token must be the last part of the
			// Location value.
			String token = signIn.getHeaderField("Location").replaceFirst(".*access_token=", "");
			CredentialsManager manager = new CredentialsManager(Collections.singletonList(authFile), "credentials", sso.getAddress());
			manager.start();
			// The principal carries the second user's token, so only its View role set counts, not
			// the first user's Administration_Home.
			assertEquals(Collections.singleton("/workOrderSearch.do"), manager.getCredentials(new SSOPrincipal("alice", token)).getActions());
		} finally {
			sso.stop();
		}
	}
}
