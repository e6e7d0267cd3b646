package com.sysavio.workflow.exe;

import java.util.HashMap;
import java.util.Map;

/**
 * Unchecked failure of a node action. Its message is the error category (or a description), and
 * named properties (such as the nacked "message") travel with it to the exception handlers.
 */
public class ActionException extends RuntimeException {

	private static final long serialVersionUID = 6409715382541337086L;

	private final Map<String, Object> properties = new HashMap<String, Object>();

	public ActionException() {
	}

	public ActionException(String message) {
		super(message);
	}

	public ActionException(String message, Throwable exception) {
		super(message, exception);
	}

	public ActionException(Throwable exception) {
		super(exception);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
