/*
 * Dashboard portlet that lists open user tasks by name and refreshes on a fixed timer. The
 * constructor sets a base title and an empty container and schedules a repeating Timer that calls
 * reload. On a successful fetch, reload empties the container, rewrites the title with the
 * received and total counts, sorts the tasks by name and adds one row for each task that has not
 * ended. Rows link to the perform page only for users in the UserTasks_PerformTask role; other
 * users get plain labels.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.sysavio.neptune.widgettoolkit.client.remote.NeptuneAsyncCallback;
import com.sysavio.neptune.widgettoolkit.client.security.NeptuneSecurity;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.HyperlinkWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.LabelWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.container.Portlet;
import com.sysavio.neptune.widgettoolkit.client.widget.container.VerticalContainer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserTaskListPortlet extends Portlet {

	private NeptuneSecurity security;
	private VerticalContainer container;
	private IListUserTasksAsync service;
	private PortletConstants constants;
	
	public UserTaskListPortlet(NeptuneSecurity security, int refreshTimeMillis) {
		this.security = security;
	
		service = (IListUserTasksAsync) GWT.create(IListUserTasks.class);
		constants = (PortletConstants) GWT.create(PortletConstants.class);
		setTitle(constants.userTaskTitle());
		
		container = new VerticalContainer();
		add(container);
		
		Timer timer = new Timer() {
			public void run() {
				reload();
			}
		};
		
		timer.scheduleRepeating(refreshTimeMillis);
	}
	
	public void reload() {
		service.getUserTasks(new NeptuneAsyncCallback<UserTaskList>() {
			// A failed call leaves the last rendered list and title in place until a later tick
			// succeeds.
			public void onNeptuneFailure(Throwable caught) {
			}

			public void onNeptuneSuccess(UserTaskList userTaskList) {
				container.clear();
				// The title shows the number of tasks received over the server's total, so 5 of 40
				// gives "<title> (5/40)". Ended tasks skipped below still count in the first
				// number.
				setTitle(constants.userTaskTitle() + " (" + userTaskList.getNumUserTasks() + "/" + userTaskList.getTotalNumUserTasks() + ")");
				List<UserTask> userTasks = userTaskList.getUserTasks();
				// Sorts the list held by userTaskList in place, using a case-sensitive comparison
				// of names.
				Collections.sort(userTasks, new Comparator<UserTask>() {
					public int compare(UserTask t1, UserTask t2) {
						return t1.getName().compareTo(t2.getName());
					}
				});
				for (UserTask userTask : userTasks) {
					if (userTask.hasEnded()) {
						continue;
					}
					if (security.isUserInRole("UserTasks_PerformTask")) {
						// The token joins the process id and the task instance id with a colon, so
						// process 3 and instance 17 give "User Tasks.Perform?id=3:17".
						String historyToken = "User Tasks.Perform?id=" + userTask.getProcessId() + ":" + userTask.getTaskInstanceId();
						HyperlinkWidget link = new HyperlinkWidget(userTask.getName(), historyToken);
						link.setStyleName("portlet-userTasks-link");
						container.add(link);
					} else {
						LabelWidget label = new LabelWidget(userTask.getName());
						label.setStyleName("portlet-userTasks-text");
						container.add(label);
					}
				}
			}
		});
	}

}
