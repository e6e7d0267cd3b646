package com.sysavio.neptune.widgettoolkit.client.widget.composite.table;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.sysavio.neptune.widgettoolkit.client.menu.WidgetMenuItem;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.LabelWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor.TableAnchor;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor.TableAnchorChangeEvent;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor.TableAnchorChangeHandler;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.BookmarkFeature;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.DetailFeature;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.PageFeature;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.SortFeature;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl.BookmarkFeatureHandler;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl.DetailFeatureHandler;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl.FeatureEvent;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl.FeatureHandler;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl.PageFeatureHandler;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl.SortFeatureHandler;
import com.sysavio.neptune.widgettoolkit.client.widget.container.SimpleContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The actual table widget. It shows a table of rows. Each row contains a single
 * record.
 */
public class Table<K, R extends Record<K>> extends Composite implements
		INeptuneWidget {

	private final SimplePanel mainPanel;
	private final TableListViewPanel<K, R> listViewPanel;

	private final DataProvider<K, R> dataProvider;
	private final InternalTable<K, R> internalTable;

	private String viewName = null;
	private String listViewName = DEFAULT_LIST_VIEW_NAME;
	private WidgetMenuItem.AnchorChangeListener anchorChangeNotifier;
	private final List<TableAnchorChangeHandler> anchorChangeHandlers = new ArrayList<TableAnchorChangeHandler>();

	private SortFeatureHandler<K, R> sortFeatureHandler;
	private PageFeatureHandler<K, R> pageFeatureHandler;
	private DetailFeatureHandler<K, R> detailFeatureHandler;
	private BookmarkFeatureHandler<K, R> bookmarkFeatureHandler;

	/**
	 * Holds the handlers in the order their features were added. That order decides the order of
	 * initialize, refresh and reset calls. In getTableAnchor, a later handler's token overwrites
	 * an earlier one with the same key.
	 */
	private final List<FeatureHandler<?>> featureHandlers;

	// Initialization state of the widget.
	private boolean initialized = false;
	/**
	 * Set on the first initialize call and never cleared, even if the provider fails. After that,
	 * the add-feature methods and setListViewName always throw.
	 */
	private boolean initializationStarted = false;
	/**
	 * True while a provider initialize call is pending. Further initialize calls only queue their
	 * callbacks and do not start a second call.
	 */
	private boolean providerInitializing = false;
	private List<AsyncCallback<Void>> initializationCallbacks = new ArrayList<AsyncCallback<Void>>();

	/**
	 * A default view name.
	 */
	private static final String DEFAULT_LIST_VIEW_NAME = "";

	public Table(DataProvider<K, R> dataProvider) {
		this.dataProvider = dataProvider;
		this.internalTable = new InternalTable<K, R>(this);

		this.featureHandlers = new ArrayList<FeatureHandler<?>>();

		this.mainPanel = new SimpleContainer();
		this.listViewPanel = new TableListViewPanel<K, R>(this.dataProvider);
		this.listViewPanel.addListener(new TableListViewPanel.Listener() {
			@Override
			public void updated() {
				handleListViewUpdated();
			}
		});

		// Placeholder until initialization succeeds; showListView cannot run before then.
		mainPanel.setWidget(new LabelWidget("")); // by default, show nothing
		initWidget(mainPanel);

	}

	//
	// Initialization methods.
	//

	/**
	 * Initializes this widget. All methods affecting the feature state must be
	 * run before initialization starts. For example, the caller should
	 * call {@link #addPageFeature(PageFeature)} and the other add feature
	 * methods before calling this method.
	 * 
	 * <p>
	 * The provided callback is called once initialization is complete. Any
	 * failures related to initialization of the data provider will be passed to
	 * this callback.
	 * </p>
	 */
	public synchronized void initialize(final AsyncCallback<Void> callback) {
		// Once initialized, the callback is answered at once and the provider is not initialized
		// again.
		if (initialized) {
			if (callback != null) {
				callback.onSuccess(null);
			}
			return;
		}

		initializationStarted = true;
		if (callback != null) {
			initializationCallbacks.add(callback);
		}
		// Start initializing the provider only if we're not already doing so.
		if (!providerInitializing) {
			providerInitializing = true;
			dataProvider.initialize(new AsyncCallback<Void>() {
				@Override
				public void onFailure(Throwable caught) {
					handleProviderInitializationFailure(caught);
				}

				@Override
				public void onSuccess(Void result) {
					handleProviderInitializationSuccess(result);
				}
			});
		}
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}

	/**
	 * This checks whether initialization has started, not whether it finished, so a failed
	 * initialization still blocks these operations.
	 */
	private synchronized void validateNotInitialized(String operation) {
		if (initializationStarted) {
			String msg = "The table initialization has already started, cannot perform operation: "
					+ operation + " after initialization.";
			throw new RuntimeException(msg);
		}
	}

	private synchronized void handleProviderInitializationFailure(Throwable error) {
		// Cleared so that a later initialize call starts the provider again; initialized stays
		// false.
		providerInitializing = false;

		// Notify any callbacks that setup failed.
		for (AsyncCallback<Void> callback: initializationCallbacks) {
			// An exception from one callback is swallowed so the remaining callbacks are still
			// notified.
			try {
				callback.onFailure(error);
			} catch (Exception exception) {
				// do nothing here.
			}
		}
		initializationCallbacks.clear();
	}

	private synchronized void handleProviderInitializationSuccess(Void result) {
		providerInitializing = false;

		// Handlers are initialized before the flag is set, while the table still reports that it
		// is not initialized.
		for (FeatureHandler<?> handler : featureHandlers) {
			handler.initialize();
		}
		// Must be set before showListView, which throws on a table that is not initialized.
		initialized = true;

		showListView(); // to display the cleared/loaded list view.

		// Callbacks run only after the list view is shown, so they see an initialized table that
		// is displaying the list.
		for (AsyncCallback<Void> callback: initializationCallbacks) {
			try {
				callback.onSuccess(result);
			} catch (Exception exception) {
				// do nothing here.
			}
		}
		initializationCallbacks.clear();
	}

	//
	// UI
	//

	/*
	 * Returns the name of the currently shown view.
	 */
	public String getViewName() {
		return viewName;
	}

	public String getListViewName() {
		return listViewName;
	}

	/**
	 * Sets the name of the "List" view. This name is returned by
	 * {@link #getViewName()} when the Table is showing the list view.
	 */
	public void setListViewName(String listViewName) {
		validateNotInitialized("setListViewName");
		if (listViewName == null) {
			throw new IllegalArgumentException("The list view name cannot be null.");
		}
		this.listViewName = listViewName;
	}

	/**
	 * Displays a view in the main panel.
	 */
	void showView(Widget view, String viewName) {
		// Every view change, including showListView and reset, is rejected until initialization
		// completes.
		if (!isInitialized()) {
			String msg = "Cannot set the table view before the table is initialized.";
			throw new RuntimeException(msg);
		}
		mainPanel.setWidget(view);
		this.viewName = viewName;
	}

	/*
	 * Checks if the given view is currently being shown.
	 */
	boolean isShowingView(Widget view) {
		return mainPanel.getWidget() == view;
	}

	/**
	 * Shows the main table. If the table is currently showing another view,
	 * that view is replaced.
	 */
	public void showListView() {
		showView(listViewPanel, listViewName);
	}

	public boolean isShowingListView() {
		return isShowingView(listViewPanel);
	}

	/**
	 * Returns an anchor which describes the current page state. This anchor can
	 * be set again on a {@link #setTableAnchor(TableAnchor)} to return the user
	 * to the same view in the table again.
	 */
	public TableAnchor getTableAnchor() {
		TableAnchor anchor = new TableAnchor();

		anchor.setViewName(viewName);
		for (FeatureHandler<?> handler : featureHandlers) {
			Map<String, String> featureTokens = handler.getAnchorTokens();
			if (featureTokens != null) {
				anchor.getTokens().putAll(featureTokens);
			}
		}
		return anchor;
	}

	/**
	 * Sets the anchor for the current state of the Table. The Table is shown in
	 * it's ListView.
	 */
	public void setTableAnchor(TableAnchor anchor) {
		// reset throws if the table is not initialized, so setTableAnchor needs a completed
		// initialization too.
		this.reset();
		this.showListView();
		
		for (FeatureHandler<?> featureHandler : featureHandlers) {
			featureHandler.setAnchor(anchor);
		}
		
		// Refreshes only if no feature handler replaced the list view while applying the anchor.
		if (this.isShowingListView()) {
			refresh();
		}
	}

	public void addAnchorChangeHandler(TableAnchorChangeHandler handler) {
		if (handler != null) {
			// Null handlers and repeated handlers are ignored, so each handler is notified at most
			// once per event.
			if (!anchorChangeHandlers.contains(handler)) {
				anchorChangeHandlers.add(handler);
			}
		}
	}

	public void removeAnchorChangeHandler(TableAnchorChangeHandler handler) {
		anchorChangeHandlers.remove(handler);
	}

	/**
	 * Retrieves the anchor change listener for the table.
	 */
	public WidgetMenuItem.AnchorChangeListener getAnchorChangeNotifier() {
		return anchorChangeNotifier;
	}

	public void setAnchorChangeNotifier(WidgetMenuItem.AnchorChangeListener anchorChangeNotifier) {
		this.anchorChangeNotifier = anchorChangeNotifier;
	}

	//
	// Features
	//

	public void addPageFeature(PageFeature pageFeature) {
		validateNotInitialized("addPageFeature");
		if (hasPageFeature()) {
			String msg = "The Page Feature is already installed, cannot add this feature again.";
			throw new RuntimeException(msg);
		}
		pageFeatureHandler = new PageFeatureHandler<K, R>(internalTable, pageFeature);
		featureHandlers.add(pageFeatureHandler);
	}

	public boolean hasPageFeature() {
		return pageFeatureHandler != null;
	}

	public PageFeature getPageFeature() {
		return hasPageFeature() ? pageFeatureHandler.getFeature() : null;
	}

	public void addSortFeature(SortFeature<K, R> sortFeature) {
		validateNotInitialized("addSortFeature");
		if (hasSortFeature()) {
			String msg = "The Sort Feature is already installed, cannot add this feature again.";
			throw new RuntimeException(msg);
		}

		sortFeatureHandler = new SortFeatureHandler<K, R>(internalTable,
				sortFeature);
		featureHandlers.add(sortFeatureHandler);
	}

	public boolean hasSortFeature() {
		return sortFeatureHandler != null;
	}

	public SortFeature<K, R> getSortFeature() {
		return hasSortFeature() ? sortFeatureHandler.getFeature() : null;
	}

	public void addDetailFeature(DetailFeature<K, R> detailFeature) {
		validateNotInitialized("addDetailFeature");
		if (hasDetailFeature()) {
			String msg = "The Detail Feature is already installed, cannot add this feature again.";
			throw new RuntimeException(msg);
		}

		detailFeatureHandler = new DetailFeatureHandler<K, R>(internalTable,
				detailFeature);
		featureHandlers.add(detailFeatureHandler);
	}

	public boolean hasDetailFeature() {
		return detailFeatureHandler != null;
	}

	public DetailFeature<K, R> getDetailFeature() {
		return hasDetailFeature() ? detailFeatureHandler.getFeature() : null;
	}

	/**
	 * Shows the view to create the record.
	 */
	public void showCreateView() {
		// The Detail Feature must be installed; otherwise the handler is null and this throws a
		// NullPointerException.
		detailFeatureHandler.showCreateView();
	}

	/**
	 * Shows the view to edit the given record.
	 */
	public void showDetailView(R record) {
		detailFeatureHandler.showDetailView(record);
	}

	public void addBookmarkFeature(BookmarkFeature feature) {
		validateNotInitialized("addBookmarkFeature");
		if (hasBookmarkFeature()) {
			String msg = "The Bookmark Feature is already installed, cannot add this feature again.";
			throw new RuntimeException(msg);
		}

		bookmarkFeatureHandler = new BookmarkFeatureHandler<K, R>(internalTable,
				feature);
		featureHandlers.add(bookmarkFeatureHandler);
	}

	public boolean hasBookmarkFeature() {
		return bookmarkFeatureHandler != null;
	}

	public BookmarkFeature getBookmarkFeature() {
		return hasBookmarkFeature() ? bookmarkFeatureHandler.getFeature() : null;
	}

	/**
	 * Passes the browser anchor to the bookmark feature.
	 */
	public void setAnchor(String anchor) {
		// The Bookmark Feature must be installed; otherwise the handler is null and this throws a
		// NullPointerException.
		bookmarkFeatureHandler.handleBrowserAnchorChange(anchor);
	}

	/**
	 * Notifies the anchor change handlers of the current table anchor.
	 */
	public void updateAnchor() {
		fireAnchorChangeEvent();
	}

	/**
	 * Refreshes the contents of the list view.
	 */
	public void refresh() {
		if (!isInitialized()) {
			throw new RuntimeException(
					"Cannot refresh the table until initialization completes.");
		}
		listViewPanel.refresh();
	}
	
	/**
	 * Resets the table. This clears the records of the list view, empties the
	 * main panel and resets the table feature handlers.
	 */
	public void reset() {
		if (!isInitialized()) {
			String msg = "The table must be initialized before being reset.";
			throw new RuntimeException(msg);
		}
		listViewPanel.clearRecords();
		// An empty placeholder is shown while getViewName reports the list view name.
		// isShowingListView stays false until showListView is called.
		showView(new LabelWidget(""), listViewName);

		for (FeatureHandler<?> handler : featureHandlers) {
			handler.reset();
		}
	}

	/**
	 * Checks if the widget is attached and it and all of its parents are visible.
	 */
	public boolean isDisplayed() {
		if (!isAttached()) {
			return false;
		}

		Widget current = this;
		// Walks up the parent chain. It reaches null only if this widget and every ancestor are
		// visible.
		while (current != null && current.isVisible()) {
			current = current.getParent();
		}
		return current == null;
	}

	public List<R> getRecords() {
		return listViewPanel.getRecords();
	}

	public List<R> getSelectedRecords() {
		return listViewPanel.getSelectedRecords();	
	}

	public int getDataRowCount() {
		return listViewPanel.getDataRowCount();	
	}

	/**
	 * Adds a widget to the table's action container. The owner of the widget
	 * must handle any state changes based on changes to the table view.
	 */
	public void registerWidgetOnActionContainer(Widget widget) {
		this.listViewPanel.getActionContainer().add(widget);
	}

	//
	// Internals
	//

	List<Column<?, R>> getColumns() {
		return listViewPanel.listVisibleColumns();
	}

	List<Widget> getWidgetsForColumn(Column<?, R> column) {
		return listViewPanel.listWidgetsForVisibleColumn(column);
	}

	R getRecordForWidget(Widget widget) {
		return listViewPanel.getRecordForWidget(widget);
	}

	/**
	 * Calls the data provider to retrieve a single record based on the provided key.
	 */
	void getRecordForKey(K key, AsyncCallback<R> callback) {
		dataProvider.getRecord(key, callback);
	}

	HorizontalPanel getHeaderWidgetForColumn(Column<?, R> column) {
		return listViewPanel.getHeaderColPanelForColumn(column);
	}

	Label getHeaderWidgetLabelForColumn(Column<?, R> column) {
		return listViewPanel.getHeaderLabelForColumn(column);
	}

	/**
	 * Returns a reference to the pagination panel of the list view.
	 */
	 SimpleContainer getPaginationPanel() {
		return listViewPanel.getPaginationPanel();
	}
	
	/**
	 * Handles a feature event: refreshes the list view if it is showing and
	 * fires an anchor change event if the event requires one.
	 */
	 void handleFeatureEvent(FeatureEvent featureEvent) {
		 // A hidden list view is not refreshed; it is refreshed when it is shown again through
		 // setTableAnchor or an explicit refresh.
		 if (this.isShowingListView()) {
			 this.refresh();
		 }
		 if (featureEvent.isAnchorChangeRequired()) {
			 this.fireAnchorChangeEvent();
		 }
	}

	/**
	 * Called when the list data has been updated. Refreshes all feature handlers.
	 * 
	 * <p>
	 * If the page feature is installed and the list view is empty although
	 * records exist, the last page is selected and the table is refreshed instead.
	 * </p>
	 */
	private void handleListViewUpdated() {
		/* If the list view is empty yet there are records in the backend,
		move to the last page and refresh */
		if (this.hasPageFeature()) {
			int recordCount = getPageFeature().getRecordCount();
			int pageSize = getPageFeature().getPageSize();
			int dataRows = getDataRowCount();
			// An empty page while records exist means the current page lies past the end, for
			// example after records were removed.
			if (dataRows == 0 && recordCount > 0) {
				// Ceiling of recordCount / pageSize. For 45 records and a page size of 20: 45 / 20
				// = 2, with remainder 5, so the last page is 3. The page size must be positive, or
				// this division throws.
				int lastPage = recordCount / pageSize;
				if (recordCount % pageSize > 0) {
					lastPage++;
				}
				getPageFeature().setPageNumber(lastPage);
				refresh();
				// Skips the handler refresh for this empty result.
				return;
			}
		}
		for (FeatureHandler<?> handler : featureHandlers) {
			handler.refresh();
		}
	}
	
	/**
	 * Fires a change in the current anchor to all registered handlers.
	 */
	private void fireAnchorChangeEvent() {
		// Built once per event, so every handler receives the same anchor snapshot.
		TableAnchor anchor = this.getTableAnchor();
		TableAnchorChangeEvent event = new TableAnchorChangeEvent(anchor);
		
		for (TableAnchorChangeHandler handler : anchorChangeHandlers) {
			handler.onAnchorChange(event);
		}
	}


}
