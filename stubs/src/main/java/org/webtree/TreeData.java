// Stand-in for org.webtree.TreeData (webtree tree-view tag library, not on any registry): the tree that a
// TreeRenderer shows, reached from its root.
package org.webtree;

public interface TreeData {

    TreeNode getRoot();
}
