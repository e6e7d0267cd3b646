package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor;

/**
 * Represents an object that can be notified whenever a table's anchor value changes.
 */
public interface TableAnchorChangeHandler {
    /**
     * Called when the anchor value changes.
     * @param event The event containing information about the anchor change.
     */
    void onAnchorChange(TableAnchorChangeEvent event);
}
