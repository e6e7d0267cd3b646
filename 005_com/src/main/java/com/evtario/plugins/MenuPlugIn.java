package com.evtario.plugins;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Plug-in to manage menu configurations.
* A menu definition of nested menuItem elements is read in from
* the specified config file and turned into the HTML for the top
* and bottom menus, which are stored in Application scope under
* this plug-in's menu name.
*/
public final class MenuPlugIn implements PlugIn {

	/**
	* logging
	*/
	private Log n2bbLog = LogFactory.getLog("n2bbLog");

	/**
	* saved when init is invoked
	*/
	private ActionServlet servlet = null;

	/**
	* Pathname of the config file that holds the menu definition (web.xml default).
	*/
	private String menuConfig;

	/**
	* List of top menu names used to generate the JavaScript that links
	* top menus to bottom menus.
	*/
	private List menuNames = new ArrayList();

	/**
	 * Several plug-in instances can share the application-scope maps; each adds its own entry
	 * under this name, "" by default.
	 */
	private String menuName = "";

	private String mastheadImage;

	/**
	* Returns pathname of the config file that holds menu configurations.
	*
	* @return  String
	*/
	public String getMenuConfig() {
		return menuConfig;
	}

	/**
	* Sets pathname of the config file that holds menu configurations.
	*
	* @param   menuConfig             String
	*/
	public void setMenuConfig(String menuConfig) {
		this.menuConfig = menuConfig;
	}

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public String getMastheadImage() {
		return mastheadImage;
	}

	public void setMastheadImage(String mastheadImage) {
		this.mastheadImage = mastheadImage;
	}

	/**
	* Reads the menu definition from the specified config file.
	* If no config file was set, the "menuConfig" init parameter of the
	* servlet is used.
	* The generated top menu, bottom menu and masthead image are stored
	* into Application scope under the menu name.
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

		// An explicitly set menuConfig property takes precedence over the servlet init parameter.
		if (menuConfig == null) {
			menuConfig = servlet.getServletConfig().getInitParameter("menuConfig");
		}

		ServletContext servletContext = servlet.getServletContext();

		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in the menu config
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setXIncludeAware(false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();

			InputStream is = servletContext.getResourceAsStream(menuConfig);
			Document menuDoc;
			try {
				menuDoc = domBuilder.parse(is);
			} finally {
				if (is != null) {
					is.close();
				}
			}

			// The maps are shared by every MenuPlugIn instance, so the first one to run creates
			// each map and later ones add to it.
			Map topMenuMap = findOrCreateMap(servletContext, "topMenuMap");
			// Must run before getBtmMenu: it fills menuNames, which getInitScript reads while
			// building the bottom menu.
			topMenuMap.put(menuName, getTopMenu(menuDoc));

			Map bottomMenuMap = findOrCreateMap(servletContext, "bottomMenuMap");
			bottomMenuMap.put(menuName, getBtmMenu(menuDoc));

			if(mastheadImage != null) {
				Map mastheadImages = findOrCreateMap(servletContext, "mastheadImageMap");
				mastheadImages.put(menuName, mastheadImage);
			}
		}
		catch(Exception e) {
			// Any failure, a missing config file included, is only logged; the maps may then hold
			// the top menu but not the bottom one, or neither.
			n2bbLog.error("failed to load menu - message... " + e.getMessage(), e);
		}
	}

	private Map findOrCreateMap(ServletContext servletContext, String mapName) {
		Map map = (Map)servletContext.getAttribute(mapName);

		if (map == null) {
			map = new HashMap();
			servletContext.setAttribute(mapName, map);
		}

		return map;
	}

	private String getTopMenu(Document menuDoc) {
		// The document's root element is taken as the menu element; only its direct menuItem
		// children become top menu entries.
		Node menuNode = menuDoc.getDocumentElement();
		NodeList list = menuNode.getChildNodes();
		return getMainMenuItems(list);
	}

	private String getBtmMenu(Document menuDoc) {
		Node menuNode = menuDoc.getDocumentElement();
		NodeList list = menuNode.getChildNodes();

		return getSubMenuBarOpener() + getSubMenus(list) + getCloser() + getInitScript();
	}

	private String quoted(String text) {
		return "'" + text + "'";
	}

	/**
	 * Nodes not named "menuItem", such as whitespace text, are skipped; each id is recorded in
	 * menuNames in document order.
	 */
	private String getMainMenuItems(NodeList list) {
		String mainMenuItems = "";

		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);

			if (node.getNodeName().equals("menuItem")) {
				String id = ((Element)node).getAttribute("id");
				String display = ((Element)node).getAttribute("display");
				String path = ((Element)node).getAttribute("path");

				mainMenuItems = mainMenuItems + getMainMenuItem(id, display, path);
				menuNames.add(id);
			}
		}

		return mainMenuItems;
	}

	/**
	 * The cell id is the item id plus "MainMenu", e.g. "admin" gives "adminMainMenu".
	 */
	private String getMainMenuItem(String menuName, String display, String path) {
		return 
			"        <td id=" + quoted(menuName + "MainMenu") + ">\n" +
			mainMenuLink(path, display) +
			"        </td>\n";
	}

	private String mainMenuLink(String path, String display) {
		return 
			"            <a href=" + quoted(path) + " target='_top'>&gt; " + display + "</a>\n";
	}

	private String subMenuLink(String path, String display) {
		return
			"            <a href=" + quoted(path) + " target='_top'>" + display + "</a>\n";
	}

	private String getMainMenuCloser() {
		return
			"        <td style=" + quoted("width: 99%") + ">&nbsp;</td>\n" +
			"    </tr>\n</table>\n";
	}

	private String getSubMenuBarOpener() {
		return
			"<div id=" + quoted("subMenuBar") + ">\n";
	}

	private String getSubMenus(NodeList list) {
		String subMenus = "";

		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);

			if (node.getNodeName().equals("menuItem")) {
				String id = ((Element)node).getAttribute("id");
				NodeList subList = node.getChildNodes();

				// Any child node, whitespace text included, opens a sub-menu block, so an item
				// with an opening and closing tag gets one; only a self-closing item gets none.
				if (subList.getLength() != 0) {
					subMenus = subMenus + getSubMenuOpener(id);

					for (int j = 0; j < subList.getLength(); j++) {
						Node subNode = subList.item(j);

						if (subNode.getNodeName().equals("menuItem")) {
							String display = ((Element)subNode).getAttribute("display");
							String path = ((Element)subNode).getAttribute("path");

							subMenus = subMenus + getSubMenuItem(display, path);
						}
					}
					subMenus = subMenus + getSubMenuCloser();
				}
			}
		}
		return subMenus;
	}

	/**
	 * Uses the same id-plus-suffix pattern as the top cell, e.g. "adminSubMenu" next to
	 * "adminMainMenu", and starts hidden.
	 */
	private String getSubMenuOpener(String menuName) {
		return
			"<div id=" + quoted(menuName + "SubMenu") + " style=" + quoted("display: none; position: relative") + ">\n" +
			"<table class=" + quoted("sub-menu") + ">\n" +
			"    <tr>\n";
	}

	private String getSubMenuItem(String display, String path) {
		return
			"        <td>\n" + 
			subMenuLink(path, display) + 
			"        </td>\n";
	}

	private String getSubMenuCloser() {
		return
			"    </tr>\n</table>\n</div>\n";
	}

	private String getCloser() {
		return
			"</div>\n";
	}

	/**
	 * Gives e.g. new Array('admin', 'reports'), with separators only between names; an empty list
	 * gives new Array().
	 */
	private String getInitScript() {
		String script = "<script>\nvar menuNames = new Array(";

		for (Iterator iterator = menuNames.iterator(); iterator.hasNext();) {
			String menuName = (String)iterator.next();

			script = script + quoted(menuName) + (iterator.hasNext() ? ", " : "");
		}

		// AlignMenu must be defined by a script loaded on the page before initAlignMenu is called.
		script = script + ");\n" + 
			"function initAlignMenu() {\n" + 
			"    alignMenu = new AlignMenu(menuNames);\n" + 
			"}\n</script>\n"; 

		return script;
	}

	/**
	* Cleans up resources.
	*/
	public void destroy() {
		// Removes the whole shared maps, dropping the entries of every menu instance, not only
		// this one.
		servlet.getServletContext().removeAttribute("topMenuMap");
		servlet.getServletContext().removeAttribute("bottomMenuMap");
		servlet.getServletContext().removeAttribute("mastheadImageMap");
	}
}
