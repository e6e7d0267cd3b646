/*
 * Synchronous GWT RPC contract at service/watchpoint/IListUserTasks that returns one UserTaskList,
 * carrying both the tasks and a separate total count.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.sysavio.neptune.widgettoolkit.client.application.NeptuneException;

@RemoteServiceRelativePath("service/watchpoint/IListUserTasks")
public interface IListUserTasks extends RemoteService {

	UserTaskList getUserTasks() throws NeptuneException;
	
}
