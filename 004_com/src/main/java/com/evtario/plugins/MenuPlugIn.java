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
 * Struts plug-in that reads an XML menu definition at startup and renders it as HTML fragments
 * stored in shared servlet-context maps keyed by this plug-in's menuName. The top fragment holds
 * one table cell per top-level menuItem. The bottom fragment holds a hidden sub-menu div for each
 * item with children, plus a script listing every top-level id for an AlignMenu object. menuNames
 * links the two: getTopMenu fills it and getInitScript reads it, so the top menu must be rendered
 * first. Several instances with different menu names can share the same maps, and destroy removes
 * all three.
 */
public final class MenuPlugIn implements PlugIn {
  private Log n2bbLog = LogFactory.getLog("n2bbLog");

  private ActionServlet servlet = null;

  /**
   * Resource path of the menu XML; when it is not set through plug-in configuration, init falls
   * back to the servlet's "menuConfig" init parameter.
   */
  private String menuConfig;
  /**
   * Ids of the top-level items, collected while the top menu is built and written into the init
   * script.
   */
  private List menuNames = new ArrayList();
  /**
   * Key under which this instance's fragments and masthead image are stored; defaults to the empty
   * string.
   */
  private String menuName = "";
  private String mastheadImage;

  public MenuPlugIn() {
    super();
  }

  public String getMenuConfig()
  {
      return menuConfig;
  }

  public void setMenuConfig(String menuConfig)
  {
      this.menuConfig = menuConfig;
  }

  public String getMenuName()
  {
	  return menuName;
  }

  public void setMenuName(String menuName)
  {
	  this.menuName = menuName;
  }

  public String getMastheadImage()
  {
	  return mastheadImage;
  }

  public void setMastheadImage(String mastheadImage)
  {
	  this.mastheadImage = mastheadImage;
  }

  public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
    n2bbLog.debug("enter");
    this.servlet = servlet;
    if (menuConfig == null)
    	menuConfig = servlet.getServletConfig().getInitParameter("menuConfig");
    ServletContext servletContext = servlet.getServletContext();
    try 
    {
    	DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
    	// Turning off external general and parameter entities stops the parser from loading
    	// outside content referenced by the menu file.
    	domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
    	// A missing resource gives null; parse then throws, and the outer catch logs it, leaving
    	// the maps without this menu.
    	InputStream is = servletContext.getResourceAsStream(menuConfig);
    	Document menuDoc;
    	try {
    	    menuDoc = domBuilder.parse(is);
    	} finally {
    	    // The stream is closed whether or not parsing succeeds.
    	    if (is != null)
    	        is.close();
    	}
    	
    	Map topMenuMap = findOrCreateMap(servletContext, "topMenuMap");
    	// Must run before getBtmMenu, whose script reads the ids gathered here.
    	topMenuMap.put(menuName, getTopMenu(menuDoc));

    	Map bottomMenuMap = findOrCreateMap(servletContext, "bottomMenuMap");
    	bottomMenuMap.put(menuName, getBtmMenu(menuDoc));
    	
    	// A masthead entry is written only when an image was configured.
    	if(mastheadImage != null) {
    	    Map mastheadImages = findOrCreateMap(servletContext, "mastheadImageMap");
    	    mastheadImages.put(menuName, mastheadImage);
    	}
    }
    catch(Exception e)
    {
    	n2bbLog.error("failed to load menu - message... " + e.getMessage(), e);
    }
  }

  /**
   * The first plug-in to ask creates and registers the map; later ones add to the same instance.
   */
  private Map findOrCreateMap(ServletContext servletContext, String mapName) {
  	Map map = (Map)servletContext.getAttribute(mapName);
  	if (map == null)
  	{
  		map = new HashMap();
  		servletContext.setAttribute(mapName, map);
  	}
  	
  	return map;
  }

  private String getTopMenu(Document menuDoc) {
  	// The document's root element is taken as the menu root. Only its direct menuItem children
  	// become main items.
  	Node menuNode = (Node)menuDoc.getDocumentElement();
	NodeList list = menuNode.getChildNodes();
	return getMainMenuItems(list);
  }

  private String getBtmMenu(Document menuDoc) {
    Node menuNode = (Node)menuDoc.getDocumentElement();
    NodeList list = menuNode.getChildNodes();
    return getSubMenuBarOpener() 
    	+ getSubMenus(list)
    	+ getCloser()
    	+ getInitScript()
    	;
  }
  
  private String quoted(String text) {
    return "'" + text + "'";
  }

  /**
   * Only children named menuItem count, so text and comment nodes between them are skipped. Each
   * matching item's id is also recorded in menuNames.
   */
  private String getMainMenuItems(NodeList list) {
    String mainMenuItems = "";
    // input form: <menuItem id='search' display='Search' path='/N2BBSearch'>

    for (int i=0; i < list.getLength(); i++) {
      Node node = (Node)list.item(i);
      if (node.getNodeName().equals("menuItem")) {
        String id = ((Element)node).getAttribute("id");
        String display = ((Element)node).getAttribute("display");
        String path = ((Element)node).getAttribute("path");
        mainMenuItems += getMainMenuItem(id, display, path);
        menuNames.add(id);
      }
    }

    return mainMenuItems;
  }

  /**
   * For example, id "search", display "Search" and path "/N2BBSearch" give a cell with id
   * 'searchMainMenu' holding a link to '/N2BBSearch' that reads "&gt; Search".
   */
  private String getMainMenuItem(String menuName, String display, String path)
  {
    return "        <td id=" + quoted(menuName + "MainMenu") + ">\n"
      + mainMenuLink(path, display)
      + "        </td>\n";
  }

  private String mainMenuLink(String path, String display)
  {
    return "            <a href=" + quoted(path) + " target='_top'>&gt; " + display + "</a>\n";
  }

  private String subMenuLink(String path, String display)
  {
    return "            <a href=" + quoted(path) + " target='_top'>" + display + "</a>\n";
  }

  private String getMainMenuCloser() {
    return new StringBuilder()
      .append("        <td style=").append(quoted("width: 99%")).append(">&nbsp;</td>\n")
      .append("    </tr>\n")
      .append("</table>\n")
      .toString();
  }

  private String getSubMenuBarOpener()
  {
    return "<div id=" + quoted("subMenuBar") + ">\n";
  }

  /**
   * Each top-level item gets a div with id "<id>SubMenu", hidden by its inline style, holding a
   * one-row table with a cell per child menuItem.
   */
  private String getSubMenus(NodeList list) {
    // input form:
    //<menuItem id='search' display='Search' path='/N2BBSearch'>
    //  <menuItem display='Activity' path='/N2BBManageActivity'/>
    //</menuItem>

    String subMenus = "";
    for (int i=0; i < list.getLength(); i++) {
      Node node = (Node)list.item(i);
      if (node.getNodeName().equals("menuItem")) {
        String id = ((Element)node).getAttribute("id");
        NodeList subList = node.getChildNodes();
        // Whitespace text nodes count as children, so only an item written with no content at all
        // is skipped; an item holding only whitespace still gets an empty sub-menu div.
        if (subList.getLength() == 0)
          continue;

        subMenus += getSubMenuOpener(id);
        for (int j=0; j < subList.getLength(); j++) {
          node = (Node)subList.item(j);
          if (node.getNodeName().equals("menuItem")) {
            String display = ((Element)node).getAttribute("display");
            String path = ((Element)node).getAttribute("path");
            subMenus += getSubMenuItem(display, path);
          }
        }

        subMenus += getSubMenuCloser();
      }
    }

    return subMenus;
  }

  private String getSubMenuOpener(String menuName) {
      return new StringBuilder()
        .append("<div id=").append(quoted(menuName + "SubMenu")).append(" style=").append(quoted("display: none; position: relative")).append(">\n")
        .append("<table class=").append(quoted("sub-menu")).append(">\n")
        .append("    <tr>\n")
        .toString();
  }

  private String getSubMenuItem(String display, String path) {
    return "        <td>\n"
      + subMenuLink(path, display)
      + "        </td>\n";
  }

  private String getSubMenuCloser() {
    return "    </tr>\n"
      + "</table>\n"
      + "</div>\n";
  }

  private String getCloser() {
    return "</div>\n";
  }

  /**
   * With ids "search" and "admin" this emits "var menuNames = new Array('search', 'admin');", and
   * with none it emits "new Array()". initAlignMenu builds the AlignMenu from that array.
   */
  private String getInitScript(){
	String script = "<script>\nvar menuNames = new Array(";
	for (Iterator i=menuNames.iterator(); i.hasNext(); ) {
	  String menuName = (String)i.next();
	  script += quoted(menuName) + (i.hasNext() ? ", " : "");
	}
	script += ");\n"
	  + "function initAlignMenu() {\n"
	  + "    alignMenu = new AlignMenu(menuNames);\n"
	  + "}\n"
	  + "</script>\n";
	
	return script;
  }


  /**
   * All three maps are removed whole, including entries added by other instances sharing them.
   */
  public void destroy() {
	servlet.getServletContext().removeAttribute("topMenuMap");
	servlet.getServletContext().removeAttribute("bottomMenuMap");
	servlet.getServletContext().removeAttribute("mastheadImageMap");
  }
}
