package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl.images;

import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.ImageBundle;

/**
 * A set of images used to display Ascending/Descending states of sorting.
 *
 */
public interface SortFeatureImages extends ImageBundle {

    /**
     * The up arrow stands for ascending order and the down arrow for descending order.
     */
    @Resource("icon_arrow_up.png")
    public AbstractImagePrototype ascending();
    @Resource("icon_arrow_down.png")
    public AbstractImagePrototype descending();

}
