// Stand-in for org.webtree.TreeNode (webtree tree-view tag library, not on any registry): one node of a tree
// shown by TreeView.
package org.webtree;

public interface TreeNode {

    /** The node's id, unique in its tree; used in the expand / collapse / select links. */
    String getId();

    /** The text shown for the node. */
    String getName();

    /** The loaded child nodes; an empty array when none are loaded. */
    TreeNode[] getChildren();

    /** The number of children the node has (may be more than are loaded). */
    int getChildCount();

    boolean hasChildren();

    boolean isLeaf();
}
