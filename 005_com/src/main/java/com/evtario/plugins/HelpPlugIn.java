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

/**
* Plug-in to support gui help.
*/
public final class HelpPlugIn implements PlugIn {

	/**
	* logging
	*/
	private Log n2bbLog = LogFactory.getLog(HelpPlugIn.class);

	/**
	* saved when init is invoked
	*/
	private ActionServlet servlet = null;

	/**
	* Base path of help documents.  Each sub-folder within this path represents a different product.
	* Under each product directory should be a product.properties file which contains the product
	* name and version used for {@link com.evtario.web.help.HelpBean}.
	*/
	private String helpBase = "/help/";

	/**
	* Scans each product folder below the help base, reads its product.properties
	* file and collects the help pages found in that folder.
	* After processing the help documentation, stores it into Application scope.
	*
	* @param   servlet             The ActionServlet for this web application.
	* @param   config              The ApplicationConfig object for our owning
	*                              module, if any.
	*
	* @exception  ServletException  if we cannot configure ourselves correctly.
	*/
	public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
		n2bbLog.debug("enter");
		this.servlet = servlet;
		// Sorted by product name, and wrapped in a synchronized view because the map is shared
		// through application scope.
		Map products = Collections.synchronizedMap(new TreeMap());
		Set helpPaths = servlet.getServletContext().getResourcePaths(helpBase);
		Iterator i = (helpPaths == null) ? Collections.EMPTY_SET.iterator() : helpPaths.iterator();

		while (i.hasNext()) {
			String path = (String)i.next();

			// Only sub-folders, whose resource paths end in "/", count as products; plain files
			// directly under the help base are ignored.
			if (path.endsWith("/")) {
				try {
					Properties props = new Properties();
					InputStream is = servlet.getServletContext().getResourceAsStream(path + "product.properties");

					if (is == null) {
						n2bbLog.error("no product.properties file under... " + path + " - skipping directory");
						continue;
					}
					else {
						try {
							props.load(is);
						}
						catch(Exception e) {
							// A load failure is logged and the folder is still processed with
							// whatever properties were read.
							n2bbLog.warn("failed to load product.properties - message... " + e.getMessage(), e);
						}
						finally {
							try {
								is.close();
							}
							catch(Exception e) {
								n2bbLog.debug("failed to close product.properties - message... " + e.getMessage(), e);
							}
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
						// Every entry except product.properties becomes a doc, including
						// sub-folder paths, which end in "/".
						if(file.indexOf("product.properties") == -1) {
							n2bbLog.info("help file... " + file);
							bean.addDoc(file);
						}
					}
					// A later folder with the same product name replaces the earlier entry.
					products.put(bean.getName(), bean);
				}
				catch(Exception e) {
					// An error in one product folder is logged and the remaining folders are still
					// processed.
					n2bbLog.warn("error initializing help for path... " + path + " - message... " + e.getMessage(), e);
				}
			}
		}

		// Published even when no product was found, in which case the map is empty.
		servlet.getServletContext().setAttribute("helpDocs", products);
	}

	private String parseVersion(String version) {
		try {
			// version numbers are of the form xx.xx....
			// cut 3 item list.
			if(version == null) {
				return version;
			}
			int end = 0;
			int dot = 0;

			for(int i=0;i<=2;i++) {
				dot = version.indexOf('.', dot);

				if (dot == -1) {
					// can not find any more periods, use length of version string.
					end = version.length();
					break;
				}

				// save position of period.
				end = dot;
				dot++;
			}
			// cut off right side of string...
			version = version.substring(0, end);
			n2bbLog.debug("version... " + version);
		}
		catch(Exception e) {
			n2bbLog.error(e.getMessage(), e);
		}

		return version;
	}

	/**
	* Cleans up resources.
	*/
	public void destroy() {
		servlet.getServletContext().removeAttribute("helpDocs");
	}
}
