/*
 * Abstract token callable adding only a pass-through constructor and a serialization version id.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.sysavio.workflow.core.CustomToken;

public abstract class OneShotTokenCallable extends TokenCallable {

	public OneShotTokenCallable(CustomToken token) {
		super(token);
	}
	
	private static final long serialVersionUID = 1228606187551842462L;

}
