package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature;

import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Record;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.view.View;

/**
 * The widget that actually contains the form controls to view and edit data for a row.
 */
public interface DetailView<K, R extends Record<K>> extends View<R> {
    /**
     * Called when a row is being reverted to its original state.
     */
    void revert();
    
    /**
     * Called when a row is being committed.
     */
    void commit();
    
    /**
     * Called when a save of the row has failed.
     * @param error The failure.
     */
    void saveFailed(Throwable error);

    /**
     * @return The record associated with the view.
     */
    R getRecord();
}
