package com.sysavio.workflow.web.entities.santree;

import java.net.URLEncoder;

import org.webtree.TreeNode;
import org.webtree.TreeRenderer;
import org.webtree.TreeView;
import org.webtree.renderer.HtmlRenderer;

/**
 * Renders tree 
 */
public class SANTreeRenderer extends HtmlRenderer implements TreeRenderer {
	private static final String URL_VAR_SEPARATOR = "&";
	private static final String URL_VAR_SELECT = "select=";
	private static final String URL_VAR_COLLAPSE = "collapse=";
	private static final String URL_VAR_EXPAND = "expand=";
	private static final String URL_CHARACTER_ENCODING = "UTF8";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public SANTreeRenderer() {
		super();
	}

	/** 
	 * <p>Shows the TreeNode in this tree view.</p>
	 * 
	 * @param 	current Node being rendered
	 * @param 	tview TreeView instance initiating the call
	 * @param	level Depth into tree
	 * @param	childOrder Index of self amongst siblings
	 * @param 	totalSiblings Total # of siblings including self
	 * @param	background whitespace/lines for tree diagram e.g. "III  "    
	 */
	public StringBuffer showNavigation(TreeNode current, TreeView tview, int level, int childOrder, int totalSiblings, String background) throws Exception {
		StringBuffer result = new StringBuffer();
		int childCount = current.getChildCount();
		String currentNodeId = current.getId();
		boolean selected = tview.isNodeSelected(currentNodeId);
		boolean open = tview.isNodeOpen(currentNodeId);
		// Only a node with children that the view holds open is drawn expanded; an open leaf is
		// treated as closed.
		boolean descend = childCount > 0 && open;
		// childOrder counts from zero, so the last of 3 siblings has childOrder 2.
		boolean lastChild = (childOrder == totalSiblings - 1);

		StringBuilder selectURL = new StringBuilder();
		// Link to select this node, NB: We don't necessarily rebuild the branch since we 
		// are not changing the extents of the tree!
		selectURL.append("<a href=\"");

		selectURL.append(tview.getSelfHref());
		// Appending '&select=<id>' to the self href re-requests this view with the node selected.
		selectURL.append(URL_VAR_SEPARATOR).append(URL_VAR_SELECT);
		selectURL.append(URLEncoder.encode(currentNodeId, URL_CHARACTER_ENCODING));
		selectURL.append("\">");

		StringBuilder branchURL = new StringBuilder();
		// URL to open/close this node
		branchURL.append("<a href=\"");
		branchURL.append(tview.getSelfHref());
		// An expanded node links to collapse and any other node to expand, so one click toggles
		// it.
		if (descend) {
			branchURL.append(URL_VAR_SEPARATOR).append(URL_VAR_COLLAPSE);
		} else {
			branchURL.append(URL_VAR_SEPARATOR).append(URL_VAR_EXPAND);
		}
		branchURL.append(URLEncoder.encode(currentNodeId, URL_CHARACTER_ENCODING));
		branchURL.append("\">");

		// Indent depth only shapes whitespace in the emitted HTML, not the rendered layout.
		int currentIndent = 0;

		// Table container
		result.append(this.getIndentString(currentIndent));
		result.append("<table width=100% cellspacing=0 cellpadding=0 border=0>");
		currentIndent++;

		// Content row
		result.append(this.getIndentString(currentIndent));
		result.append("<tr>");
		currentIndent++;

		// One cell per background character: 'I' draws a vertical line, any other character a
		// blank icon of the same size.
		for (int i = 0; i < background.length(); i++) {
			result.append(this.getIndentString(currentIndent));
			result.append("<td>");
			// Render appropriate background I or blank
			result.append("<img src=\"");
			if (background.charAt(i) == 'I') {
				result.append(getIconPath(tview, I_ICON));
			} else {
				result.append(getIconPath(tview, EMPTY_ICON));
			}
			result.append("\"");
			result.append(" width=").append(ICONWIDTH);
			result.append(" height=").append(ICONHEIGHT);
			result.append(" border=0 />");
			result.append("</td>");
		}

		// Icon defines the type of expand/contract 
		result.append(this.getIndentString(currentIndent));
		result.append("<td>");
		if (childCount > 0) {
			// Open/close node URL
			result.append(branchURL);
			result.append("<img src=\"");
			// The top level has no parent line to join, so it gets plain plus/minus icons instead
			// of T or L joints.
			if (level == 0) {
				String iconFile = descend ? MINUS_ICON : PLUS_ICON;
				result.append(getIconPath(tview, iconFile));
			} else {
				if (descend) {
					String iconFile = lastChild ? LMINUS_ICON : TMINUS_ICON;
					result.append(getIconPath(tview, iconFile));
				} else {
					String iconFile = lastChild ? LPLUS_ICON : TPLUS_ICON;
					result.append(getIconPath(tview, iconFile));
				}
			}
			//  close image
			result.append("\"");
			result.append(" width=").append(ICONWIDTH);
			result.append(" height=").append(ICONHEIGHT);
			result.append(" border=0 />");
			//  close anchor to open/close this node
			result.append("</a>");
		} else {
			// leaf node don't show an expand/contract link
			result.append("<img src=\"");
			// The last sibling gets an L corner; earlier siblings get a T so the line runs on to
			// the next one.
			String iconFile = lastChild ? L_ICON : T_ICON;
			result.append(getIconPath(tview, iconFile));
			result.append("\"");
			result.append(" width=").append(ICONWIDTH);
			result.append(" height=").append(ICONHEIGHT);
			result.append(" border=0 />");
		}
		result.append("</td>");

		// Folder icon, highlighted when selected
		result.append(this.getIndentString(currentIndent));
		result.append("<td>");
		// Select node URL            	
		result.append(selectURL);
		result.append("<img src=\"");
		// The folder icon follows descend, not the child count, so leaves and closed nodes both
		// use the MINUSFOLDER icons.
		if (descend) {
			String iconImage = selected ? FOLDERHIGH_ICON : FOLDER_ICON;
			result.append(getIconPath(tview, iconImage));
		} else {
			String iconImage = selected ? MINUSFOLDERHIGH_ICON : MINUSFOLDER_ICON;
			result.append(getIconPath(tview, iconImage));
		}
		//  close image
		result.append("\"");
		result.append(" width=").append(ICONWIDTH);
		result.append(" height=").append(ICONHEIGHT);
		result.append(" border=0 />");
		//  close anchor to select this node
		result.append("</a>");
		result.append("</td>");

		// name
		result.append(this.getIndentString(currentIndent));
		result.append("<td width=100% class=\"");
		// style sheet
		String cellStyle = selected ? SELECT_CELLSTYLE : CELLSTYLE;
		result.append(cellStyle);
		result.append("\">");
		result.append(TEXTSPACE);
		// Select node URL
		result.append(selectURL);
		// Name
		result.append(current.getName());
		// close select node url
		result.append("</a>");
		result.append("</td>");

		currentIndent--;
		result.append(this.getIndentString(currentIndent));
		result.append("</tr>");
		currentIndent--;

		//      	Table container close
		result.append(this.getIndentString(currentIndent));
		result.append("</table>");

		// recursively render children
		if (descend) {
			// Children's background grows by one character: blank under the top level or a last
			// child, 'I' otherwise so the sibling line continues. E.g. background "I" at level 2,
			// not last, gives children "II".
			String dropDownI = " ";
			if (level > 0) {
				if (!lastChild) {
					dropDownI = "I";
				}
			}
			TreeNode[] children = current.getChildren();
			for (int i = 0; i < children.length; i++) {
				// totalSiblings is the number of children actually held, so the L joint lands on
				// the last child in the list.
				result.append(showNavigation(children[i], tview, level + 1, i, children.length, background + dropDownI));
			}
		}
		return result;
	}

	/**
	 * <p>Returns the path to the given icon, taking the theme and image path into account</p>
	 * 
	 * @param view tree view
	 * @param iconName icon name relative to the theme directory, e.g. '/imgs/smtheme/magnify.gif' is 'magnify.gif'
	 * @return path to the icon, e.g. 'images/theme/magnify.gif'
	 */
	private String getIconPath(TreeView view, String iconName) {
		// Without a theme, image path 'images' and 'magnify.gif' give 'images/magnify.gif'; with
		// theme 't' they give 'images/t/magnify.gif'.
		String themeValue = view.getTheme() != null ? "/" + view.getTheme() : "";
		return view.getImagePath() + themeValue + "/" + iconName;
	}

	private String getIndentString(int indent) {
		StringBuilder result = new StringBuilder();
		// Every indent starts with a line break, then one tab per level.
		result.append(LINE_SEPARATOR);
		for (int i = 0; i < indent; i++) {
			result.append("\t");
		}
		return result.toString();
	}

}
