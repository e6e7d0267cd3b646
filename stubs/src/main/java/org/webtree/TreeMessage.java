// Stand-in for org.webtree.TreeMessage (webtree tree-view tag library, not on any registry): what the user asked
// of one node with a tree link: collapse (1), expand (2) or select (3). fromRequest reads it from the link's query
// parameters collapse=ID, expand=ID or select=ID.
package org.webtree;

import java.io.Serializable;

import javax.servlet.ServletRequest;

public class TreeMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int COLLAPSE = 1;
    public static final int EXPAND = 2;
    public static final int SELECT = 3;

    private final int type;
    private final String id;

    public TreeMessage(int type, String id) {
        if (type < COLLAPSE || type > SELECT) {
            throw new IllegalArgumentException("unknown tree message type " + type);
        }
        this.type = type;
        this.id = id;
    }

    /** The message of a request's tree link; null when the request has none. */
    public static TreeMessage fromRequest(ServletRequest request) {
        if (request.getParameter("collapse") != null) {
            return new TreeMessage(COLLAPSE, request.getParameter("collapse"));
        }
        if (request.getParameter("expand") != null) {
            return new TreeMessage(EXPAND, request.getParameter("expand"));
        }
        if (request.getParameter("select") != null) {
            return new TreeMessage(SELECT, request.getParameter("select"));
        }
        return null;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
