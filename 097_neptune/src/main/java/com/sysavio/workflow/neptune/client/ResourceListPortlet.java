/*
 * Shows a table of workflow resources refreshed on a fixed timer: each tick asks the RPC service
 * for the whole list, and each reply rebuilds the table sorted by name, one row per resource with
 * a state icon, its name and an in-use label. The name links to the resource's edit page only for
 * users holding the view role.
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

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the workflow resources with their operational state and whether they are in use.
 */
public class ResourceListPortlet extends Portlet {

	private NeptuneSecurity security;
	private FlexTableContainer table;
	private IListResourcesAsync service;
	private PortletConstants constants;

	public ResourceListPortlet(NeptuneSecurity security, int refreshTimeMillis) {
		this.security = security;
		// GWT.create builds the client proxy of the resource-listing service and the message
		// bundle, both reused for every refresh.
		service = (IListResourcesAsync) GWT.create(IListResources.class);
		constants = (PortletConstants) GWT.create(PortletConstants.class);
		setTitle(constants.resTitle());

		table = new FlexTableContainer();
		table.setStyleName("portlet-resList-table");
		add(table);

		Timer timer = new Timer() {
			public void run() {
				reload();
			}
		};

		// The timer first fires after one interval and the constructor doesn't call reload, so the
		// table stays empty until then.
		timer.scheduleRepeating(refreshTimeMillis);
	}

	public void reload() {
		service.getResources(new NeptuneAsyncCallback<List<Resource>>() {

			// A failure keeps the previous list; the next tick tries again.
			public void onNeptuneFailure(Throwable caught) {
			}

			public void onNeptuneSuccess(List<Resource> resources) {
				// Rows are rebuilt from 0 after the table is cleared, so each reply replaces the
				// whole previous list.
				table.clear();
				// Sorts the received list in place with String.compareTo, so capitals sort before
				// lowercase letters, e.g. "Zeta" before "alpha".
				Collections.sort(resources, new Comparator<Resource>() {
					public int compare(Resource r1, Resource r2) {
						return r1.getName().compareTo(r2.getName());
					}
				});
				int rowCount = 0;
				for (Resource resource : resources) {
					table.setWidget(rowCount, 0, getImage(resource.getState()));
					table.getCellFormatter().setStyleName(rowCount, 0, "portlet-resList-imgCol");
					if (security.isUserInRole("ResourceManagement_View")) {
						table.setWidget(rowCount, 1, new HyperlinkWidget(resource.getName(), "Resources.View.Modify?id=" + resource.getId()));
					} else {
						table.setWidget(rowCount, 1, new LabelWidget(resource.getName()));
					}
					table.getCellFormatter().setStyleName(rowCount, 1, "portlet-resList-nameCol");
					table.setWidget(rowCount, 2, new LabelWidget(resource.isCurrentlyUsed() ? constants.resCurrentlyUsed() : ""));
					table.getCellFormatter().setStyleName(rowCount, 2, "portlet-resList-usedCol");
					rowCount++;
				}
			}
		});
	}

	private ImageWidget getImage(Resource.State state) {
		// Each state needs an image file, e.g. images/icon_rect_ONLINE.gif.
		ImageWidget image = new ImageWidget("images/icon_rect_" + state.name() + ".gif");
		// The tooltip is looked up under "res" plus the state name, e.g. resONLINE, so every state
		// needs such a key in the constants.
		image.setTitle(constants.getString("res" + state.name()));
		return image;
	}
}
