/*
 * Dashboard portlet that shows a three-column table of work-order counts per state and refreshes
 * on a fixed timer. The constructor sets the title, creates the styled table and schedules a
 * repeating Timer that calls reload. On success, reload clears the table and writes one row per
 * state: an icon, the localized state name and the count. State names are looked up from
 * PortletConstants by key, and they become search links only for users in the
 * WorkOrderManagement_View role.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.sysavio.neptune.widgettoolkit.client.remote.NeptuneAsyncCallback;
import com.sysavio.neptune.widgettoolkit.client.security.NeptuneSecurity;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.HyperlinkWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.ImageWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.LabelWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.container.FlexTableContainer;
import com.sysavio.neptune.widgettoolkit.client.widget.container.Portlet;

import java.util.Map;
import java.util.TreeMap;

public class WOStatusPortlet extends Portlet {

	private NeptuneSecurity security;
	private FlexTableContainer table;
	private IWOStatusAsync service;
	private PortletConstants constants;

	public WOStatusPortlet(NeptuneSecurity security, int refreshTimeMillis) {
		this.security = security;
		service = (IWOStatusAsync) GWT.create(IWOStatus.class);
		constants = (PortletConstants) GWT.create(PortletConstants.class);
		setTitle(constants.woTitle());
		
		table = new FlexTableContainer();
		table.setStyleName("portlet-woStatus-table");
		add(table);

		Timer timer = new Timer() {
			public void run() {
				reload();
			}
		};
		
		timer.scheduleRepeating(refreshTimeMillis);
	}
	
	public void reload() {
		service.getStatus(new NeptuneAsyncCallback<Map<WOState, Integer>>() {

			// Errors are ignored, so the table keeps its last contents until a later refresh
			// succeeds.
			public void onNeptuneFailure(Throwable caught) {
			}

			public void onNeptuneSuccess(Map<WOState, Integer> result) {
				table.clear();
				int rowCount = 0;
				// Copying into a TreeMap orders the rows by WOState declaration order (ACTIVE
				// first, BRANCHED last), whatever order the server's map uses. A state absent from
				// the map gets no row.
				Map<WOState, Integer> sorted = new TreeMap<WOState, Integer>(result);
				for (Map.Entry<WOState, Integer> statusEntry : sorted.entrySet()) {
					table.setWidget(rowCount, 0, getImage(statusEntry.getKey()));
					table.getCellFormatter().setStyleName(rowCount, 0, "portlet-woStatus-imgCol");
					if (security.isUserInRole("WorkOrderManagement_View")) {
						// The link token embeds the enum name, so QUEUED gives "Work
						// Orders.Search.Status=QUEUED".
						table.setWidget(rowCount, 1, new HyperlinkWidget(getLocalizedStateName(statusEntry.getKey()), "Work Orders.Search.Status=" + statusEntry.getKey()));
					} else {
						table.setWidget(rowCount, 1, new LabelWidget(getLocalizedStateName(statusEntry.getKey())));
					}
					table.getCellFormatter().setStyleName(rowCount, 1, "portlet-woStatus-nameCol");
					// String.valueOf prints a null count as "null" instead of failing.
					table.setWidget(rowCount, 2, new LabelWidget(String.valueOf(statusEntry.getValue())));
					table.getCellFormatter().setStyleName(rowCount, 2, "portlet-woStatus-countCol");
					rowCount++;
				}
			}
			
		});
	}

	private ImageWidget getImage(WOState state) {
		// The icon file name comes from the enum name, so ERROR loads images/icon_rect_ERROR.gif,
		// and each state needs a matching image. The localized name doubles as the icon's tooltip.
		ImageWidget image = new ImageWidget("images/icon_rect_" + state.name() + ".gif");
		image.setTitle(getLocalizedStateName(state));
		return image;
	}
	
	private String getLocalizedStateName(WOState state) {
		// Builds the lookup key from the enum name, so PAUSED maps to woPAUSED, which
		// ConstantsWithLookup resolves at runtime.
		return constants.getString("wo" + state.name());
	}
	
}
