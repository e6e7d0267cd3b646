/*
 * Renders a tree as nested HTML, one table per node, and returns it as one string. render first
 * emits a script block from renderScript, which passes the incoming message to the view, and then
 * calls showNavigation on the root with level 0 and an empty background. showNavigation draws one
 * row per node: a cell for each ancestor column, a connector icon, a folder icon and the escaped
 * name. It then recurses into the children only when the node has children and the view reports it
 * open. Each call builds its links from the view's self href plus a select, expand or collapse
 * parameter carrying the URL-encoded node id.
 */
package com.sysavio.workflow.web.entities.santree;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.webtree.TreeData;
import org.webtree.TreeMessage;
import org.webtree.TreeNode;
import org.webtree.TreeRenderer;
import org.webtree.TreeView;
import org.webtree.renderer.HtmlRenderer;

/**
 * The SAN implementation of TreeRenderer.
 */
public class SANTreeRenderer extends HtmlRenderer implements TreeRenderer
{
    /**
     * Query parameters added after the view's self href; each one takes the URL-encoded node id as
     * its value.
     */
    private static final String URL_VAR_SEPARATOR = "&";
    private static final String URL_VAR_SELECT = "select=";
    private static final String URL_VAR_COLLAPSE = "collapse=";
    private static final String URL_VAR_EXPAND = "expand=";
    /**
     * Charset name passed to URLEncoder.encode; an unknown name throws
     * UnsupportedEncodingException, which leaves showNavigation and makes render return null.
     */
    private static final String URL_CHARACTER_ENCODING = "UTF8";

    /**
     * Platform line separator that starts each indent string, so the generated HTML is laid out
     * line by line.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(SANTreeRenderer.class));

    /**
     * Returns the HTML for this node and all its open descendants. The background string holds one
     * character per ancestor column: 'I' draws a vertical line and any other character draws an
     * empty icon, so "I " gives a line cell and then a blank cell.
     */
    public StringBuffer showNavigation(TreeNode current, TreeView tview, int level, int childOrder,
                                       int totalSiblings, String background) throws Exception
    {
        StringBuffer result = new StringBuffer();
        int childCount;
        String currentNodeId;
        boolean selected;
        boolean open;
        boolean descend;
        boolean lastChild;
        StringBuilder selectURL = new StringBuilder();
        StringBuilder branchURL = new StringBuilder();

        childCount = current.getChildCount();
        currentNodeId = current.getId();
        selected = tview.isNodeSelected(currentNodeId);
        open = tview.isNodeOpen(currentNodeId);

        // Closed nodes and leaves render only their own row; only an open node with children adds
        // its subtree.
        descend = ( childCount > 0 && open );
        // With childOrder 2 and totalSiblings 3 this is true, which selects the L-shaped connector
        // instead of the T-shaped one.
        lastChild = (childOrder == totalSiblings - 1);

        selectURL.append("<a href=\"" );
        selectURL.append(tview.getSelfHref());
        selectURL.append(URL_VAR_SEPARATOR).append(URL_VAR_SELECT);
        selectURL.append(URLEncoder.encode(currentNodeId, URL_CHARACTER_ENCODING));
        selectURL.append("\">" );

        branchURL.append("<a href=\"" );
        branchURL.append(tview.getSelfHref());
        // The connector link toggles the node: an open node with children gets a collapse link,
        // and any other node gets an expand link.
        if (descend)
        {
            branchURL.append(URL_VAR_SEPARATOR).append(URL_VAR_COLLAPSE);
        }
        else
        {
            branchURL.append(URL_VAR_SEPARATOR).append(URL_VAR_EXPAND);
        }
        branchURL.append(URLEncoder.encode(currentNodeId, URL_CHARACTER_ENCODING));
        branchURL.append("\">" );

        // The indent level only changes whitespace in the output and has no effect on layout.
        int currentIndent = 0;
        result.append(getIndentString(currentIndent));
        result.append("<table width=100% cellspacing=0 cellpadding=0 border=0>");

        currentIndent++;
        result.append(getIndentString(currentIndent));
        result.append("<tr>");

        currentIndent++;
        for(int i=0; i<background.length(); i++)
        {
            result.append(getIndentString(currentIndent));
            result.append("<td>");
            result.append("<img src=\"");

            if( background.charAt(i) == 'I' )
            {
                result.append(getIconPath(tview, I_ICON));
            }
            else
            {
                result.append(getIconPath(tview, EMPTY_ICON));
            }

            result.append("\"" );
            result.append(" width=").append(ICONWIDTH);
            result.append(" height=").append(ICONHEIGHT);
            result.append(" border=0 />");
            result.append("</td>");
        }

        result.append(getIndentString(currentIndent));
        result.append("<td>");

        // Only nodes with children get a clickable connector; leaves get a plain L or T icon with
        // no link.
        if( childCount > 0 )
        {
            result.append(branchURL);
            result.append("<img src=\"");
            // The root uses plain plus and minus icons, because no connector lines lead into it.
            if( level == 0 )
            {
                String iconFile =  (descend ? MINUS_ICON : PLUS_ICON);
                result.append(getIconPath(tview, iconFile));
            }
            else
            {
                if( descend )
                {
                    String iconFile = (lastChild ? LMINUS_ICON : TMINUS_ICON);
                    result.append(getIconPath(tview, iconFile));
                }
                else
                {
                    String iconFile = (lastChild ? LPLUS_ICON : TPLUS_ICON);
                    result.append(getIconPath(tview, iconFile));
                }
            }

            result.append("\"" );
            result.append(" width=").append(ICONWIDTH);
            result.append(" height=").append(ICONHEIGHT);
            result.append(" border=0 />");
            result.append("</a>");
        }
        else
        {
            result.append("<img src=\"");
            String iconFile = (lastChild ? L_ICON : T_ICON);
            result.append(getIconPath(tview, iconFile));
            result.append("\"" );
            result.append(" width=").append(ICONWIDTH);
            result.append(" height=").append(ICONHEIGHT);
            result.append(" border=0 />");
        }

        result.append("</td>");

        result.append(getIndentString(currentIndent));
        result.append("<td>");

        result.append(selectURL);

        result.append("<img src=\"");
        // The folder icon also follows descend, so leaves and closed nodes both use the
        // minus-folder pair, each with a highlighted variant when selected.
        if( descend )
        {
            String iconImage = (selected ? FOLDERHIGH_ICON : FOLDER_ICON);
            result.append(getIconPath(tview, iconImage));
        }
        else
        {
            String iconImage = (selected ? MINUSFOLDERHIGH_ICON : MINUSFOLDER_ICON);
            result.append(getIconPath(tview, iconImage));
        }

        result.append("\"");
        result.append(" width=").append(ICONWIDTH);
        result.append(" height=").append(ICONHEIGHT);
        result.append(" border=0 />");

        result.append("</a>");

        result.append("</td>");

        result.append(getIndentString(currentIndent));
        result.append("<td width=100% class=\"");
        String cellStyle = selected ? SELECT_CELLSTYLE : CELLSTYLE;
        result.append(cellStyle);
        result.append("\">");

        result.append(TEXTSPACE);
        result.append(selectURL);
        // The name is HTML-escaped so that markup in a node name shows as text inside the link.
        result.append(StringEscapeUtils.escapeHtml(current.getName()));
        result.append("</a>");
        result.append("</td>");

        currentIndent--;
        result.append(getIndentString(currentIndent));
        result.append("</tr>");
        currentIndent--;
        result.append(getIndentString(currentIndent));
        result.append("</table>");

        if( descend )
        {
            // A child column gets a vertical line only when this node is below the root and has
            // later siblings. For example, the second of three children at level 1 passes
            // background+"I" to its children, while the root or a last child passes a space.
            String dropDownI = " ";

            if( level > 0 && (lastChild == false) )
            {
                dropDownI = "I";
            }

            TreeNode[] children = current.getChildren();
            for( int i=0; i<children.length; i++ )
            {
                // The child's index and the number of children held let each child work out whether
                // it is the last one.
                result.append(showNavigation(children[i], tview,
                                             level+1, i, children.length, background+dropDownI));
            }
        }
        return result;
    }

    /**
     * Builds the whole tree output. Any exception is logged at debug level and the method returns
     * null instead of partial HTML.
     */
    public String render( TreeData tdata, TreeView tview, TreeMessage message )
    {
        TreeNode rootNode = tdata.getRoot();

        try
        {
            StringBuilder treeContent = new StringBuilder(200);
            treeContent.append(renderScript(tview, message));

            TreeNode[] children = rootNode.getChildren();
            int nChildren = children.length;            
            
            // The root is passed index 0 and a sibling total of 1, since it is the only node at its level.
            treeContent.append(showNavigation(rootNode, tview, 0, 0, 1, ""));
            
            return treeContent.toString();
        }
        catch( Exception excGetRoot )
        {
            LOGGER.debug( excGetRoot );
            return null;
        }
    }

    private String getIconPath(TreeView view, String iconName)
    {
        // Builds the icon URL from the image path, an optional theme folder and the icon name. For
        // example, image path "img", theme "blue" and icon "plus.gif" give "img/blue/plus.gif",
        // and a null theme gives "img/plus.gif".
        String themeValue = (view.getTheme() != null ? "/" + view.getTheme() : "");
        return view.getImagePath() + themeValue + "/" + iconName;
    }
    
    private String getIndentString(int indent)
    {
        StringBuilder result = new StringBuilder();
        result.append(LINE_SEPARATOR);
        
        for(int i=0; i<indent; i++)
        {
            result.append("\t");
        }
        
        return result.toString();
    }
    
    /**
     * Builds the script block placed before the tree. When the message has an id, it declares that
     * id as a JavaScript variable and may add a call to the listener that matches the message
     * type.
     */
    private StringBuilder renderScript(TreeView tview, TreeMessage message)
    {
        StringBuilder scriptContent = new StringBuilder(100);
        String nodeId;
        scriptContent.append("<script language=\"javascript\">");

        nodeId = (message != null ? message.getId() : null);
        if( nodeId != null )
        {
            // The id is escaped for a single-quoted JavaScript string, so quotes in node ids
            // cannot end the literal.
            nodeId = StringEscapeUtils.escapeJavaScript(nodeId);
            scriptContent.append("var nodeId = ").append("'").append(nodeId).append("';");
        }

        // The view handles the message before any listener call is written, and this happens for
        // null messages too.
        tview.processTreeMessage(message);

        // message types: 1 = collapse, 2 = expand, 3 = select
        switch( message != null ? message.getType() : 0 )
        {
            // Each case writes a call to the view's custom listener function with the node id as
            // its only argument. Nothing is added when no listener is set.
            case 1:
              if( tview.getCustomCollapseListener() != null )
              {
                  scriptContent.append( tview.getCustomCollapseListener() + "('" + nodeId + "');" );
              }
              break;
              
            case 2:
              if( tview.getCustomExpandListener() != null )
              {
                  scriptContent.append( tview.getCustomExpandListener() + "('" + nodeId + "');" );
              }
              break;

            case 3:
              if( tview.getCustomSelectListener() != null )
              {
                  scriptContent.append( tview.getCustomSelectListener() + "('" + nodeId + "');" );
              }
              break;

            default :
              break;
        }

        scriptContent.append( "</script>" );
        
        return scriptContent;
    }

}
