package com.sysavio.workflow.message.util;

/**
 * A leaf of a payload tree, holding one value.
 */
public class Scalar extends AbstractTree {

    private static final long serialVersionUID = 2608834121704398716L;

    private String value;

    public Scalar(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * A leaf holds no children.
     */
    @Override
    public void add(AbstractTree tree) {
        throw new UnsupportedOperationException("A scalar cannot hold child nodes");
    }

    @Override
    public String toString() {
        return value;
    }
}
