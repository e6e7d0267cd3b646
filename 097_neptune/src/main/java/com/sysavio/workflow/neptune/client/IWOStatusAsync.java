/*
 * Asynchronous twin of IWOStatus: the map of counts per state reaches the callback.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Map;

public interface IWOStatusAsync {

	void getStatus(AsyncCallback<Map<WOState, Integer>> callback);
	
}
