package com.evtario.plugins;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

/**
* Plug-in to manage properties.
*/
public final class PropertiesPlugIn implements PlugIn {

	/**
	* logging
	*/
	private Log n2bbLog = LogFactory.getLog("n2bbLog");

	/**
	* saved when init is invoked
	*/
	private ActionServlet servlet = null;

	/**
	* pathname of properties file
	*/
	private String pathname = "";

	/**
	* key to file
	*/
	private String key = "";

	public void setPathname(String pathname) {
		this.pathname = pathname;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	* Reads properties from the specified properties file.
	* Here is an example:
	* <pre>
	* &lt;plug-in className="com.evtario.plugins.PropertiesPlugIn"&gt;
	*     &lt;set-property property="pathname" value="/WEB-INF/whatever.properties" /&gt;
	*     &lt;set-property property="key" value="whatever" /&gt;
	* &lt;/plug-in&gt;
	* </pre>
	* After loading the properties, stores them into Application scope under the key.
	*
	* @param   servlet             The ActionServlet for this web application.
	* @param   config              The ApplicationConfig object for our owning
	*                              module, if any.
	*
	* @exception  ServletException  if we cannot configure ourselves correctly.
	*/
	public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
		// Without a key nothing is published to application scope.
		if (key.equals("")) {
			n2bbLog.error("No key specified for properties file '" + pathname + "'");
			return;
		}

		// Saved only after the key check; destroy relies on servlet still being null to tell that
		// init stopped early.
		this.servlet = servlet;
		Properties props = new Properties();
		InputStream is = servlet.getServletContext().getResourceAsStream(pathname);

		if (is == null) {
			n2bbLog.error("Properties file '" + pathname + "' not found");
		}
		else {
			try {
				props.load(is);
			}
			catch(Exception e) {
				n2bbLog.error("Error loading properties from file '" + pathname + "'", e);
			}
			finally {
				try {
					is.close();
				}
				catch(Exception e) {
					n2bbLog.warn("Error closing properties file '" + pathname + "'", e);
				}
			}
		}

		// Stored under the key even when the file was missing or failed to load, so readers get an
		// empty or partial set rather than no attribute.
		servlet.getServletContext().setAttribute(key, props);
	}

	/**
	* Cleans up resources.
	*/
	public void destroy() {
		// init skipped setup when no key was configured
		if (servlet == null) {
			return;
		}
		servlet.getServletContext().removeAttribute(key);
	}
}
