package com.sysavio.workflow.message.util;

import java.io.Serializable;

/**
 * A node of a payload tree: either a {@link Tree}, a keyed node holding
 * child nodes, or a {@link Scalar}, a leaf holding one value.
 */
public abstract class AbstractTree implements Serializable {

    private static final long serialVersionUID = 5871295380317763349L;

    /**
     * Adds a child node under this node.
     *
     * @param tree the child node
     */
    public abstract void add(AbstractTree tree);
}
