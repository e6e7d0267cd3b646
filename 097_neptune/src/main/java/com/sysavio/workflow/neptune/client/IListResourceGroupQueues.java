/*
 * Synchronous GWT RPC contract, bound to the relative path
 * service/watchpoint/IListResourceGroupQueues, that returns a list of queues or throws
 * NeptuneException.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.sysavio.neptune.widgettoolkit.client.application.NeptuneException;

import java.util.List;

@RemoteServiceRelativePath("service/watchpoint/IListResourceGroupQueues")
public interface IListResourceGroupQueues extends RemoteService {

	List<Queue> getResourceGroupQueues() throws NeptuneException;
	
}
