// Stand-in for org.webtree.data.SimpleData (webtree tree-view tag library, not on any registry): a TreeData that
// holds its root node.
package org.webtree.data;

import java.io.Serializable;

import org.webtree.TreeData;
import org.webtree.TreeNode;

public class SimpleData implements TreeData, Serializable {

    private static final long serialVersionUID = 1L;

    private final TreeNode root;

    public SimpleData(TreeNode root) {
        this.root = root;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }
}
