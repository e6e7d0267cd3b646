package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.view.text;

import com.sysavio.neptune.widgettoolkit.client.widget.basic.TextBoxWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.view.ViewBase;

/**
 * A TextBoxView is an implementation of ViewBase that uses a TextBox composite
 * to display its value.
 * 
 * This is an abstract implementation of ViewBase which just overrides the
 * void preInitialValueSet() to instantiate a TextBox widget for use as the 
 * ViewBase composite.
 * 
 * The subclass only needs to provide the get/setViewValue() methods, which
 * will use the TextBox widget's getText() and setText() methods.
 *
 */
public abstract class TextBoxView<A> extends ViewBase<A> {
    
    /* ************************** Class Members ************************** */

    protected TextBoxWidget textWidget;

    /* *************************** Constructors ************************** */

    /**
     * Constructs a TextBoxView with a initial model value and the state of 
     * the widget's IsReadOnly property.
     * 
     * @param initialValue The initial value to use.
     * @param isReadOnly The initial state of the textbox.
     */
    public TextBoxView(A initialValue, boolean isReadOnly) {
        // This call must come first. The text box is created in preInitialValueSet during
        // super(initialValue), so textWidget would still be null before it.
        super(initialValue);
        // Read-only is applied only after the initial value has already been set.
        textWidget.setReadOnly(isReadOnly);
    }

    /* ************************* Public Methods ************************** */

    @Override
    public TextBoxWidget getWidget() {
        return textWidget;
    }

    @Override
    public void release() {
        // Nothing to release.
    }

    /* ************************ Protected Methods ************************ */

    @Override
    protected void preInitialValueSet() {
        // Keep the textWidget field without an initializer. This runs inside the superclass
        // constructor, so a field initializer would run later and discard this widget.
        textWidget = new TextBoxWidget();
    }

}
