/*
 * Synchronous GWT RPC contract at service/watchpoint/IWOStatus that returns a count for each
 * WOState. WOStatusPortlet renders one table row per map entry.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.sysavio.neptune.widgettoolkit.client.application.NeptuneException;

import java.util.Map;

@RemoteServiceRelativePath("service/watchpoint/IWOStatus")
public interface IWOStatus extends RemoteService {

	Map<WOState, Integer> getStatus() throws NeptuneException;
	
}
