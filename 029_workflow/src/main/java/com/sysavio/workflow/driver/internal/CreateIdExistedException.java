/*
 * Runtime driver exception that carries the create id given to a failing operation, so callers can
 * read it back through getCreateId alongside the message and optional cause.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.driver.DriverRuntimeException;

public class CreateIdExistedException extends DriverRuntimeException {
	
	private static final long serialVersionUID = 125369535259213537L;
	private String createId;


	public CreateIdExistedException(String createId, String errorMsg,Exception e) {
		super(errorMsg, e);
		this.createId = createId;
	}

	public CreateIdExistedException(String createId, String message) {
		super(message);
		this.createId = createId;
	}

	public String getCreateId() {
		return createId;
	}

}
