package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature;

import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Record;

/**
 * A callback interface provided to the advanced detail view.
 * Used to call back to the Table.
 */
public interface DetailViewCallback<K, R extends Record<K>> {
    
    /**
     * This should be called by the implementor based on when the user presses
     * the save button.
     */
    void save(DetailView<K, R> view);
    
    /**
     * This should be called by the implementor based on when the user presses
     * the revert button.
     */
    void revert(DetailView<K, R> view);
    
    /**
     * This should be called by the implementor based on when the user presses
     * the cancel button.
     */
    void cancel(DetailView<K, R> view);
}
