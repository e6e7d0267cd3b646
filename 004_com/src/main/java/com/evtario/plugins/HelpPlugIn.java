/*
 * Struts plug-in that, at startup, builds a catalogue of help documentation from the web app's
 * resources and publishes it in the servlet context as "helpDocs". Each direct subdirectory of
 * /help/ that holds a product.properties file becomes one HelpBean named by its "name" property.
 * The bean gets a version cut to three parts and the directory's other entries as documents. Beans
 * go into a synchronized TreeMap keyed by name, so they are ordered by name and a later directory
 * with the same name replaces an earlier one. destroy removes the attribute.
 */
package com.evtario.plugins;

import com.evtario.web.help.HelpBean;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

public final class HelpPlugIn implements PlugIn {

	private Log n2bbLog = LogFactory.getLog(HelpPlugIn.class);
	private ActionServlet servlet = null;
	private String helpBase = "/help/";
       
    /*
     * Initialize help context. Walk beneath Help directory and discover
     * available help documentation.
     */
	public void init(ActionServlet servlet, ModuleConfig config) throws ServletException 
	{
		n2bbLog.debug("enter");
		this.servlet = servlet;
        Map products = Collections.synchronizedMap(new TreeMap());

        // getResourcePaths returns null when /help/ does not exist, which yields an empty
        // catalogue rather than a failure.
        Set helpPaths = servlet.getServletContext().getResourcePaths(helpBase);
        Iterator i = (helpPaths == null) ? Collections.EMPTY_SET.iterator() : helpPaths.iterator();
        while(i.hasNext()) {
            String path = (String)i.next();
            // Resource paths ending in "/" are directories; loose files directly under /help/ are
            // skipped.
            if(path.endsWith("/")) {
                try {
                    Properties props = new Properties();
                    InputStream is = servlet.getServletContext().getResourceAsStream(path + "product.properties");
                    if(is == null) {
                        n2bbLog.error("no product.properties file under... " + path + " - skipping directory");
                        continue;
                    }
                    
                    try {
                        props.load(is);
                    }
                    catch(Exception e) {
                        // A load failure is only logged; the bean is still built from whatever
                        // properties were read.
                        n2bbLog.warn("failed to load product.properties - message... " + e.getMessage(), e);
                    }
                    finally {
                        try {
                            is.close();
                        }
                        catch(Exception e) {
                            n2bbLog.debug("failed to close product.properties - message... " + e.getMessage());
                        }
                    }
                    
                    String version = parseVersion(props.getProperty("version"));                        
                    HelpBean bean = new HelpBean(props.getProperty("name"), version);                        
                    n2bbLog.info("product name... " + bean.getName());
                    n2bbLog.info("path... " + path);
                    Set helpFiles = servlet.getServletContext().getResourcePaths(path);
                    Iterator i2 = helpFiles.iterator();
                    while(i2.hasNext()) {
                        String file = (String)i2.next();
                        // Every other entry, nested subdirectory paths included, is added as a
                        // document; the check matches the name anywhere in the path.
                        if(file.indexOf("product.properties") == -1) {
                            n2bbLog.info("help file... " + file);
                            bean.addDoc(file);
                        }
                    }

                    products.put(bean.getName(), bean);
                }
                catch(Exception e) {
                    n2bbLog.warn("error initializing help for path... " + path + " - message... " + e.getMessage(), e);
                }
            }
        }
           
	    servlet.getServletContext().setAttribute("helpDocs", products);
	}
    
   /* 
    * Only return first three components of the version number
    */
    private String parseVersion(String version) 
    {
        try 
        {
            if(version == null)
                return version;

            int end = 0;
            int dot = 0;
            for(int i=0; i<=2; i++) {                
                dot = version.indexOf('.', dot);
                if(dot == -1) {
                    end = version.length();
                    break;
                }
                
                // end takes the dot's index, and dot moves one past it so the next search starts
                // after this dot.
                end = dot++;
            }
            
            version = version.substring(0, end);
            n2bbLog.debug("version... " + version);
        }
        catch(Exception e) {
            n2bbLog.error(e.getMessage(), e);
        }
        
        return version;
    }

	public void destroy() {
	    servlet.getServletContext().removeAttribute("helpDocs");
	}
}
