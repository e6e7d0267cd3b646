package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sysavio.neptune.widgettoolkit.client.remote.NeptuneAsyncCallback;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.ButtonWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.LabelWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Column;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.InternalTable;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Record;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor.TableAnchor;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.DetailFeature;

import java.util.List;
import java.util.Map;

/**
 * Responsible for representing a specific additional feature made available for use on the table.
 */
public class DetailFeatureHandler<K, R extends Record<K>> extends AbstractFeatureHandler<K, R, DetailFeature<K, R>> {

    /**
     * Adds Create and Delete buttons to the table's action container, and switches the table
     * between the list view and a detail view for one record.
     */
    private ButtonWidget createButton;
    private ButtonWidget deleteButton;
    private DetailFeatureWidget<K, R> widget;

    /**
     * These names serve as button labels and as view names. setAnchor compares anchor view names
     * against them, so changing them changes which bookmarks still open a view.
     */
    private static final String CREATE_VIEW = "Create";
    private static final String EDIT_VIEW = "Edit";
    /**
     * The anchor token that carries the serialized key of the record being edited.
     */
    private static final String RECORD_ID_TOKEN = "id";

    /**
     * Constructs a new detail feature handler.
     * @param table The table the detail feature is being added to.
     * @param detailFeature The details about the feature.
     */
    public DetailFeatureHandler(final InternalTable<K, R> table,
            final DetailFeature<K, R> detailFeature) {
        super(table, detailFeature);
        // The buttons are built in the constructor, so the feature must already answer
        // showCreateButton and showDeleteButton at that point.
        this.buildWidgets();
    }

    /**
     * Builds the interactive widgets on the page.
     */
    private void buildWidgets() {
        this.createButton = new ButtonWidget(CREATE_VIEW, new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                DetailFeatureHandler.this.handleCreateButtonClick(event);
            }
        });
        this.createButton.addStyleDependentName("action-button");
        this.getTable().registerWidgetOnActionContainer(this.createButton);

        this.deleteButton = new ButtonWidget("Delete", new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                DetailFeatureHandler.this.handleDeleteButtonClick(event);
            }
        });
        this.deleteButton.addStyleDependentName("dataloss-button");
        this.getTable().registerWidgetOnActionContainer(this.deleteButton);

        this.updateButtons();
    }

    /**
     * Attaches detail link click handlers to the widgets of columns that have a detail link.
     */
    @Override
    public void refresh() {
        // Only columns the feature marks get detail links. A null widget list means the column has
        // no widgets and is skipped.
        for(final Column<?, R> column : this.getInternalTable().getColumns()) {
            if(this.getFeature().hasDetailLink(column)) {
                final List<Widget> widgetList = this.getInternalTable().getWidgetsForColumn(column);
                if(widgetList == null) { continue; }
                for(final Widget widget : widgetList) {
                    // Only widgets that accept click handlers become links; all others keep their
                    // styling.
                    if(widget instanceof HasClickHandlers) {
                        ((HasClickHandlers) widget).addClickHandler(new ClickHandler() {
                            @Override
                            public void onClick(final ClickEvent event) {
                                DetailFeatureHandler.this.handleDetailLinkClicked(event);
                            }
                        });
                        // setStyleName replaces every existing style name on the widget, not just
                        // adds one.
                        widget.setStyleName("table-data-link");
                    }
                }
            }
        }
        // Button state is read from the feature again on each refresh, so it can follow changes in
        // the feature.
        this.updateButtons();
    }

    /**
     * Updates the visibility and enabledness of the create and delete buttons.
     */
    private void updateButtons() {
        final boolean canCreate = this.getFeature().showCreateButton();
        // Enabled always matches visible, so a hidden button is also disabled.
        this.createButton.setVisible(canCreate);
        this.createButton.setEnabled(canCreate);

        final boolean canDelete = this.getFeature().showDeleteButton();
        this.deleteButton.setVisible(canDelete);
        this.deleteButton.setEnabled(canDelete);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public Map<String, String> getAnchorTokens() {
        final Map<String, String> tokens = super.getAnchorTokens();
        // Only the edit view of an existing record adds an id. A blank serialized key is left out,
        // so the anchor never carries an empty id.
        if(this.isDetailViewShowing() && !this.widget.isNewRecord()) {
            final K key = this.widget.getRecord().getKey();
            final String keyValue = this.getFeature().getKeySerializer().toString(key);
            if(!this.isBlank(keyValue)) {
                tokens.put(RECORD_ID_TOKEN, keyValue);
            }
        }
        return tokens;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void setAnchor(final TableAnchor anchor) {
        // The anchor must not be null. A view name other than Create or Edit changes nothing.
        final String viewName = anchor.getViewName();
        if(CREATE_VIEW.equals(viewName)) {
            // An empty placeholder is shown first, because the new record arrives through an async
            // callback and only then replaces it.
            this.getInternalTable().showView(new LabelWidget(""), viewName);
            this.showCreateView();
        } else if(EDIT_VIEW.equals(viewName)) {
            this.getInternalTable().showView(new LabelWidget(""), viewName);
            // A missing id reaches fromString as null. Any exception from it shows an alert and
            // leaves the placeholder showing.
            final String id = anchor.getTokens().get(RECORD_ID_TOKEN);
            K key = null;
            try {
                key = this.getFeature().getKeySerializer().fromString(id);
            } catch(final Exception e) {
                this.handleShowDetailPageFailure(e);
                return;
            }
            
            // The record is loaded asynchronously. Success replaces the placeholder with the real
            // detail view, and failure only shows an alert.
            this.getInternalTable().getRecordForKey(key, new NeptuneAsyncCallback<R>() {
                @Override public void onNeptuneFailure(final Throwable caught) {
                    DetailFeatureHandler.this.handleShowDetailPageFailure(caught);
                }
                @Override public void onNeptuneSuccess(final R result) {
                    DetailFeatureHandler.this.showDetailView(result);
                }
            });
        }
    }

    /**
     * Displays the create view.
     */
    public void showCreateView() {
        // Passes false because this path restores a view from the anchor, not from a user click.
        this.performCreateAction(false);
    }

    /**
     * Displays the detail view for a given record.
     * @param record The record.
     */
    public void showDetailView(final R record) {
        this.performShowDetailViewAction(record, false);
    }

    /**
     * Checks whether the detail view is currently showing.
     * @return True if the detail view is showing.
     */
    private boolean isDetailViewShowing() {
        // The widget reference stays after the user leaves the view, so the table is asked whether
        // it is still the current view.
        return this.widget != null && this.getInternalTable().isShowingView(this.widget);
    }

    /**
     * Handles when the create button is clicked.
     * @param event The event.
     */
    private void handleCreateButtonClick(final ClickEvent event) {
        this.performCreateAction(true);
    }

    /**
     * Performs the create action.
     * @param userEvent  True if the action is due to a user action.
     */
    private void performCreateAction(final boolean userEvent) {
        // A failure to create the new record only shows an alert, and the current view is kept.
        this.getFeature().getNew(new AsyncCallback<R>() {
            @Override public void onFailure(final Throwable caught) {
                Window.alert(caught.getLocalizedMessage());
            }
            @Override public void onSuccess(final R result) {
                DetailFeatureHandler.this.showDetailView(result, true, userEvent);
            }
        });
    }

    /**
     * Handles when the delete button is clicked.
     * @param event The event.
     */
    private void handleDeleteButtonClick(final ClickEvent event) {
        // Deletes whatever the table has selected at click time. Success fires a feature event to
        // the table; failure only shows an alert.
        this.getFeature().delete(this.getTable().getSelectedRecords(), new NeptuneAsyncCallback<Void>() {
            @Override public void onNeptuneFailure(final Throwable caught) {
                Window.alert(caught.getLocalizedMessage());
            }
            @Override public void onNeptuneSuccess(final Void result) {
                DetailFeatureHandler.this.fireFeatureEvent(new FeatureEvent(false));
            }
        });
    }

    /**
     * Handles when a record's detail link has been clicked.
     * @param event The event.
     */
    private void handleDetailLinkClicked(final ClickEvent event) {
        // The click source must be a widget the table registered for a row, or no record is found
        // for it.
        final Widget sender = (Widget)event.getSource();
        final R record = this.getInternalTable().getRecordForWidget(sender);
        this.performShowDetailViewAction(record, true);
    }

    /**
     * Performs the show detail view action.
     * @param record The record to show in the detail view.
     * @param userEvent True if the action is due to a user action.
     */
    private void performShowDetailViewAction(final R record, final boolean userEvent) {
        this.showDetailView(record, false, userEvent);
    }

    /**
     * Called when the user cancels the view.
     */
    void handleViewCancel() {
        this.showListView();
    }

    /**
     * Called when the view has successfully saved its state.
     */
    void handleViewSaveSuccess() {
        this.showListView();
    }

    /**
     * Called when the view has failed to save its state.
     * @param error The error.
     */
    void handleViewSaveFailure(final Throwable error) {
        // do nothing.
    }

    /**
     * Called when the user reverts the view.
     */
    void handleViewRevert() {
        // do nothing.
    }

    /**
     * Handles the failure of showing the detail page.
     * @param error The error.
     */
    private void handleShowDetailPageFailure(final Throwable error) {
        Window.alert(error.getLocalizedMessage());
    }
    
    /**
     * Shows the detail view for the specified record.
     * @param record The record.
     */
    private void showDetailView(final R record, final boolean newRecord, final boolean userEvent) {
        // Each call builds a new widget and replaces the old reference, so isDetailViewShowing and
        // getAnchorTokens always follow the latest one.
        this.widget = new DetailFeatureWidget<K, R>(this, record, newRecord);
        // The view name matches the constants that setAnchor checks, so the anchor built for this
        // view can reopen it.
        final String viewName = newRecord ? CREATE_VIEW : EDIT_VIEW;
        this.getInternalTable().showView(this.widget, viewName);
        // The event fires after showView, so listeners see the new view already in place.
        this.fireFeatureEvent(new FeatureEvent(userEvent));
    }
    
    /**
     * Shows the list view.
     */
    private void showListView() {
        // reset the page number to 1
        if(this.getTable().hasPageFeature()) {
            // The page number goes back to 1 before the list is shown again.
            this.getTable().getPageFeature().setPageNumber(1);
        }
        
        this.getInternalTable().showListView();
        this.fireFeatureEvent(new FeatureEvent());
    }
}
