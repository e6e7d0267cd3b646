package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor;

/**
 * Represents an event issued by the table when the anchor changes.
 */
public class TableAnchorChangeEvent {
    /**
     * Stored exactly as given, with no null check; the bookmark handler passes it straight to
     * buildAnchor.
     */
    private final TableAnchor anchor;

    /**
     * Constructs a new event for a given anchor.
     * @param anchor The anchor value.
     */
    public TableAnchorChangeEvent(final TableAnchor anchor) {
        this.anchor = anchor;
    }

    /**
     * @return The anchor value.
     */
    public TableAnchor getAnchor() {
        return anchor;
    }
}
