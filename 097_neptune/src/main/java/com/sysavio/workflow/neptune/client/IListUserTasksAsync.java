/*
 * Asynchronous twin of IListUserTasks, used by UserTaskListPortlet: the UserTaskList reaches the
 * callback.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface IListUserTasksAsync {

	void getUserTasks(AsyncCallback<UserTaskList> callback);
	
}
