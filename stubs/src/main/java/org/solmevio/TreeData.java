// Stand-in for org.solmevio.TreeData (solmevio tree-view tag library, not on any registry): the tree that a
// TreeRenderer shows, reached from its root.
package org.solmevio;

public interface TreeData {

    TreeNode getRoot();
}
