/*
 * Asynchronous twin of IListResources: the resource list reaches the given callback.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public interface IListResourcesAsync {

	void getResources(AsyncCallback<List<Resource>> callback);
	
}
