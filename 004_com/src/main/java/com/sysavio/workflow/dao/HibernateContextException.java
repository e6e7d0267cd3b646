/*
 * Unchecked exception for failures in loading, building or closing the Hibernate context; each
 * constructor passes its message and cause straight to RuntimeException.
 */
package com.sysavio.workflow.dao;

public class HibernateContextException extends RuntimeException {

	private static final long serialVersionUID = -545261242656496623L;

	public HibernateContextException() {
		super();
	}
	
	public HibernateContextException(String message) {
		super(message);
	}

	public HibernateContextException(String message, Throwable cause) {
		super(message, cause);
	}

	public HibernateContextException(Throwable cause) {
		super(cause);
	}
}
