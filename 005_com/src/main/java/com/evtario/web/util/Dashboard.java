/*
 * Builds an HTML table of dashboard tiles from dashItem elements found in the .xml resources of a
 * web-application directory. buildDash gathers the items from every file into one list.
 * getDashItems then sorts them by getPriority, breaking ties with getDisplay, and writes an image
 * link and a text link per cell, four cells to a row. No items gives an empty string, and a
 * failure outside per-file parsing gives a one-cell error table.
 */
package com.evtario.web.util;

import com.evtario.util.SortCriteria;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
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
 * Creates the Apps Dashboard
 *
 */

public class Dashboard {
  
  private static Log n2bbLog = LogFactory.getLog(Dashboard.class);
  
  
  public static String buildDash(ServletContext context, String directory){
    try {
      // Shared accumulator: each addDashItemsToList call appends to it, so items from all files
      // are sorted together.
      List dashList = new LinkedList();
      Set dirSet = context.getResourcePaths(directory);
      Iterator iter = dirSet.iterator();
      while(iter.hasNext()){
        String path = (String)iter.next();
        if(path.endsWith(".xml")){
          addDashItemsToList(context, path, dashList);
        }
      }

      n2bbLog.info("dashboard items... " + dashList.size());

      if (dashList.size() < 1) return "";

      StringBuffer dash = new StringBuffer("<table class=\"module\">\n");
      dash.append(getDashItems(dashList));
      dash.append("</table>");
      return dash.toString();

    }
    catch(Exception ex){
      n2bbLog.error(ex.getMessage(), ex);
    }
    return "<table><tr><td>init error</td></tr></table>";
  }


  
  /**
   * Items are added as they are read, so a file that fails partway still contributes the items
   * read before the failure; the error is logged and the next file is processed.
   */
  private static void addDashItemsToList(ServletContext context, String path, List list){
    InputStream contxtIS = null;
    try {
      contxtIS = context.getResourceAsStream(path);
      
      DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities
      domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
      Document doc = domBuilder.parse(contxtIS);
      Node appPopupNode = doc.getFirstChild();
      NodeList nodeList = appPopupNode.getChildNodes();
      for(int i = 0; i < nodeList.getLength(); i++){
        Node node = nodeList.item(i);
        if(node.getNodeName().equals("dashItem")){
          Element el = (Element) node;
          // Missing attributes arrive as empty strings from getAttribute, not as null.
          list.add(
            new DashItem(
              el.getAttribute("display"),
              el.getAttribute("path"),
              el.getAttribute("img"),
              el.getAttribute("newWin"),
              el.getAttribute("priority")
            ));
          n2bbLog.info("added dashboard item... " + el.getAttribute("display"));
        }
      }
    }
    catch(Exception ex){
      n2bbLog.error("error processing... " + path + " - message... " + ex.getMessage(), ex);
    }
    finally {
      // Closed in finally so the stream is released whether or not parsing succeeded; a failure on
      // close is ignored.
      if (contxtIS != null) {
        try { contxtIS.close(); } catch (Exception e) { }
      }
    }
  }

  private static String getDashItems(List dashItems){

    // No return-type hints are set, so SortCriteria derives them from the getters' reflected
    // return types. Collections.sort reorders the caller's list in place.
    SortCriteria sort = new SortCriteria();
    sort.setPrimaryMethodCriteria("getPriority");
    sort.setSecondaryMethodCriteria("getDisplay");
    Collections.sort(dashItems, sort);

    StringBuffer sb = new StringBuffer();
    int itemCnt = 0;
    sb.append("  <tr>\n");
    Iterator iter = dashItems.iterator();
    while(iter.hasNext()){
      DashItem di = (DashItem)iter.next();
      sb.append("    <td>\n");      
      sb.append("      <a href=\"").append(di.path).append("\"><img\n");
      sb.append("      border=\"0\" height=\"50\" width=\"50\" title=\"").append(di.display ).append("\"\n");
      sb.append("      src=\"").append(di.img).append("\"></a><br/>\n");
      sb.append("      <a href=\"").append(di.path).append("\">").append(di.display).append("</a>\n");
      sb.append("    </td>\n");
      // The count is tested before it is incremented: the fourth cell sees 3, closes the row and
      // opens a new one, and the count restarts at 0.
      if (itemCnt++ >= 3) {
        sb.append("  </tr>\n");
        sb.append("  <tr>\n");
        itemCnt = 0;
      }
    }
    sb.append("  </tr>\n");
    return sb.toString();
  }

/* sample dash xml file...
<?xml version="1.0" encoding="UTF-8"?>
<dash>
  <dashItem display="display name" path="/path-to-page" img="/path-to-image"/>
</dash>
*/

}
