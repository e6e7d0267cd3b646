// Stand-in for org.webtree.TreeRenderer (webtree tree-view tag library, not on any registry): turns a tree and
// its view state into markup.
package org.webtree;

public interface TreeRenderer {

    /**
     * @param data    the tree
     * @param view    which nodes are open and selected, and how links and icons are made
     * @param message the user's request of this page (may be null); the renderer applies it to the view first
     * @return the markup
     */
    String render(TreeData data, TreeView view, TreeMessage message);
}
