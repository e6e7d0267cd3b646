package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.view;

import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.TableConstants;

/**
 * A base for views that show one value. The constructor lets the subclass create its widget in
 * {@link #preInitialValueSet()} and then sets the initial value.
 */
public abstract class ViewBase<A> implements View<A> {

    public ViewBase(A initialValue) {
        preInitialValueSet();
        setViewValue(initialValue);
    }

    /**
     * Creates the widget; runs inside the constructor, before the initial value is set.
     */
    protected abstract void preInitialValueSet();

    /**
     * @return the value the view shows.
     */
    public abstract A getViewValue();

    /**
     * Shows the value.
     */
    public abstract void setViewValue(A value);

    public String getStyleName() {
        return TableConstants.STYLE_DATA_TEXT;
    }
}
