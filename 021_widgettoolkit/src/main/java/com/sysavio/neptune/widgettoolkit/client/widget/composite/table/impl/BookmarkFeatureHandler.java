/*
 * Links the table's anchor state with the browser's anchor string through the bookmark feature.
 * Table anchor changes are built into a string and handed to the table's anchor change notifier,
 * and browser anchor strings are parsed and set back on the table.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl;

import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.InternalTable;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Record;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor.TableAnchor;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor.TableAnchorChangeEvent;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor.TableAnchorChangeHandler;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.BookmarkFeature;

/**
 * The bookmark feature handler.
 */
public class BookmarkFeatureHandler<K, R extends Record<K>> extends AbstractFeatureHandler<K, R, BookmarkFeature> {
    /**
     * The field initializer runs after the super constructor returns and before the constructor
     * body, so the listener registered below is never null.
     */
    private BookmarkFeatureHandler<K, R>.AnchorChangeHandler anchorHandler = new AnchorChangeHandler();
    
    /**
     * Creates a new bookmark feature handler.
     */
    public BookmarkFeatureHandler(final InternalTable<K, R> table,
            final BookmarkFeature feature) {
        super(table, feature);
        
        this.getTable().addAnchorChangeHandler(this.anchorHandler);
    }

    /**
     * Handles an anchor change.
     * @param event The anchor change.
     */
    private void handleTableAnchorChange(final TableAnchorChangeEvent event) {
        final TableAnchor anchor = event.getAnchor();

        final String anchorString = this.getFeature().buildAnchor(anchor);

        // When no notifier is set, the built string is dropped and nothing else happens.
        if(this.getTable().getAnchorChangeNotifier() != null) {
            this.getTable().getAnchorChangeNotifier().anchorChanged(anchorString);
        }
    }
    
    /**
     * Called whenever the browser anchor changes.
     * @param anchor The new anchor string.
     */
    public void handleBrowserAnchorChange(final String anchor) {
        // Whatever parseAnchor returns is passed to the table unchecked, so the feature decides
        // how empty or malformed strings are handled.
        final TableAnchor tableAnchor = this.getFeature().parseAnchor(anchor);
        this.getTable().setTableAnchor(tableAnchor);
    }

    /**
     * Handles anchor changes.
     */
    private final class AnchorChangeHandler implements TableAnchorChangeHandler {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onAnchorChange(final TableAnchorChangeEvent event) {
            BookmarkFeatureHandler.this.handleTableAnchorChange(event);
        }
    }
}
