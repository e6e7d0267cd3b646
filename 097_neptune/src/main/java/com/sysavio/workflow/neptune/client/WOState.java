/*
 * Work-order states sent over GWT RPC. Their declaration order sets the row order in
 * WOStatusPortlet.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum WOState implements IsSerializable {
	ACTIVE, COMPLETED, ERROR, CANCELLED, QUEUED, PAUSED, BRANCHED;
}
