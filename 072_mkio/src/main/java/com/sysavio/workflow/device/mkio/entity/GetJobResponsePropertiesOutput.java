/*
 * Jackson bean for one entry of the outputs list in GetJobResponseProperties. Unknown fields are
 * ignored, and null fields are left out when written.
 */
package com.sysavio.workflow.device.mkio.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One output of a job: its state, progress in percent and, when it failed, the error.
 */
@JsonInclude( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties( ignoreUnknown = true )
public class GetJobResponsePropertiesOutput
{
	private String state;
	/**
	 * A primitive, so a missing progress reads as 0; since it is never null, it is always written.
	 */
	private int progress;
	/**
	 * Null unless the JSON carries an error for this output.
	 */
	private GetJobResponsePropertiesOutputError error;

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public GetJobResponsePropertiesOutputError getError() {
		return error;
	}

	public void setError(GetJobResponsePropertiesOutputError error) {
		this.error = error;
	}
}
