/*
 * Asynchronous twin of IListResourceGroupQueues: the queue list reaches the given AsyncCallback
 * instead of being returned.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public interface IListResourceGroupQueuesAsync {

	void getResourceGroupQueues(AsyncCallback<List<Queue>> callback);
	
}
