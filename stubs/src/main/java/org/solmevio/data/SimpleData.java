// Stand-in for org.solmevio.data.SimpleData (solmevio tree-view tag library, not on any registry): a TreeData that
// holds its root node.
package org.solmevio.data;

import java.io.Serializable;

import org.solmevio.TreeData;
import org.solmevio.TreeNode;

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
