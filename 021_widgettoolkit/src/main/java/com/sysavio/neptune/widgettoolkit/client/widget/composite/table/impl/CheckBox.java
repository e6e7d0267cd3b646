package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl;

import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Record;

/**
 * Convenience class extending the GWT CheckBox object that supports containing
 * a table record.
 * 
 */
public class CheckBox<R extends Record<?>> extends com.google.gwt.user.client.ui.CheckBox {
    /**
     * Holds one record so code handling this box can reach its row's record. It stays null until
     * setRecord is called.
     */
    private R record;

    /**
     * @return The record.
     */
    public R getRecord() {
        return this.record;
    }

    /**
     * Sets the table record associated with the check box.
     * @param record The record.
     */
    public void setRecord(final R record) {
        this.record = record;
    }
}
