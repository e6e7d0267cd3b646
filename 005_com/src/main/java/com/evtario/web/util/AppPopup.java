/*
 * Builds the HTML for a pop-up of links: an anchor that opens it, then a hidden div holding one
 * link per menuItem element read from each .xml resource in a web-application directory.
 * buildPopup starts the fragment, appends the items from each file in the set's iteration order
 * and closes the div. A file that cannot be read or parsed adds nothing, while any other failure
 * returns only the pop-up name.
 */
package com.evtario.web.util;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates the Apps Pop-up
 *
 */

public class AppPopup {
  
  /**
   * Used both as the link text and as the whole result when buildPopup fails.
   */
  private final static String POPUP_NAME = "system links";
  private static Log n2bbLog = LogFactory.getLog(AppPopup.class);
  
  public static String buildPopup(ServletContext context, String directory){
    try {
      String pop = getPopupStart();
      // getResourcePaths gives null for a missing directory; the NullPointerException that follows
      // is caught below, and POPUP_NAME is returned.
      Set dirSet = context.getResourcePaths(directory);
      Iterator iter = dirSet.iterator();
      while(iter.hasNext()){
        String path = (String)iter.next();
        if(path.endsWith(".xml")){
          pop += getPopupItems(context, path);
        }
      }
      pop += "\n</div>\n";
      return pop;
    }
    catch(Exception ex){
      n2bbLog.error(ex.getMessage(), ex);
    }
    return POPUP_NAME;
  }
  
  private static String getPopupItems(ServletContext context, String path){
    // The try-with-resources closes the stream even when parsing fails.
    try (InputStream contxtIS = context.getResourceAsStream(path)) {
      
      DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities
      domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
      Document doc = domBuilder.parse(contxtIS);
      return getPopupItems(doc);
    }
    catch(Exception ex){
      n2bbLog.error("", ex);
    }
    return "";
  }
  
  private static String getPopupStart(){
    String str = "<a href=\"javascript:void(0)\" onClick=\"javascript:showPop(event)\" target=\"_top\">" +
         POPUP_NAME + "</a>\n" + 
        "<div id=\"apps\" class=\"appswitcher-hide\" onMouseOver=\"holdPop=true\" onMouseOut=\"holdPop=false;showPop()\">\n"; 
    return str;
  }
  
  private static String getPopupItems(Document doc){
    // Expects the root element to be the document's first child; items are read only from its
    // direct children.
    Node appPopupNode = doc.getFirstChild();
    NodeList list = appPopupNode.getChildNodes();
    String str = "";
    for(int i = 0; i < list.getLength(); i++){
      Node node = list.item(i);
      if(node.getNodeName().equals("menuItem")){
        String display = ((Element)node).getAttribute("display");
        String path = ((Element)node).getAttribute("path");
        // getAttribute returns an empty string for a missing attribute, so an item without display
        // or path is skipped.
        if(display != null && ! display.trim().equals("") && path != null && ! path.trim().equals("")){
          str += "<a href=\"" + path + "\" onMouseOver=\"holdPop=true\" target=\"_top\" " +
              "class=\"appswitcher-link\">" + display +"</a><br>";
        }
      }
    }
    return str;
  }

}
