package com.sysavio.workflow.adaptor;

/**
 * Thrown by {@link AdaptorRequestFactory}
 */
public class AdaptorRequestFactoryException extends AdaptorRuntimeException {

	/**
	 * Keep this fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 8198997557516530799L;

	public AdaptorRequestFactoryException() {
	}

	/**
	 * @param message
	 * @param cause
	 */
	public AdaptorRequestFactoryException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public AdaptorRequestFactoryException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public AdaptorRequestFactoryException(Throwable cause) {
		super(cause);
	}

}
