// Stand-in for org.webtree.data.BaseTreeNode (webtree tree-view tag library, not on any registry): a TreeNode
// with an id, a name and a list of child nodes, for subclasses to fill.
package org.webtree.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.webtree.TreeNode;

public class BaseTreeNode implements TreeNode, Serializable {

    private static final long serialVersionUID = 1L;

    protected String id;
    protected String name;
    protected List<TreeNode> children = new ArrayList<>();

    public BaseTreeNode() {
    }

    public BaseTreeNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public TreeNode[] getChildren() {
        return children.toArray(new TreeNode[0]);
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public boolean hasChildren() {
        return getChildCount() > 0;
    }

    @Override
    public boolean isLeaf() {
        return !hasChildren();
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    @Override
    public String toString() {
        return name;
    }
}
