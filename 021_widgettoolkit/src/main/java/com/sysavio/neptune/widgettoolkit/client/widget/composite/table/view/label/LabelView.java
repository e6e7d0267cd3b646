package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.view.label;

import com.sysavio.neptune.widgettoolkit.client.widget.basic.LabelWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.view.ViewBase;

/**
 * A LabelView is an implementation of ViewBase that uses a Label composite
 * to display its value.
 * 
 * This is an abstract implementation of ViewBase which just overrides the
 * void preInitialValueSet() to instantiate a label widget for use as the 
 * ViewBase composite.
 * 
 * The subclass only needs to provide the get/setViewValue() methods, which
 * will use the Label widget's getText() and setText() methods.
 *
 */
public abstract class LabelView<A> extends ViewBase<A> {
    
    /* ************************** Class Members ************************** */

    protected LabelWidget label;

    /* *************************** Constructors ************************** */

    /**
     * Constructs a LabelView with a initial model value.  Simply
     * delegates to super(initialValue).
     * @param initialValue The initial model value.
     */
    public LabelView(A initialValue) {
        // The label does not exist until preInitialValueSet runs; per the class comment, this
        // happens inside super(initialValue).
        super(initialValue);
    }

    /* ************************* Public Methods ************************** */

    @Override
    public LabelWidget getWidget() {
        // Stays null until preInitialValueSet has run.
        return label;
    }


    @Override
    public void release() {
        // Nothing to release.
    }

    /* ************************ Protected Methods ************************ */

    @Override
    protected void preInitialValueSet() {
        // Leave the label field without an initializer. Because this method runs during the
        // superclass constructor, an initializer would run afterwards and overwrite this widget
        // with null. The widget starts empty until the initial value is set.
        label = new LabelWidget("");
    }

}
