/*
 * At startup, loads ORB settings from a properties resource and hands them to OrbManager; destroy
 * tells OrbManager to shut down.
 */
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
 * Run this class when the web application starts
 */

public final class ORBPlugIn implements PlugIn {

    private static Logger n2bbLog = Logger.getLogger(ORBPlugIn.class);
    /**
     * Default resource path; the setter lets the plug-in configuration point elsewhere.
     */
    private String pathname = "/WEB-INF/orb.properties";
    
    public String getPathname()
    {
        return pathname;
    }

    public void setPathname(String pathname)
    {
        this.pathname = pathname;
    }

    public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
        Properties props = new Properties();
        InputStream is = servlet.getServletContext().getResourceAsStream(pathname);
        // A missing file is only logged, and startup continues.
        if(is == null)
            n2bbLog.error("orb properties not found");
        else
        {
            try
            {
                props.load(is);
            }
            catch (Exception e)
            {
                n2bbLog.error("failed to load orb properties - message... " + e.getMessage(), e);
            }
            finally
            {
                try
                {
                    is.close();
                }
                catch (Exception e)
                {
                    n2bbLog.error("failed to close orb properties - message... " + e.getMessage(), e);
                }
            }
        }
        
        // Runs in every case, so a missing or unreadable file leaves OrbManager with empty or
        // partly loaded properties rather than stopping startup.
        OrbManager.setProperties(props);
	}
    
	public void destroy() {
	    OrbManager.destroy();
	}
    
}
