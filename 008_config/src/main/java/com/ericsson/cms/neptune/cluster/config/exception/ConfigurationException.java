/*
 * Unchecked exception for configuration errors, so callers need not declare or catch it.
 */
package com.ericsson.cms.neptune.cluster.config.exception;

public class ConfigurationException extends RuntimeException {

	public ConfigurationException(String errMessage) {
		super(errMessage);
	}

	/**
	 * With only a cause, the message becomes the cause's toString, or null if the cause is null.
	 */
	public ConfigurationException(Throwable e) {
		super(e);
	}

	public ConfigurationException(final String errMessage, final Throwable e) {
		super(errMessage, e);
	}

}
