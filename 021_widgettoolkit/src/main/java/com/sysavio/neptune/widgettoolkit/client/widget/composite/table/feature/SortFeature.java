/*
 * Declares the sorting contract a table feature supplies: which columns can be sorted, the default
 * column and order, and the current column and order, each with its own getter and setter.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature;

import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Column;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Record;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.SortOrder;

import java.util.Set;

public interface SortFeature<K, R extends Record<K>> extends Feature {

    /**
     * Answers for one column, while getSortableColumns returns the whole set; nothing in this
     * interface keeps the two consistent.
     */
    boolean isColumnSortable(Column<?, R> column);
    
    Set<Column<?, R>> getSortableColumns();

    SortOrder getDefaultSortOrder();

    Column<?, R> getDefaultSortColumn();

    SortOrder getSortOrder();

    void setSortOrder(SortOrder order);

    Column<?, R> getSortColumn();

    void setSortColumn(Column<?, R> column);
}
