/*
 * At startup, reads settings through PropertyManager into the static page size and into
 * servlet-context attributes for the site name and the user and date display flags. It then
 * initializes the security manager from /WEB-INF/security. destroy removes context attributes and
 * shuts the security manager down.
 */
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
 * Run this class when the web application starts
 */

public final class N2BBPlugIn implements PlugIn {

    private Log n2bbLog = LogFactory.getLog(N2BBPlugIn.class);
	private ActionServlet servlet = null;
    private String appPopupPath = "/WEB-INF/appPopups";
    private String securityPath = "/WEB-INF/security";

    public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
        this.servlet = servlet;
        PropertyManager propertyManager = PropertyManager.getInstance();

        int ps = propertyManager.getInteger("PAGE_SIZE", 10);
        // A missing value gives 10, and values below 1 are also replaced with 10, so "0" yields
        // 10.
        N2bbSettings.PAGE_SIZE = (ps < 1) ? 10 : ps;
        n2bbLog.info("page size... " + N2bbSettings.PAGE_SIZE);

		String siteLocation = propertyManager.getValue("SITE_LOCATION", "Default Site Name");
        // Site names longer than 30 characters are cut to their first 30.
        if(siteLocation.length() > 30)
            siteLocation = siteLocation.substring(0, 30);

		ServletContext servletContext = servlet.getServletContext();
		servletContext.setAttribute("siteLocation", siteLocation);
        // Both flags are stored as strings and are "true" unless configured otherwise.
        servletContext.setAttribute("showUser", propertyManager.getValue("SHOW_USER", "true"));
        servletContext.setAttribute("showDate", propertyManager.getValue("SHOW_DATE", "true"));        
        com.evtario.security.SecurityManager.init(servletContext, securityPath);
	}
    
	public void destroy() {
		servlet.getServletContext().removeAttribute("siteLocation");
	    servlet.getServletContext().removeAttribute("appPopup");
	    servlet.getServletContext().removeAttribute("dashboard");
	    com.evtario.security.SecurityManager.destroy();
	}
    
}
