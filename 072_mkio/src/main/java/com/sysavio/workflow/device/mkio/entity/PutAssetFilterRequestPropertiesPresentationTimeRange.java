/*
 * Jackson bean for an asset filter's presentation time range, with both ends held as strings.
 * Unknown fields are ignored and nulls are left out when written.
 */
package com.sysavio.workflow.device.mkio.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The time range of an asset filter, start and end as given.
 */
@JsonInclude( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties( ignoreUnknown = true )
public class PutAssetFilterRequestPropertiesPresentationTimeRange
{
	private String startTimestamp;
	private String endTimestamp;

	/**
	 * Lets Jackson create the object before it calls the setters.
	 */
	public PutAssetFilterRequestPropertiesPresentationTimeRange() {}

	/**
	 * Both timestamps are stored exactly as given, with no parsing and no check of their order; a
	 * null one is left out of the JSON.
	 */
	public PutAssetFilterRequestPropertiesPresentationTimeRange(String startTimestamp, String endTimestamp) {
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
	}

	public String getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(String startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public String getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(String endTimestamp) {
		this.endTimestamp = endTimestamp;
	}
}
