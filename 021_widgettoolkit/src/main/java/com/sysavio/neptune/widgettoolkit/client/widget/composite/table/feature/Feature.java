package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature;

/**
 * Signifies that the object is a feature to add to the table.
 */
public interface Feature {
    /**
     * This is a hook for those who implement features that need to be notified that 
     * something has happened to the table state that they should be aware of.
     */
    void reset();
}
