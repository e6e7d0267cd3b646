package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeImages;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link TreeWidget} class is used to wrap a
 * {@link com.google.gwt.user.client.ui.Tree gwt tree}.
 * </p>
 */
public class TreeWidget extends Tree implements INeptuneWidget {
    /**
     * Create a {@link TreeWidget}.
     */
    public TreeWidget() {
	super();
	// Every constructor ends with initializeWidget(), so setup runs after the tree is built.
	initializeWidget();
    }

    /**
     * Create a {@link TreeWidget} with specified tree images.
     * 
     * @param images
     *            a bundle providing tree images
     */
    public TreeWidget(TreeImages images) {
	super(images);
	initializeWidget();
    }

    /**
     * Create a {@link TreeWidget} with specified tree images.
     * 
     * @param images
     *            a bundle providing tree images
     * @param useLeafImages
     *            use leaf images for {@link com.google.gwt.user.client.ui.TreeItem tree items}
     *            without children
     */
    public TreeWidget(TreeImages images, boolean useLeafImages) {
	// The leaf-image flag is fixed at construction and passed to the superclass.
	super(images, useLeafImages);
	initializeWidget();
    }

    private void initializeWidget() {}
}
