package com.sysavio.workflow.device.envivio.client;

/**
 * Outcome of a REST call: whether the status was 2xx, and the body (or a fixed text when the
 * answer had none).
 */
public class EnvivioResponse {

	private final Boolean result;
	private final String message;

	public EnvivioResponse(Boolean result, String message) {
		this.result = result;
		this.message = message;
	}

	public Boolean getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}
}
