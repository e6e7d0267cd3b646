/*
 * Drives the admin console end to end. One class-level setup starts Hibernate, a stub availability
 * manager, a console driver and a JDBC realm that checks SHA digests, and it also loads the UI
 * tables and seed rows. Each test then sends requests as a principal through the driver. It checks
 * forwards, redirects, request attributes, stored rows and whether the realm still authenticates.
 * The driver, realm and stub are shared by all tests, and only the session is cleared between
 * them, so rows and application attributes carry over. Tests that register a resource manager or
 * change the admin password set them back at their end.
 */
package com.evtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtario.realm.N2bbDataSourceRealm;
import com.evtario.security.RoleForm;
import com.evtario.security.SecurityManager;
import com.evtario.settings.EditSettingsForm;
import com.evtario.sysmonui.alerts.AlertHistoryBean;
import com.evtario.sysmonui.alerts.AlertManager;
import com.evtario.sysmonui.alerts.AlertPatternBean;
import com.evtario.sysmonui.availability.ServerBean;
import com.evtario.user.UserBean;
import com.evtario.user.UserForm;
import com.evtario.user.UserManager;
import com.evtario.util.DigestUtil;
import com.evtario.util.OrbManager;
import com.evtario.util.PropertyManager;
import com.sysavio.neptune.configuration.ejb.ConfigurationService;
import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.auth.Module;
import com.sysavio.workflow.auth.Permission;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.web.formbeans.ReportsForm;
import com.sysavio.workflow.web.security.SSOPrincipal;
import com.sysavio.workflow.web.util.ListPage;
import com.sysavio.workflow.web.util.N2bbException;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.MessageResources;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.availability.AvailabilityManager;
import stubs.corba.AlertServer;

/**
 * The admin console's jobs, request by request through struts-config.xml: log in, users, roles,
 * password, settings, reports, alerts and alert patterns on the alert server and server availability.
 */
public class AdminConsoleTest
{
	private static ConsoleDriver console;
	private static AvailabilityManager availability;
	private static N2bbDataSourceRealm realm;

	@BeforeClass
	public static void startConsole() throws Exception
	{
		// as the engine's start does before the authorization manager is used
		HibernateUtil.initialize();
		// The stub's URL goes into the system property before the console driver is created.
		availability = new AvailabilityManager();
		System.setProperty("AvailabilityFacade.URL", availability.start(0));
		console = new ConsoleDriver();
		try (Connection con = PropertyManager.getUIDataSource().getConnection(); Statement st = con.createStatement())
		{
			// the admin UI's tables, as shipped
			String tables = new String(AdminConsoleTest.class.getResourceAsStream("/com/evtario/ui-tables.sql").readAllBytes(), "UTF-8");
			// The schema script is sent as a single statement.
			st.execute(tables);
			// Empties these tables so that the tests start from the rows inserted below alone,
			// whatever the database held before.
			for (String table : new String[] { "users_realm", "user_data", "user_bigRole", "bigRole_role", "TTV_BIGROLEPERMISSION", "bigRole", "UI_PROPERTIES" })
				st.executeUpdate("delete from " + table);
			PreparedStatement ps = con.prepareStatement("insert into users_realm (user_name, user_pass, status, password_modified_date) values (?, ?, 1, current_timestamp)");
			for (String user : new String[] { "admin", "jdoe", "mlee" })
			{
				ps.setString(1, user);
				// The realm is set to digest "SHA" below, so storing the lower-case hex SHA digest
				// of "secret" lets each of the three users log in with "secret".
				ps.setString(2, DigestUtil.Digest("secret", "SHA"));
				ps.executeUpdate();
			}
			// the Admin role and its permissions, as shipped
			st.execute(new String(AdminConsoleTest.class.getResourceAsStream("/com/evtario/ui-data.sql").readAllBytes(), "UTF-8"));
			// Only admin gets a role. The other two users have none, which the login and SSO tests
			// use to check that listing users is refused.
			st.executeUpdate("insert into user_bigRole (user_name, bigrole) values ('admin', 'Admin')");
			// Only the two non-admin users get user_data rows, which is why the user list holds
			// two entries.
			st.executeUpdate("insert into user_data (user_name, firstname, lastname) values ('jdoe', 'John', 'Doe')");
			st.executeUpdate("insert into user_data (user_name, firstname, lastname) values ('mlee', 'Mary', 'Lee')");
		}
		// The table and column names match the rows seeded above, and start() runs only after
		// every setter.
		realm = new N2bbDataSourceRealm();
		realm.setDataSourceName("java:/neptune/datasource");
		realm.setUserTable("users_realm");
		realm.setUserNameCol("user_name");
		realm.setUserCredCol("user_pass");
		realm.setUserRoleTable("user_bigRole");
		realm.setRoleNameCol("bigrole");
		realm.setDigest("SHA");
		realm.setContainer(new org.apache.catalina.core.StandardContext());
		realm.start();
	}

	@Before
	public void newSession()
	{
		// Each test starts logged out; the database, the application attributes and the realm keep
		// what earlier tests left.
		console.session.clear();
	}

	private static Principal admin()
	{
		// Authenticates anew on every call, which depends on admin's password being "secret"; the
		// password test sets it back at its end.
		return realm.authenticate("admin", "secret");
	}

	@Test
	public void logsInAndOut() throws Exception
	{
		assertNull(realm.authenticate("admin", "wrong"));
		// With no principal, the home page gives no forward at all.
		ConsoleDriver.Result anonymous = console.request(null, "/security/home.do");
		assertNull(anonymous.forward);
		ConsoleDriver.Result home = console.request(admin(), "/security/home.do");
		assertEquals("/pages/home.jsp", home.forward);
		assertNotNull(console.session.get("credentials"));
		// once logged in, the session may do what the Admin role's permissions grant
		assertEquals("/pages/user/listUsers.jsp", console.request(admin(), "/user/listUsers.do").forward);
		assertEquals("/pages/loggedOut.jsp", console.request(admin(), "/logout.do").forward);
		assertNull(console.session.get("credentials"));
		// a user of no role logs in, and may not list users
		Principal jdoe = realm.authenticate("jdoe", "secret");
		assertEquals("/pages/home.jsp", console.request(jdoe, "/security/home.do").forward);
		// A refused request comes back as a redirect rather than a forward; only its presence is
		// checked here.
		assertNotNull(console.request(jdoe, "/user/listUsers.do").redirect);
	}

	@Test
	public void listsUsersAndRefusesAnUnknownUrl() throws Exception
	{
		ConsoleDriver.Result list = console.request(admin(), "/user/listUsers.do");
		assertEquals("/pages/user/listUsers.jsp", list.forward);
		// Two rows, because admin has no user_data row.
		assertEquals(2, ((ListPage) list.attributes.get("listPage")).getPageData().size());
		assertEquals("/pages/user/user.jsp", console.request(admin(), "/user/user.do", "actionType", "add").forward);
		// the seat licence is read from the licence file: with none, a new user that the form's checks pass is refused
		ConsoleDriver.Result saved = console.request(admin(), "/user/user.do", "actionType", "save", "userName", "asmith",
			"firstName", "Ann", "lastName", "Smith", "roleName", "Admin", "status", "1", "password", "secret1",
			"changePassword", "true", "confirmPassword", "secret1", "email", "ann@example.com", "employeeId", "E8", "department", "News", "location", "Lab");
		assertEquals("/pages/user/user.jsp", saved.forward);
		// The two texts run together because texts() appends each global error's message with no
		// separator.
		assertEquals("The user was not added.The request failed; the log tells why.", texts(saved, ActionErrors.GLOBAL_ERROR));
		assertNull(realm.authenticate("asmith", "secret1"));
		// Still two users, so the refused save stored nothing.
		assertEquals(2, ((ListPage) console.request(admin(), "/user/listUsers.do").attributes.get("listPage")).getPageData().size());
		String denied = console.request(admin(), "/nowhere.do").redirect;
		// The unknown path redirects under /workflow. Cutting that 9-character prefix gives a
		// console path the driver can request, and that path forwards to the not-authorized page.
		assertEquals("/pages/notAuthorized.jsp", console.request(admin(), denied.substring("/workflow".length())).forward);
	}

	@Test
	public void pagesSortsAndExportsUsers() throws Exception
	{
		// With one row per page, page 2 holds the second user, so the default order puts jdoe
		// before mlee.
		ListPage second = (ListPage) console.request(admin(), "/user/listUsers.do", "pageSize", "1", "pageNumber", "2").attributes.get("listPage");
		assertEquals("mlee", ((UserBean) second.getPageData().get(0)).getUserName());
		// Descending by last name puts "Lee" before "Doe", since L sorts after D.
		ListPage byLastName = (ListPage) console.request(admin(), "/user/listUsers.do", "sortColumn", "lastName", "sortAscending", "false").attributes.get("listPage");
		assertEquals("Lee", ((UserBean) byLastName.getPageData().get(0)).getLastName());
		String report = console.request(admin(), "/user/listUsers.do", "exportData", "export").body.toString("UTF-8");
		// This request names no sort, yet the export lists mlee before jdoe, the order of the
		// descending last-name sort requested just before it.
		assertTrue(report, report.contains("Users List") && report.indexOf("mlee") < report.indexOf("jdoe"));
	}

	@Test
	public void editsAndDeletesAUser() throws Exception
	{
		// the engine's resource manager starts behind the licence: here no user is a resource
		ServiceRegistry.getDefault().register("resource-manager", (ResourceManagement) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { ResourceManagement.class }, (p, m, a) -> null));
		try (Connection con = PropertyManager.getUIDataSource().getConnection(); Statement st = con.createStatement())
		{
			// The stored password is the literal "none", which is not a 40-character SHA hex
			// digest, so no typed password matches it until an update stores a real one.
			st.executeUpdate("insert into users_realm (user_name, user_pass, status) values ('bsmith', 'none', 1)");
			st.executeUpdate("insert into user_bigRole (user_name, bigrole) values ('bsmith', 'Admin')");
			st.executeUpdate("insert into user_data (user_name, firstname, lastname, phone) values ('bsmith', 'Bob', 'Smith', '5551234567')");
		}
		try
		{
			ConsoleDriver.Result edit = console.request(admin(), "/user/user.do", "actionType", "edit", "userName", "bsmith");
			assertEquals("Bob", ((UserForm) edit.attributes.get("userForm")).getFirstName());
			// the form's checks refuse a mismatched password pair, and empty names with a bad e-mail, and nothing is stored
			ConsoleDriver.Result mismatched = console.request(admin(), "/user/user.do", update("Robert", "Smith", "bob@example.com", "secret4"));
			assertEquals("/pages/user/user.jsp", mismatched.forward);
			assertEquals("The two passwords do not match.", texts(mismatched, "confirmPassword"));
			// The refused update stored nothing, so the new password does not log in yet.
			assertNull(realm.authenticate("bsmith", "secret3"));
			ConsoleDriver.Result unnamed = console.request(admin(), "/user/user.do", update("", "", "not-an-email", "secret3"));
			assertEquals("A first name is required.|A last name is required.|The e-mail address has no @ after its name.",
				texts(unnamed, "firstName") + "|" + texts(unnamed, "lastName") + "|" + texts(unnamed, "email"));
			assertEquals("Bob", UserManager.getInstance().getUser("bsmith").getFirstName());
			assertNull(realm.authenticate("bsmith", "secret3"));
			// Valid names, e-mail and a matching confirmation make this the one update that
			// succeeds.
			console.request(admin(), "/user/user.do", update("Robert", "Smith", "bob@example.com", "secret3"));
			assertEquals("Robert", UserManager.getInstance().getUser("bsmith").getFirstName());
			assertNotNull(realm.authenticate("bsmith", "secret3"));
			// A delete forwards back to the list action.
			assertEquals("/user/listUsers.do", console.request(admin(), "/user/modifyUsers.do", "methodName", "delete", "ids", "bsmith").forward);
			assertNull(realm.authenticate("bsmith", "secret3"));
			// getUser for a deleted name returns a bean with no user name rather than null.
			assertNull(UserManager.getInstance().getUser("bsmith").getUserName());
		}
		finally
		{
			ServiceRegistry.getDefault().unregister("resource-manager");
		}
	}

	@Test
	public void keepsActiveAUserWhoseResourceIsOnlineAndReportsAFailedUpdate() throws Exception
	{
		// jdoe is the user of a resource that is online, so he may not be set inactive
		Resource online = new Resource(1);
		online.setAdministrationState(ResourceState.ONLINE);
		// Every call to the proxy returns the same online resource, so any lookup of a user's
		// resource finds one that is online.
		ServiceRegistry.getDefault().register("resource-manager", (ResourceManagement) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { ResourceManagement.class }, (p, m, a) -> online));
		try
		{
			UserBean jdoe = UserManager.getInstance().getUser("jdoe");
			jdoe.setStatus("Inactive");
			try
			{
				// The second argument is false, so no password is stored here and only the status
				// change can fail.
				UserManager.getInstance().updateUser(jdoe, false);
				fail();
			}
			catch (N2bbException e)
			{
				assertEquals("error.userManager.unChangedUser", e.getErrorCode());
			}
			// The refused status change left the user able to log in.
			assertNotNull(realm.authenticate("jdoe", "secret"));
			// a new password that is missing fails the update, and the caller hears of it
			jdoe.setStatus("A");
			try
			{
				// A bean from getUser carries no password, so asking for a password change with
				// true has nothing to store, and the update fails with the generic code.
				UserManager.getInstance().updateUser(jdoe, true);
				fail();
			}
			catch (N2bbException e)
			{
				assertEquals("error.other", e.getErrorCode());
			}
		}
		finally
		{
			ServiceRegistry.getDefault().unregister("resource-manager");
		}
	}

	/** The parameters of an update of bsmith that the user page posts. */
	private static String[] update(String firstName, String lastName, String email, String confirmPassword)
	{
		// Status A, role Admin and password "secret3" with changePassword on are fixed. Only the
		// names, e-mail and confirmation vary between calls.
		return new String[] { "actionType", "update", "userName", "bsmith", "firstName", firstName, "lastName", lastName, "roleName", "Admin",
			"status", "A", "changePassword", "true", "password", "secret3", "confirmPassword", confirmPassword, "email", email,
			"employeeId", "E7", "department", "News", "location", "Lab" };
	}

	/** The texts that the page's errors tag shows for one field of the form. */
	private static String texts(ConsoleDriver.Result result, String property)
	{
		// Looks up each error key for the property in the console's message resources and joins
		// the texts with no separator. The result must carry an errors attribute, or the
		// cast-and-get below has nothing to iterate.
		MessageResources texts = (MessageResources) console.application.get(Globals.MESSAGES_KEY);
		StringBuilder shown = new StringBuilder();
		for (java.util.Iterator<?> i = ((ActionErrors) result.attributes.get(Globals.ERROR_KEY)).get(property); i.hasNext();)
			shown.append(texts.getMessage(((ActionMessage) i.next()).getKey()));
		return shown.toString();
	}

	@Test
	public void addsAndListsRoles() throws Exception
	{
		ConsoleDriver.Result saved = console.request(admin(), "/security/roles.do", "actionType", "save",
			"n2RoleName", "Operator", "description", "Runs work orders");
		assertEquals("/pages/security/role.jsp", saved.forward);
		ConsoleDriver.Result list = console.request(admin(), "/security/listRoles.do");
		assertEquals("/pages/security/listRoles.jsp", list.forward);
		// Two roles: the shipped Admin and the new Operator.
		assertEquals(2, ((ListPage) list.attributes.get("listPage")).getPageData().size());
		ConsoleDriver.Result edit = console.request(admin(), "/security/roles.do", "actionType", "edit", "n2RoleName", "Operator");
		assertEquals("Runs work orders", ((RoleForm) edit.attributes.get("roleForm")).getDescription());
		console.request(admin(), "/security/roles.do", "actionType", "update", "n2RoleName", "Operator", "description", "Watches work orders");
		assertEquals("Watches work orders", SecurityManager.getInstance().getRole("Operator").getDescription());
		console.request(admin(), "/security/modifyRoles.do", "methodName", "delete", "ids", "Operator");
		// Deleting Operator leaves only Admin.
		assertEquals(1, ((ListPage) console.request(admin(), "/security/listRoles.do").attributes.get("listPage")).getPageData().size());
		// an update that fails shows why, not the Perform Task message
		ConsoleDriver.Result gone = console.request(admin(), "/security/roles.do", "actionType", "update", "n2RoleName", "Operator", "description", "Gone");
		// The role was deleted just above, so this update fails, and its error key is what gets
		// checked.
		assertEquals("error.roleAction.update", ((ActionMessage) ((ActionErrors) gone.attributes.get(Globals.ERROR_KEY)).get().next()).getKey());
	}

	@Test
	public void showsTheModulesWithTheirPermissionsOnTheRolesPage() throws Exception
	{
		// as the boot listener does once the Platform has started
		AuthorizationManager.getInstance().init();
		ConsoleDriver.Result edit = console.request(admin(), "/security/roles.do", "actionType", "edit", "n2RoleName", "Admin");
		assertEquals("/pages/security/role.jsp", edit.forward);
		// If no module is named "Administration" this stays null, and the size check below throws.
		Module administration = null;
		for (Module module : AuthorizationManager.getInstance().getModules())
			if (module.getName().equals("Administration"))
				administration = module;
		assertEquals(4, administration.getPermissions().size());
		Permission roles = administration.getPermission("Roles");
		assertTrue(roles.getActions().contains("/workflow/security/roles.do"));
		// the role's checked permissions are the modules' permissions, found by id
		assertTrue(java.util.Arrays.asList(((RoleForm) edit.attributes.get("roleForm")).getPermissions()).contains(String.valueOf(roles.getId())));
		assertEquals("Roles", AuthorizationManager.getInstance().getPermission(roles.getId()).getName());
		assertEquals(10, AuthorizationManager.getInstance().getModules().size());
	}

	@Test
	public void signsInAsTheUserOfTheSsoFilter() throws Exception
	{
		// the principal that the program's SSO filter hands on: its role is the one of the admin UI's users
		Principal admin = new SSOPrincipal("admin", "token");
		assertEquals("/pages/home.jsp", console.request(admin, "/security/home.do").forward);
		// Credentials hold full paths with the /workflow prefix, while the driver is sent paths
		// without it.
		assertTrue(((Credentials) console.session.get("credentials")).getActions().contains("/workflow/user/listUsers.do"));
		assertEquals("/pages/user/listUsers.jsp", console.request(admin, "/user/listUsers.do").forward);
		// The session is cleared to switch from admin to a different SSO user within the same
		// test.
		console.session.clear();
		Principal jdoe = new SSOPrincipal("jdoe", "token");
		assertEquals("/pages/home.jsp", console.request(jdoe, "/security/home.do").forward);
		assertNotNull(console.request(jdoe, "/user/listUsers.do").redirect);
	}

	@Test
	public void changesThePasswordOnlyToOneRepeatedRightly() throws Exception
	{
		// Opening the page with no action reports no errors.
		assertNull(console.request(admin(), "/security/changePwd.do").attributes.get(Globals.ERROR_KEY));
		ConsoleDriver.Result refused = console.request(admin(), "/security/changePwd.do", "action", "save", "password", "secret2", "confirmPassword", "secret3");
		assertEquals("/pages/security/changePwd.jsp", refused.forward);
		assertEquals(1, ((ActionErrors) refused.attributes.get(Globals.ERROR_KEY)).size("confirmPassword"));
		// the page's errors tag shows the text of each reason that the console's messages hold
		MessageResources texts = (MessageResources) console.application.get(Globals.MESSAGES_KEY);
		ActionMessage mismatch = (ActionMessage) ((ActionErrors) refused.attributes.get(Globals.ERROR_KEY)).get("confirmPassword").next();
		assertEquals("The two passwords do not match.", texts.getMessage(mismatch.getKey()));
		// "abc" is refused on the password field although both entries agree, so a rule beyond
		// matching applies to it.
		assertEquals(1, ((ActionErrors) console.request(admin(), "/security/changePwd.do", "action", "save", "password", "abc",
			"confirmPassword", "abc").attributes.get(Globals.ERROR_KEY)).size("password"));
		assertNull(realm.authenticate("admin", "secret2"));
		console.request(admin(), "/security/changePwd.do", "action", "save", "password", "secret2", "confirmPassword", "secret2");
		assertNotNull(realm.authenticate("admin", "secret2"));
		// Sets admin back to "secret" so that admin() keeps working in the tests that follow.
		SecurityManager.getInstance().setPassword("admin", "secret", true);
	}

	@Test
	public void opensTheReportsOfTheMenu() throws Exception
	{
		// the configuration service, bound where the portal's container binds it
		ConfigurationService configuration = new ConfigurationService();
		configuration.start();
		// Binds the service at cms/ConfigurationService/local in the naming context that the
		// reports action looks up.
		new InitialContext().createSubcontext("cms").createSubcontext("ConfigurationService").bind("local", configuration);
		// The method parameter rides in the path's query string instead of being passed as a
		// separate parameter.
		ConsoleDriver.Result reports = console.request(admin(), "/reports.do?method=getReportsList");
		assertEquals("/pages/reports.jsp", reports.forward);
		assertTrue(((ReportsForm) reports.attributes.get("reportsForm")).getReportsURL().endsWith(":8080/reports/"));
	}

	@Test
	public void savesSettings() throws Exception
	{
		ConsoleDriver.Result saved = console.request(admin(), "/settings/saveSettings.do", "passwordLife", "30",
			"sessionTimeout", "20", "pageSize", "25", "siteLocation", "Lab", "showUser", "true", "showDate", "false");
		assertEquals("/pages/settings/editSettings.jsp", saved.forward);
		// A saved site location shows up in application scope at once.
		assertEquals("Lab", console.application.get("siteLocation"));
		ConsoleDriver.Result edit = console.request(admin(), "/settings/editSettings.do");
		assertEquals("25", ((EditSettingsForm) edit.attributes.get("editSettingsForm")).getPageSize());
		// a site name too long for its column is not stored, and the one saved before stays
		console.request(admin(), "/settings/saveSettings.do", "passwordLife", "30", "sessionTimeout", "20", "pageSize", "25",
			"siteLocation", "Lab".repeat(100), "showUser", "true", "showDate", "false");
		// The default is returned only when no value is stored, so reading "Lab" shows that the
		// first save kept its value.
		assertEquals("Lab", PropertyManager.getInstance().getValue("SITE_LOCATION", "Default Site Name"));
	}

	@Test
	public void definesAlertsAndShowsTheirHistoryAndTheNameService() throws Exception
	{
		// Spreads runs over ports 15000 to 15999 by process id; for example, pid 43217 gives
		// 15217.
		int port = 15000 + (int) (ProcessHandle.current().pid() % 1000);
		AlertServer server = AlertServer.start(port);
		try
		{
			// Destroying the ORB, then setting NameService to the stub's corbaloc address, points
			// the console's CORBA calls at the stub on this port.
			OrbManager.destroy();
			Properties orb = new Properties();
			orb.setProperty("NameService", "corbaloc::127.0.0.1:" + port + "/NameService");
			OrbManager.setProperties(orb);
			// the menu's alert screens open while the alert system is up
			assertEquals("/sysmonui/checkAlertServerStatus.do?method=toCreateAlertPattern",
				console.request(admin(), "/toModule.do?prefix=/sysmonui&page=/checkAlertServerStatus.do?method=toCreateAlertPattern").forward);
			assertEquals("/alerts/addAlertPattern.do", console.request(admin(), "/sysmonui/checkAlertServerStatus.do?method=toCreateAlertPattern").forward);
			// shown at the menu's URL (/workflow/toModule.do), the pattern pages post and link to the module's paths
			for (String view : new String[] { "alertPattern.jsp", "listAlertPatterns.jsp" })
			{
				String page = new String(Files.readAllBytes(ConsoleDriver.file("/pages/alerts/" + view).toPath()), "UTF-8");
				// Splitting at every action=" or href=" and splitting only at those followed by
				// the context path and /alerts/ yield the same number of pieces only when every
				// such attribute starts with that prefix.
				assertEquals(view, page.split("(action|href)=\"").length, page.split("(action|href)=\"\\$\\{pageContext.request.contextPath\\}/alerts/").length);
			}
			// "disk (" leaves a regex group unclosed, and that is reported as one error on the
			// type field.
			assertEquals(1, ((ActionErrors) console.request(admin(), "/alerts/addAlertPattern.do", "name", "disk", "pattern", "disk (")
				.attributes.get(Globals.ERROR_KEY)).size("type"));
			console.request(admin(), "/alerts/addAlertPattern.do", "name", "disk", "pattern", "disk .* full");
			// Saves a misspelled pattern and then the right one again, which shows that an edit
			// replaces the stored pattern.
			console.request(admin(), "/alerts/editAlertPattern.do", "name", "disk", "pattern", "disk .* fulll");
			assertEquals("disk .* fulll", AlertManager.getAlertPattern("disk").getPattern());
			console.request(admin(), "/alerts/editAlertPattern.do", "name", "disk", "pattern", "disk .* full");
			// Threshold 3 within 5 minutes, with e-mail notification on.
			console.request(admin(), "/alerts/alert.do", "actionType", "save", "alertIdentifier", "disk-full",
				"alertPattern", "disk", "thresholdCount", "3", "thresholdMin", "5", "frequencyCount", "1", "frequencyHr", "1",
				"chkEmail", "on", "txtEmail", "ops@example.com");
			// an alert of a name that exists is refused, and the page says why
			ConsoleDriver.Result twice = console.request(admin(), "/alerts/alert.do", "actionType", "save", "alertIdentifier", "disk-full", "alertPattern", "disk");
			assertEquals("The alert was not added.An alert of that name exists.", texts(twice, ActionErrors.GLOBAL_MESSAGE));
			ConsoleDriver.Result list = console.request(admin(), "/alerts/listAlerts.do");
			assertEquals("/pages/alerts/listAlerts.jsp", list.forward);
			assertEquals(1, ((ListPage) list.attributes.get("listPage")).getPageData().size());
			// the third matching event within five minutes sets the alert off
			for (String event : new String[] { "disk /var full", "cpu hot", "disk /tmp full", "disk /var full" })
				server.report(event);
			ConsoleDriver.Result history = console.request(admin(), "/alerts/listAlertHistory.do");
			assertEquals(1, ((ListPage) history.attributes.get("listPage")).getPageData().size());
			ConsoleDriver.Result detail = console.request(admin(), "/alerts/alertHistoryDetail.do", "pageNo", "1", "index", "0");
			// Page 1, index 0 is the single history entry, the one for disk-full.
			assertEquals("disk-full", ((AlertHistoryBean) detail.attributes.get("alertHistoryBean")).getAlertIdentifier());
			console.request(admin(), "/alerts/modifyAlerts.do", "method", "delete", "ids", "disk-full");
			// the name service lists the alert server's binding
			console.request(admin(), "/corba/nameService.do");
			StringWriter names = new StringWriter();
			// The session's ContextXML is an XML Source, and an identity transform writes it out
			// as text.
			TransformerFactory.newInstance().newTransformer().transform((Source) console.session.get("ContextXML"), new StreamResult(names));
			assertTrue(names.toString(), names.toString().contains("Alerts"));
			// Deleting disk-full leaves the alert list empty.
			assertTrue(AlertManager.listAlerts().isEmpty());
		}
		finally
		{
			OrbManager.destroy();
			server.shutdown();
		}
		// once the alert system is down, its screens say so
		assertEquals("/pages/alerts/systemDown.jsp", console.request(admin(), "/sysmonui/checkAlertServerStatus.do?method=toListAlerts").forward);
		assertEquals("The name service could not be listed.The name service could not be reached.",
			texts(console.request(admin(), "/corba/nameService.do"), ActionErrors.GLOBAL_ERROR));
	}

	@Test
	public void showsAndTogglesAServer() throws Exception
	{
		availability.addHost("host-a", "1", "10", 1);
		availability.addHost("host-b", "11", "20", 1);
		availability.addServer("video-1", "host-a", 1, "1", "10");
		ConsoleDriver.Result shown = console.request(admin(), "/availability/editServer.do", "name", "video-1");
		assertEquals("/pages/availability/server.jsp", shown.forward);
		assertEquals("host-a", ((ServerBean) shown.attributes.get("server")).getHostName());
		// Toggling with current state 1 stops the server, which then reads back with requested
		// state 0.
		console.request(admin(), "/availability/toggleServers.do", "serverName", "video-1", "currentReqState", "1");
		ConsoleDriver.Result after = console.request(admin(), "/availability/editServer.do", "name", "video-1");
		assertEquals(0, ((ServerBean) after.attributes.get("server")).getReqState());
		// a server the availability manager refuses to stop is reported as an error, not as stopping
		ConsoleDriver.Result refused = console.request(admin(), "/availability/toggleServers.do", "serverName", "video-9", "currentReqState", "1");
		assertNull(refused.attributes.get(Globals.MESSAGE_KEY));
		assertEquals("sysmonui.error.status.io", ((ActionMessage) ((ActionErrors) refused.attributes.get(Globals.ERROR_KEY)).get().next()).getKey());
	}
}
