/*
 * Dashboard portlet that lists resource-group queues with their item counts and refreshes itself
 * on a fixed timer. The constructor sets the title and an empty vertical container, then starts a
 * repeating Timer whose every tick calls reload. On success, reload rebuilds the container from
 * scratch, with the queues sorted by name and each line showing the name followed by ": count".
 * Names become navigation links only for users in the ResourceManagement_View role.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.sysavio.neptune.widgettoolkit.client.remote.NeptuneAsyncCallback;
import com.sysavio.neptune.widgettoolkit.client.security.NeptuneSecurity;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.HyperlinkWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.LabelWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.container.HorizontalContainer;
import com.sysavio.neptune.widgettoolkit.client.widget.container.Portlet;
import com.sysavio.neptune.widgettoolkit.client.widget.container.VerticalContainer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ResourceGroupQueueListPortlet extends Portlet {

	private VerticalContainer mainContainer;
	private IListResourceGroupQueuesAsync service;
	private PortletConstants constants;
	private NeptuneSecurity security;
	
	/**
	 * refreshTimeMillis is the interval between reloads. The first load happens only after one
	 * full interval, because the constructor never calls reload itself.
	 */
	public ResourceGroupQueueListPortlet(NeptuneSecurity security, int refreshTimeMillis) {
		this.security = security;
		service = (IListResourceGroupQueuesAsync) GWT.create(IListResourceGroupQueues.class);
		constants = (PortletConstants) GWT.create(PortletConstants.class);
		setTitle(constants.queueTitle());
		mainContainer = new VerticalContainer();
		add(mainContainer);
		
		Timer timer = new Timer() {
			public void run() {
				reload();
			}
		};
		
		timer.scheduleRepeating(refreshTimeMillis);
	}
	
	public void reload() {
		service.getResourceGroupQueues(new NeptuneAsyncCallback<List<Queue>>() {

			// Failures are swallowed, so the previous rows stay on screen and the next timer tick
			// simply tries again.
			public void onNeptuneFailure(Throwable caught) {
			}

			public void onNeptuneSuccess(List<Queue> queues) {
				// Clearing before adding stops each refresh from appending a second copy of every
				// row.
				mainContainer.clear();
				// Sorts the received list in place by name with String.compareTo, so the ordering
				// is case-sensitive: "Zeta" sorts before "alpha".
				Collections.sort(queues, new Comparator<Queue>() {
					public int compare(Queue o1, Queue o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
				for (Queue q : queues) {
					HorizontalContainer lineContainer = new HorizontalContainer();
					if (security.isUserInRole("ResourceManagement_View")) {
						// The history token carries the queue id, so id 7 gives
						// "Resources.View.Queue?id=7".
						HyperlinkWidget name = new HyperlinkWidget(q.getName(), "Resources.View.Queue?id=" + q.getId());
						name.setStyleName("portlet-resGrpQList-link");
						lineContainer.add(name);
					} else {
						LabelWidget name = new LabelWidget(q.getName());
						name.setStyleName("portlet-resGrpQList-text");
						lineContainer.add(name);
					}
					// The count is a separate label placed after the name, so 12 items show as ":
					// 12".
					LabelWidget count = new LabelWidget(": " + q.getNumItemsInQueue());
					count.setStyleName("portlet-resGrpQList-text");
					lineContainer.add(count);
					mainContainer.add(lineContainer);
				}
			}
			
		});
	}

}
