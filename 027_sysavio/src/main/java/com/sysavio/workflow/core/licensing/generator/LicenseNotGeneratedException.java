package com.sysavio.workflow.core.licensing.generator;

/**
 * Thrown when the license generator is not configured well enough to generate a license key.
 */
public class LicenseNotGeneratedException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseNotGeneratedException(String message) {
		super(message);
	}
}
