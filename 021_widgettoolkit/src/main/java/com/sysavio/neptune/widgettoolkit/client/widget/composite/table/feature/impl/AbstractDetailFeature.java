/*
 * Base for detail features that stores the key serializer given at construction, returns it from
 * getKeySerializer, and makes reset do nothing. Subclasses still supply the view, record creation,
 * save, delete and button choices.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.impl;

import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.KeySerializer;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Record;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.DetailFeature;

public abstract class AbstractDetailFeature<K, R extends Record<K>> implements DetailFeature<K, R> {
    private final KeySerializer<K> keySerializer;
    
    /**
     * The serializer is stored exactly as given, with no null check.
     */
    public AbstractDetailFeature(final KeySerializer<K> keySerializer) {
        this.keySerializer = keySerializer;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void reset() {
        // do nothing.
    }

    /**
     * @{inheritDoc}
     */
    public KeySerializer<K> getKeySerializer() {
        return keySerializer;
    }
}
