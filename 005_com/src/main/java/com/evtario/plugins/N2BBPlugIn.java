package com.evtario.plugins;

import com.evtario.util.N2bbSettings;
import com.evtario.util.PropertyManager;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

/**
* Plug-in to manage site specific information.
* Reads in site dependent properties and make them available
* to all tiles, services, and actions.
* Also used to load security information.
*/
public final class N2BBPlugIn implements PlugIn {

	/**
	* logging
	*/
	private Log n2bbLog = LogFactory.getLog(N2BBPlugIn.class);

	/**
	* saved when init is invoked
	*/
	private ActionServlet servlet = null;

	/**
	* Pathname of the folder that contains the pop-up application descriptor files.
	*/
	private String appPopupPath = "/WEB-INF/appPopups";

	/**
	* Pathname of the folder that contains security element descriptor files.
	*/
	private String securityPath = "/WEB-INF/security";

	/**
	* Reads site dependent properties and make them available
	* to all tiles, services, and actions.
	* Also initializes the security manager from the securityPath directory.
	* Site dependent properties inludes:
	* <ul>
	* <li>siteLocation: a brief description about this installation of N2BB
	* <li>showUser: determines whether to show the user
	* <li>showDate: determines whether to show date
	* </ul>
	* These site properties are made available through Application scope.
	*
	* @param   servlet             The ActionServlet for this web application.
	* @param   config              The ApplicationConfig object for our owning
	*                              module, if any.
	*
	* @exception  ServletException  if we cannot configure ourselves correctly.
	*/

	public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
		// Saved so that destroy can reach the servlet context.
		this.servlet = servlet;

		PropertyManager propertyManager = PropertyManager.getInstance();
		// Defaults to 10, and any value below 1 is also replaced by 10, e.g. 0 or -5 gives 10.
		int ps  = propertyManager.getInteger("PAGE_SIZE", 10);
		N2bbSettings.PAGE_SIZE = (ps < 1) ? 10 : ps;
		n2bbLog.info("page size... " + N2bbSettings.PAGE_SIZE);

		String siteLocation = propertyManager.getValue("SITE_LOCATION", "Default Site Name");
		// Long site names are cut to 30 characters, e.g. a 42-character name keeps only its first
		// 30.
		if (siteLocation.length() > 30) {
			siteLocation = siteLocation.substring(0, 30);
		}

		ServletContext servletContext = servlet.getServletContext();
		servletContext.setAttribute("siteLocation", siteLocation);
		// Both flags are stored as strings, "true" unless configured otherwise, not as Boolean
		// objects.
		servletContext.setAttribute("showUser", propertyManager.getValue("SHOW_USER", "true"));
		servletContext.setAttribute("showDate", propertyManager.getValue("SHOW_DATE", "true"));

		// Security setup runs only after the site attributes have been published to application
		// scope.
		com.evtario.security.SecurityManager.init(servletContext, securityPath);
	}

	/**
	* Cleans up resources.
	*/
	public void destroy() {
		servlet.getServletContext().removeAttribute("siteLocation");
		servlet.getServletContext().removeAttribute("appPopup");
		servlet.getServletContext().removeAttribute("dashboard");

		com.evtario.security.SecurityManager.destroy();
	}
}
