/*
 * Declares the page-navigation images for the table as a GWT ImageBundle. Each accessor returns a
 * prototype for the PNG named in its @Resource annotation. There is an enabled and a disabled
 * variant for each of four steps: first, previous, next and last.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl.images;

import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.ImageBundle;

/**
 * A set of images used to display Enabled/Disabled states of page navigation.
 *
 */
public interface PageFeatureImages extends ImageBundle {

    /**
     * Enabled variants come first; the disabled ones repeat the same order.
     */
    @Resource("GoToFirstEnabled.png")
    public AbstractImagePrototype firstPageEnabled();

    @Resource("GoToPrevEnabled.png")
    public AbstractImagePrototype previousPageEnabled();
    
    @Resource("GoToNextEnabled.png")
    public AbstractImagePrototype nextPageEnabled();

    @Resource("GoToEndEnabled.png")
    public AbstractImagePrototype lastPageEnabled();
    
    /**
     * Disabled variants, in the same first-to-last order as the enabled ones.
     */
    @Resource("GoToFirstDisabled.png")
    public AbstractImagePrototype firstPageDisabled();

    @Resource("GoToPrevDisabled.png")
    public AbstractImagePrototype previousPageDisabled();
    
    @Resource("GoToNextDisabled.png")
    public AbstractImagePrototype nextPageDisabled();

    @Resource("GoToEndDisabled.png")
    public AbstractImagePrototype lastPageDisabled();
    
}
