package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl;

import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.InternalTable;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Record;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Table;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor.TableAnchor;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.Feature;

import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for representing a specific additional feature made available for use on the table.
 */
public abstract class AbstractFeatureHandler<K, R extends Record<K>, F extends Feature>
                                                            implements FeatureHandler<F> {
    /**
     * Every hook here does nothing by default, so a subclass overrides only what its feature
     * needs.
     */
    private final InternalTable<K, R> internalTable;
    private final F feature;

    /**
     * Constructs a new feature handler instance.
     * @param table The table instance to the feature is for.
     * @param feature The feature to handle.
     */
    public AbstractFeatureHandler(final InternalTable<K, R> table, final F feature) {
        this.internalTable = table;
        this.feature = feature;
    }

    /**
     * @return The internal table this handler is part of.
     */
    protected InternalTable<K, R> getInternalTable() {
        return this.internalTable;
    }

    /**
     * @return The table this handler is part of.
     */
    protected Table<K, R> getTable() {
        return this.internalTable.getTable();
    }

    /**
     * @return The feature this handler is for.
     */
    @Override
    public F getFeature() {
        return this.feature;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        // do nothing.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // The feature is reset before the view, so resetView sees the feature's reset state.
        this.feature.reset();
        this.resetView();
    }

    /**
     * Allows subclasses to implement their own handling of reseting the view.
     */
    protected void resetView() {
        // do nothing.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
        // do nothing.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getAnchorTokens() {
        // A new mutable map is built on each call, so subclasses can take super's map and add
        // their own tokens to it.
        final Map<String, String> tokens = new HashMap<String, String>();
        // by default, do nothing.
        return tokens;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAnchor(final TableAnchor anchor) {
        // by default, do nothing.
    }

    /**
     * Fires a feature.
     * @param event The event to fire.
     */
    protected void fireFeatureEvent(final FeatureEvent event) {
        // Events are not handled here. They go to the internal table, which decides how to react.
        this.getInternalTable().handleFeatureEvent(event);
    }

    /**
     * Checks whether the given string is empty or whitespace.
     * @param value The string to check.
     * @return True if the string is empty.
     */
    protected boolean isBlank(final String value) {
        // Null, empty and whitespace-only strings all count as blank.
        return value == null || value.trim().length() == 0;
    }
}
