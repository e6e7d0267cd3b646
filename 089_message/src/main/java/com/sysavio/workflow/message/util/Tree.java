package com.sysavio.workflow.message.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A keyed node of a payload tree. Its children are kept in the order they
 * were added.
 */
public class Tree extends AbstractTree {

    private static final long serialVersionUID = -1932478526011738842L;

    private String key;

    private List<AbstractTree> treeList = new ArrayList<AbstractTree>();

    public Tree(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public void add(AbstractTree tree) {
        treeList.add(tree);
    }

    /**
     * Returns the children of this node. The list is the node's own, so
     * removing through its iterator removes the child.
     */
    public List<AbstractTree> getTreeList() {
        return treeList;
    }

    @Override
    public String toString() {
        return key + treeList;
    }
}
