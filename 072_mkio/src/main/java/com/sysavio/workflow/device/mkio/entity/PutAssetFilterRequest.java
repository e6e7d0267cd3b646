/*
 * Wraps asset filter properties in a single properties object for JSON. The two-string constructor
 * builds the nested properties, and through them the presentation time range, from the start and
 * end strings unchanged.
 */
package com.sysavio.workflow.device.mkio.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Null fields are left out of the JSON, so a request built with the no-argument constructor
 * serializes as an empty object; unknown fields in incoming JSON are skipped.
 */
@JsonInclude( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties( ignoreUnknown = true )
public class PutAssetFilterRequest
{
	private PutAssetFilterRequestProperties properties;

	public PutAssetFilterRequest()
	{
	}

	public PutAssetFilterRequest(String startTime, String endTime) {
		this.properties = new PutAssetFilterRequestProperties(startTime, endTime);
	}

	public PutAssetFilterRequest(PutAssetFilterRequestProperties properties) {
		this.properties = properties;
	}


	public PutAssetFilterRequestProperties getProperties() {
		return properties;
	}

	public void setProperties(PutAssetFilterRequestProperties properties) {
		this.properties = properties;
	}
}
