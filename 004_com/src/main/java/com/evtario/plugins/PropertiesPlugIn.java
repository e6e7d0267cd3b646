package com.evtario.plugins;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

public final class PropertiesPlugIn implements PlugIn {

    private Log n2bbLog = LogFactory.getLog("n2bbLog");

    /**
     * The ActionServlet with which we are associated.
     */
    private ActionServlet servlet = null;

    /**
     * The webapp-relative pathname of the properties resource.
     */
    private String pathname = "";

    /**
     * The ServletContext attribute under which our properties are stored. A zero-length string
     * means no key was configured and nothing is loaded.
     */
    private String key = "";

    /**
     * Set the webapp-relative pathname of the properties resource.
     */
    public void setPathname(String pathname) {
        this.pathname = pathname;
    }

    /**
     * Set the ServletContext attribute key under which properties are stored.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Called when the servlet using this PlugIn is initialized. Load the properties file and place
     * its properties in a Properties object, stored as a servlet context attribute.
     *
     * @param servlet The ActionServlet with which this plugin is associated.
     * @param config The ModuleConfig the servlet is associated with.
     */
    public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
        if (key.equals("")) {
            n2bbLog.error("No key specified for properties file '" + pathname + "'");
            return;
        }

        // Store a reference to the servlet.
        this.servlet = servlet;

        Properties props = new Properties();
        InputStream is = servlet.getServletContext().getResourceAsStream(pathname);

        if (is == null) {
            n2bbLog.error("Properties file '" + pathname + "' not found");

        } else {
            try {
                props.load(is);

            } catch (Exception e) {
                n2bbLog.error("Error loading properties from file '" + pathname + "'", e);
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                    n2bbLog.warn("Error closing properties file '" + pathname + "'", e);
                }
            }
        }

        servlet.getServletContext().setAttribute(key, props);
    }

    /**
     * Called when the servlet is being taken out of service.
     */
    public void destroy() {
        // Nothing was stored if init returned early
        if (servlet == null) {
            return;
        }

        // Remove our properties stored in the ServletContext attribute
        servlet.getServletContext().removeAttribute(key);
    }

}
