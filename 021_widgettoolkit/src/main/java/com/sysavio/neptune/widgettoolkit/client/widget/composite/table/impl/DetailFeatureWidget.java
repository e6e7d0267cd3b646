package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Record;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.DetailView;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.DetailViewCallback;
import com.sysavio.neptune.widgettoolkit.client.widget.container.VerticalContainer;

/**
 * Allows us to add our own logic into the layout process.
 * @param <R> The type of table record.
 */
class DetailFeatureWidget<K, R extends Record<K>> extends Composite {
    /**
     * One instance exists per detail view shown. It holds the record and whether that record is
     * new.
     */
    private final DetailFeatureHandler<K, R> handler;
    private final R record;
    private final boolean newRecord;
    private VerticalContainer container;
    private DetailView<K, R> detailView;

    
    /**
     * Constructs a new detail feature widget.
     * @param handler The detail feature handler.
     * @param record The record being viewed.
     * @param newRecord True if the record is a new record.
     */
    public DetailFeatureWidget(final DetailFeatureHandler<K, R> handler,
            final R record, final boolean newRecord) {
        this.handler = handler;
        this.record = record;
        this.newRecord = newRecord;

        // Must run before initWidget, which needs the container built and the detail view already
        // added.
        this.initialize();

        this.initWidget(this.container);
    }

    /**
     * Initializes the widget.
     */
    private void initialize() {
        this.container = new VerticalContainer();

        final DetailViewCallback<K, R> callback = new DetailViewCallback<K, R>() {
            @Override public void cancel(final DetailView<K, R> view) {
                DetailFeatureWidget.this.handleViewCancel();
            }
            @Override public void revert(final DetailView<K, R> view) {
                DetailFeatureWidget.this.handleViewRevert();
            }
            @Override public void save(final DetailView<K, R> view) {
                DetailFeatureWidget.this.handleViewSave();
            }
        };
        // The feature builds the view and gets a callback that sends save, revert and cancel back
        // to this widget.
        this.detailView = this.handler.getFeature().getView(this.record, callback);
        this.container.add(this.detailView.getWidget());
    }
    
    /**
     * @return True if the record is a new record.
     */
    public boolean isNewRecord() {
        return this.newRecord;
    }
    
    /**
     * @return The record shown in the view.
     */
    public R getRecord() {
        return this.record;
    }
    
    /**
     * @return The detail view.
     */
    public DetailView<K, R> getDetailView() {
        return this.detailView;
    }

    /**
     * Called when the view is being popped off the screen.
     */
    protected void onUnload() {
        // The detail view is released when this widget leaves the page.
        this.detailView.release();
    }

    /**
     * Called when the cancel button is pressed.
     */
    private void handleViewCancel() {
        this.handler.handleViewCancel();
    }

    /**
     * Called when the save button is pressed.
     */
    private void handleViewSave() {
        // commit runs first, so whatever the view writes back is already in the record passed to
        // save.
        this.detailView.commit();
        this.handler.getFeature().save(this.record, new AsyncCallback<Void>() {
            @Override public void onFailure(final Throwable caught) {
                // On failure the view is told first and the detail view stays open. Only a
                // successful save returns to the list.
                DetailFeatureWidget.this.detailView.saveFailed(caught);
                DetailFeatureWidget.this.handler.handleViewSaveFailure(caught);
            }
            @Override public void onSuccess(final Void result) {
                DetailFeatureWidget.this.handler.handleViewSaveSuccess();
            }
        });
    }
    
    /**
     * Called when the revert button is pressed.
     */
    private void handleViewRevert() {
        // The view reverts first, then the handler is notified.
        this.detailView.revert();
        this.handler.handleViewRevert();
    }
    
}
