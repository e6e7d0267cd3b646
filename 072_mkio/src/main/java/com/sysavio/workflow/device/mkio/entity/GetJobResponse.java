/*
 * Jackson bean for a job read back from the service: its id, its name, and a properties object
 * that holds the state. Unknown JSON fields are ignored, and null fields are left out when
 * written. The four predicates each compare properties.state, ignoring case, with fixed state
 * names.
 */
package com.sysavio.workflow.device.mkio.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A job as read back from the service; its state decides whether it still runs
 * (Queued, Scheduled, Processing, Canceling), finished, failed (Error) or was canceled.
 */
@JsonInclude( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties( ignoreUnknown = true )
public class GetJobResponse
{
	private String id;
	private String name;
	private GetJobResponseProperties properties;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public GetJobResponseProperties getProperties() {
		return properties;
	}

	public void setProperties(GetJobResponseProperties properties) {
		this.properties = properties;
	}

	@JsonIgnore
	public boolean isRunning() {
		// A job that is still being canceled counts as running.
		return hasState("Queued") || hasState("Scheduled") || hasState("Processing") || hasState("Canceling");
	}

	@JsonIgnore
	public boolean isSuccess() {
		return hasState("Finished");
	}

	@JsonIgnore
	public boolean isCanceled() {
		return hasState("Canceled");
	}

	@JsonIgnore
	public boolean isBadState() {
		return hasState("Error");
	}

	private boolean hasState(String state) {
		// A null properties object or a null state makes every predicate false, so such a job is
		// neither running, finished, canceled nor in error. Because equalsIgnoreCase is used,
		// "processing" matches as well.
		return properties != null && state.equalsIgnoreCase(properties.getState());
	}
}
