package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature;

import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor.TableAnchor;

/**
 * Represents an anchor that allows a table to notify the browser of its state.
 */
public interface BookmarkFeature extends Feature {
    /**
     * Parses a string containing the browser anchor of a page.
     * @param anchor The anchor string.
     * @return A table anchor instance.
     */
    TableAnchor parseAnchor(String anchor);

    /**
     * Converts a table anchor instance to a string representation of the anchor.
     * @param anchor The table anchor instance.
     * @return The string anchor.
     */
    String buildAnchor(TableAnchor anchor);
}
