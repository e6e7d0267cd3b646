// Stand-in for org.webtree.renderer.HtmlRenderer (webtree tree-view tag library, not on any registry): renders a
// tree as nested HTML tables with the library's icon set (file names below, in the view's image path and theme):
// each node a row of connector icons, a plus / minus link that expands or collapses it, and a folder icon and name
// that select it; an open node's children follow. Subclasses override showNavigation to change a node's row.
package org.webtree.renderer;

import java.net.URLEncoder;

import org.webtree.TreeData;
import org.webtree.TreeMessage;
import org.webtree.TreeNode;
import org.webtree.TreeRenderer;
import org.webtree.TreeView;

public class HtmlRenderer implements TreeRenderer {

    public static final int ICONWIDTH = 19;
    public static final int ICONHEIGHT = 16;
    public static final String TEXTSPACE = "&nbsp;";
    public static final String CELLSTYLE = "treeCell";
    public static final String SELECT_CELLSTYLE = "treeCellSelected";

    public static final String EMPTY_ICON = "empty.gif";
    public static final String I_ICON = "I.gif";
    public static final String L_ICON = "L.gif";
    public static final String T_ICON = "T.gif";
    public static final String PLUS_ICON = "plus.gif";
    public static final String MINUS_ICON = "minus.gif";
    public static final String LPLUS_ICON = "Lplus.gif";
    public static final String LMINUS_ICON = "Lminus.gif";
    public static final String TPLUS_ICON = "Tplus.gif";
    public static final String TMINUS_ICON = "Tminus.gif";
    public static final String FOLDER_ICON = "folder.gif";
    public static final String FOLDERHIGH_ICON = "folderhigh.gif";
    public static final String MINUSFOLDER_ICON = "minusfolder.gif";
    public static final String MINUSFOLDERHIGH_ICON = "minusfolderhigh.gif";

    /** Applies the message to the view, then renders the whole tree from its root. */
    @Override
    public String render(TreeData data, TreeView view, TreeMessage message) {
        view.processTreeMessage(message);
        TreeNode root = data.getRoot();
        if (root == null) {
            return "";
        }
        try {
            return showNavigation(root, view, 0, 0, 1, "").toString();
        } catch (Exception e) {
            throw new IllegalStateException("cannot render the tree", e);
        }
    }

    /**
     * The markup of one node and, when it is open, of its children.
     *
     * @param current       the node
     * @param view          the view state
     * @param level         depth (0 for the root)
     * @param childOrder    the node's index among its siblings
     * @param totalSiblings the number of siblings (the node included)
     * @param background    one character per ancestor column: 'I' draws a vertical line, others blank
     */
    public StringBuffer showNavigation(TreeNode current, TreeView view, int level, int childOrder,
            int totalSiblings, String background) throws Exception {
        StringBuffer out = new StringBuffer();
        String id = current.getId();
        boolean open = view.isNodeOpen(id);
        boolean selected = view.isNodeSelected(id);
        boolean hasChildren = current.getChildCount() > 0;
        boolean descend = hasChildren && open;
        boolean last = childOrder == totalSiblings - 1;
        String encodedId = URLEncoder.encode(id, "UTF-8");

        out.append("<table width=100% cellspacing=0 cellpadding=0 border=0><tr>");
        for (int i = 0; i < background.length(); i++) {
            out.append("<td>").append(img(view, background.charAt(i) == 'I' ? I_ICON : EMPTY_ICON)).append("</td>");
        }
        out.append("<td>");
        if (hasChildren) {
            String icon = level == 0 ? (descend ? MINUS_ICON : PLUS_ICON)
                    : descend ? (last ? LMINUS_ICON : TMINUS_ICON) : (last ? LPLUS_ICON : TPLUS_ICON);
            out.append("<a href=\"").append(view.getSelfHref()).append(descend ? "&collapse=" : "&expand=")
                    .append(encodedId).append("\">").append(img(view, icon)).append("</a>");
        } else {
            out.append(img(view, last ? L_ICON : T_ICON));
        }
        out.append("</td>");
        String select = "<a href=\"" + view.getSelfHref() + "&select=" + encodedId + "\">";
        out.append("<td>").append(select)
                .append(img(view, descend ? (selected ? FOLDERHIGH_ICON : FOLDER_ICON)
                        : (selected ? MINUSFOLDERHIGH_ICON : MINUSFOLDER_ICON)))
                .append("</a></td>");
        out.append("<td width=100% class=\"").append(selected ? SELECT_CELLSTYLE : CELLSTYLE).append("\">")
                .append(TEXTSPACE).append(select).append(escape(current.getName())).append("</a></td>");
        out.append("</tr></table>\n");
        if (descend) {
            TreeNode[] children = current.getChildren();
            String childBackground = background + (level > 0 && !last ? "I" : " ");
            for (int i = 0; i < children.length; i++) {
                out.append(showNavigation(children[i], view, level + 1, i, children.length, childBackground));
            }
        }
        return out;
    }

    private static String img(TreeView view, String icon) {
        String theme = view.getTheme() != null ? "/" + view.getTheme() : "";
        return "<img src=\"" + view.getImagePath() + theme + "/" + icon + "\" width=" + ICONWIDTH + " height="
                + ICONHEIGHT + " border=0 />";
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
