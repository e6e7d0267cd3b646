package com.evtario.plugins;

import com.evtario.util.OrbManager;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

/**
*
* Get orb properties and hand them to the OrbManager.
*/
public final class ORBPlugIn implements PlugIn {

	/**
	* logging
	*/
	private static Logger n2bbLog = Logger.getLogger(ORBPlugIn.class);

	/**
	* Pathname of the config file that holds orb configurations.
	*/
	private String pathname="/WEB-INF/orb.properties";
	public String getPathname() {
		return pathname;
	}
	public void setPathname(String pathname) {
		this.pathname = pathname;
	}
	/**
	* Reads orb properties from the pathname config file.
	*
	* @param   servlet             The ActionServlet for this web application.
	* @param   config              The ApplicationConfig object for our owning
	*                              module, if any.
	*
	* @exception  ServletException  if we cannot configure ourselves correctly.
	*/

	public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
		Properties props = new Properties();
		// The path defaults to /WEB-INF/orb.properties and can be changed through setPathname
		// before init runs.
		InputStream is = servlet.getServletContext().getResourceAsStream(pathname);

		if (is == null) {
			n2bbLog.error("orb properties not found");
		}
		else {
			try {
				props.load(is);
			}
			catch(Exception e) {
				n2bbLog.error("failed to load orb properties - message... " + e.getMessage(), e);
			}
			finally {
				try {
					is.close();
				}
				catch(Exception e) {
					n2bbLog.error("failed to close orb properties - message... " + e.getMessage(), e);
				}
			}
		}

		// OrbManager always receives a Properties object; it is empty when the file is missing and
		// may be partly filled when loading failed.
		OrbManager.setProperties(props);
	}

	/**
	* Cleans up resources.
	*/
	public void destroy() {
		OrbManager.destroy();
	}
}
