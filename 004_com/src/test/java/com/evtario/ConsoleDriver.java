/*
 * Drives the Struts ActionServlet in-process: the constructor binds the data source if it is
 * absent, registers a credentials manager and initializes the servlet through a proxied
 * ServletConfig and ServletContext. Each request() call builds a proxied request, response and
 * session backed by plain maps, then calls doPost. Every servlet object comes from proxy(), whose
 * handlers switch on the method name. The session and application maps live as long as the driver,
 * so a login carries over to later requests. Request attributes, forwards, redirects and output go
 * into a new Result for each call.
 */
package com.evtario;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.web.boot.DefaultCredentialsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.struts.action.ActionServlet;

/**
 * Runs the web application's struts-config.xml in Struts' own ActionServlet, with servlet
 * objects kept in maps: a request ends in the view it is forwarded to, or in a redirect.
 * The UI data source java:/neptune/datasource is bound as the web application's jetty-env.xml binds it.
 */
public class ConsoleDriver
{
	/**
	 * A relative path resolves against the working directory; set the webapp.dir system property
	 * to point elsewhere.
	 */
	static final File WEBAPP = new File(System.getProperty("webapp.dir", "src/main/webapp"));

	/**
	 * ServletContext attributes, which the ActionServlet fills during init and reads again on
	 * later requests.
	 */
	final Map<String, Object> application = new HashMap<String, Object>();
	/**
	 * Session attributes shared by every request of this driver, public so a test can seed or
	 * inspect them.
	 */
	public final Map<String, Object> session = new HashMap<String, Object>();
	final ActionServlet servlet = new ActionServlet();

	/** What one request ended in. */
	public static class Result
	{
		/**
		 * The path handed to any dispatcher method, or null when nothing was dispatched.
		 */
		public String forward;
		/**
		 * The location passed to sendRedirect, or null when there was no redirect.
		 */
		public String redirect;
		/**
		 * Request attributes set while the request ran, kept here for the test to read afterwards.
		 */
		public final Map<String, Object> attributes = new HashMap<String, Object>();
		/**
		 * Collects the bytes written through getWriter or getOutputStream.
		 */
		public final ByteArrayOutputStream body = new ByteArrayOutputStream();
	}

	public ConsoleDriver() throws Exception
	{
		// the UI data source, bound where the web application's container binds it
		InitialContext jndi = new InitialContext();
		// An existing binding is kept as it is; only a failed lookup creates and binds the pooled
		// data source.
		try
		{
			jndi.lookup("java:/neptune/datasource");
		}
		catch (NamingException unbound)
		{
			BasicDataSource ds = new BasicDataSource();
			ds.setDriverClassName("com.edb.Driver");
			// The workflow.db.url system property overrides this URL.
			ds.setUrl(System.getProperty("workflow.db.url", "jdbc:edb://127.0.0.1:5432/workflow"));
			ds.setUsername("postgres");
			jndi.createSubcontext("java:/neptune").bind("datasource", ds);
		}
		// as the boot listener: the auth.xml of the classpath, copied out, read by the credentials manager
		File auth = File.createTempFile("auth", ".xml");
		auth.deleteOnExit();
		InputStream in = getClass().getClassLoader().getResourceAsStream("com/sysavio/workflow/util/auth.xml");
		// The resource is copied to a real file because the credentials manager is given a list of
		// files.
		Files.copy(in, auth.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// This runs before servlet.init, so the manager is already in the default registry when
		// the servlet starts.
		ServiceRegistry.getDefault().register("WORKFLOW_CREDENTIALS_MANAGER",
			new DefaultCredentialsManager(Collections.singletonList(auth), "WORKFLOW_CREDENTIALS_MANAGER"));
		// Context attributes live in the application map and resources come from files under
		// WEBAPP. Unlisted methods return null, which proxy() turns into false or zero for
		// boolean, int and long returns.
		final ServletContext context = proxy(ServletContext.class, (p, m, a) -> {
			switch (m.getName())
			{
				case "getAttribute": return application.get(a[0]);
				case "setAttribute": application.put((String) a[0], a[1]); return null;
				case "removeAttribute": application.remove(a[0]); return null;
				case "getAttributeNames": return Collections.enumeration(application.keySet());
				case "getInitParameterNames": return Collections.emptyEnumeration();
				// A path with no file behind it yields null, as the servlet API specifies for
				// absent resources.
				case "getResource": return file((String) a[0]).exists() ? file((String) a[0]).toURI().toURL() : null;
				case "getResourceAsStream": return file((String) a[0]).exists() ? new FileInputStream(file((String) a[0])) : null;
				case "getRealPath": return file((String) a[0]).getPath();
				case "getResourcePaths": return paths((String) a[0]);
				// Reads the current field, so a forward obtained from the context is recorded in
				// the Result of the request being run.
				case "getRequestDispatcher": return dispatcher(current, (String) a[0]);
				case "log": System.err.println(a[0]); if (a.length > 1 && a[1] instanceof Throwable) ((Throwable) a[1]).printStackTrace(); return null;
				case "getMajorVersion": return 3;
				case "getMinorVersion": return 1;
				default: return null;
			}
		});
		// Struts reads the default module from struts-config.xml and the sysmonui module from its
		// own file. It finds the module through the config/ prefix in the init parameter names, so
		// both names must be listed.
		servlet.init(proxy(ServletConfig.class, (p, m, a) -> {
			switch (m.getName())
			{
				case "getServletContext": return context;
				case "getServletName": return "action";
				case "getInitParameter": return "config".equals(a[0]) ? "/WEB-INF/struts-config.xml"
					: "config/sysmonui".equals(a[0]) ? "/WEB-INF/struts-config-sysmonui.xml" : null;
				case "getInitParameterNames": return Collections.enumeration(java.util.Arrays.asList("config", "config/sysmonui"));
				default: return null;
			}
		}));
	}

	/**
	 * Maps a context-relative path such as /WEB-INF/struts-config.xml to the file under WEBAPP.
	 */
	static File file(String path)
	{
		return new File(WEBAPP, path);
	}

	/**
	 * Lists one directory level as getResourcePaths does. For "/WEB-INF/", a file a.xml and a
	 * folder lib give "/WEB-INF/a.xml" and "/WEB-INF/lib/". dir must end in a slash, and a missing
	 * directory gives null.
	 */
	static java.util.Set<String> paths(String dir)
	{
		File[] files = file(dir).listFiles();
		if (files == null)
			return null;
		java.util.Set<String> paths = new java.util.HashSet<String>();
		for (File f : files)
			paths.add(dir + f.getName() + (f.isDirectory() ? "/" : ""));
		return paths;
	}

	/**
	 * One request of the logged-in principal (null for none) to the path under /workflow, with
	 * name/value parameter pairs; a query in the path is kept as the request's query string.
	 */
	public Result request(final Principal principal, String path, String... params) throws Exception
	{
		final Result result = new Result();
		final Map<String, String[]> parameters = new HashMap<String, String[]>();
		// Takes params as name/value pairs. A trailing unpaired name is ignored, and a repeated
		// name appends: "a","1","a","2" gives a = {"1","2"}.
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			String[] old = parameters.get(params[i]);
			String[] values = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
			values[values.length - 1] = params[i + 1];
			parameters.put(params[i], values);
		}
		String servletPath = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
		String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : null;
		// Query pairs only fill names not already given in params, so "/list.do?page=2" with
		// "page","3" keeps page = {"3"}. Each pair must contain '='.
		if (query != null)
			for (String pair : query.split("&"))
				parameters.putIfAbsent(pair.substring(0, pair.indexOf('=')), new String[] { pair.substring(pair.indexOf('=') + 1) });
		final String user = principal == null ? null : principal.getName();
		// Each request gets a new proxy, but every proxy shares the driver's session map, so
		// invalidate also clears state for later requests.
		final HttpSession httpSession = proxy(HttpSession.class, (p, m, a) -> {
			switch (m.getName())
			{
				case "getAttribute": return session.get(a[0]);
				case "setAttribute": session.put((String) a[0], a[1]); return null;
				case "removeAttribute": session.remove(a[0]); return null;
				case "getAttributeNames": return Collections.enumeration(session.keySet());
				case "invalidate": session.clear(); return null;
				case "getId": return "session";
				default: return null;
			}
		});
		HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) -> {
			switch (m.getName())
			{
				case "getAttribute": return result.attributes.get(a[0]);
				case "setAttribute": result.attributes.put((String) a[0], a[1]); return null;
				case "removeAttribute": result.attributes.remove(a[0]); return null;
				case "getAttributeNames": return Collections.enumeration(result.attributes.keySet());
				// For a repeated name, only the first value is returned.
				case "getParameter": return parameters.containsKey(a[0]) ? parameters.get(a[0])[0] : null;
				case "getParameterValues": return parameters.get(a[0]);
				case "getParameterMap": return parameters;
				case "getParameterNames": return Collections.enumeration(parameters.keySet());
				case "getQueryString": return query;
				// Reported as POST to match the doPost call below.
				case "getMethod": return "POST";
				case "getContextPath": return "/workflow";
				case "getServletPath": return servletPath;
				case "getRequestURI": return "/workflow" + servletPath;
				case "getRequestURL": return new StringBuffer("http://localhost/workflow" + servletPath);
				case "getUserPrincipal": return principal;
				case "getRemoteUser": return user;
				// A given principal is granted every role; without a principal, no role is
				// granted.
				case "isUserInRole": return user != null;
				case "getSession": return httpSession;
				case "getLocale": return java.util.Locale.getDefault();
				case "getLocales": return Collections.enumeration(Collections.singleton(java.util.Locale.getDefault()));
				case "getHeader": return "User-Agent".equals(a[0]) ? "ConsoleDriver" : null;
				case "getHeaderNames": return Collections.emptyEnumeration();
				case "getHeaders": return Collections.emptyEnumeration();
				// Forwards obtained from the request record into this request's own Result.
				case "getRequestDispatcher": return dispatcher(result, (String) a[0]);
				case "getScheme": return "http";
				case "getServerName": return "localhost";
				case "getServerPort": return 80;
				case "isSecure": return false;
				default: return null;
			}
		});
		HttpServletResponse response = proxy(HttpServletResponse.class, (p, m, a) -> {
			switch (m.getName())
			{
				case "sendRedirect": result.redirect = (String) a[0]; return null;
				case "encodeURL": case "encodeRedirectURL": return a[0];
				case "getWriter": return new PrintWriter(result.body, true);
				case "getOutputStream": return new ServletOutputStream() {
					public void write(int b) { result.body.write(b); }
					public boolean isReady() { return true; }
					public void setWriteListener(javax.servlet.WriteListener listener) { }
				};
				case "isCommitted": return false;
				case "getCharacterEncoding": return "UTF-8";
				case "containsHeader": return false;
				default: return null;
			}
		});
		// This must come before doPost so that dispatchers from the servlet context record into
		// this Result. The field keeps the last Result until the next request.
		current = result;
		servlet.doPost(request, response);
		return result;
	}

	/**
	 * The Result of the request in progress, read by the context's getRequestDispatcher.
	 */
	private Result current;

	/**
	 * Any dispatcher method, forward or include alike, only stores the path in the Result; no view
	 * is rendered.
	 */
	static RequestDispatcher dispatcher(final Result result, final String path)
	{
		return proxy(RequestDispatcher.class, (p, m, a) -> {
			result.forward = path;
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		// Object methods are answered here so that no handler has to deal with them: equals and
		// hashCode use identity, and toString gives the interface's simple name.
		return (T) Proxy.newProxyInstance(ConsoleDriver.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			if (m.getDeclaringClass() == Object.class)
			{
				if (m.getName().equals("equals")) return p == a[0];
				if (m.getName().equals("hashCode")) return System.identityHashCode(p);
				return type.getSimpleName();
			}
			Object value = handler.invoke(p, m, a);
			// A proxy cannot return null for a primitive result, so null becomes false, 0 or 0L
			// for boolean, int and long returns.
			if (value == null && m.getReturnType() == boolean.class) return false;
			if (value == null && m.getReturnType() == int.class) return 0;
			if (value == null && m.getReturnType() == long.class) return 0L;
			return value;
		});
	}
}
