package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Column;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.KeySerializer;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Record;

import java.util.List;

/**
 * Represents a feature that allows users to view and modify a row's data on a
 * separate view.
 */
public interface DetailFeature<K, R extends Record<K>> extends Feature {
    /**
     * Gets the view for the selected record.
     * @param record The selected record.
     * @param callback The callback the view can use to notify the table of
     *            business events.
     * @return The view.
     */
    DetailView<K, R> getView(R record, DetailViewCallback<K, R> callback);

    /**
     * Gets whether to show a detail link for the column.
     * @param column The column to get details for.
     * @return True if a detail link should be shown for the column.
     */
    boolean hasDetailLink(Column<?, R> column);

    /**
     * Creates a new instance of a record.
     * @param callback The callback to call when the new instance is available.
     */
    void getNew(AsyncCallback<R> callback);

    /**
     * Saves the data in a record.
     * @param record The record to save.
     * @param callback The callback to call when the save is complete.
     */
    void save(R record, AsyncCallback<Void> callback);

    /**
     * Deletes the given records.
     * @param records The records to delete.
     * @param callback The callback to call when the delete is complete.
     */
    void delete(final List<R> records, AsyncCallback<Void> callback);


    /**
     * @return True if the create button should be shown.
     */
    boolean showCreateButton();

    /**
     * @return True if the delete button should be shown.
     */
    boolean showDeleteButton();
    
    /**
     * @return The serializer that can convert keys to and from a string
     *         representation.
     */
    KeySerializer<K> getKeySerializer();
}
