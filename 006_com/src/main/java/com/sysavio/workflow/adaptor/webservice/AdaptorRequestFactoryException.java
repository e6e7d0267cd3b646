/*
 * Unchecked exception for a SOAP message that could not be converted into an adaptor request; its
 * constructors only pass a message and cause to AdaptorRuntimeException.
 */
package com.sysavio.workflow.adaptor.webservice;

import com.sysavio.workflow.adaptor.AdaptorRuntimeException;

public class AdaptorRequestFactoryException extends AdaptorRuntimeException {
	private static final long serialVersionUID = 8198997557516530799L;

	public AdaptorRequestFactoryException() {
	}
	
	public AdaptorRequestFactoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public AdaptorRequestFactoryException(String message) {
		super(message);
	}

	public AdaptorRequestFactoryException(Throwable cause) {
		super(cause);
	}
}
