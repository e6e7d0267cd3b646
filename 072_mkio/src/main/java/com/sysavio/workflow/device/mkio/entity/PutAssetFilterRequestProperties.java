/*
 * Sits between PutAssetFilterRequest and the presentation time range type, holding only that
 * range. The two-string constructor creates the range object from the start and end strings
 * unchanged, with no parsing or order check here.
 */
package com.sysavio.workflow.device.mkio.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties( ignoreUnknown = true )
public class PutAssetFilterRequestProperties
{
	private PutAssetFilterRequestPropertiesPresentationTimeRange presentationTimeRange;

	/**
	 * Leaves the range null, which the NON_NULL rule then drops from the output; Jackson needs
	 * this no-argument constructor plus the setter to read JSON back in.
	 */
	public PutAssetFilterRequestProperties() {}
	public PutAssetFilterRequestProperties(String startTime, String endTime) {
		this.presentationTimeRange = new PutAssetFilterRequestPropertiesPresentationTimeRange(startTime, endTime);
	}

	public PutAssetFilterRequestPropertiesPresentationTimeRange getPresentationTimeRange() {
		return presentationTimeRange;
	}

	public void setPresentationTimeRange(PutAssetFilterRequestPropertiesPresentationTimeRange presentationTimeRange) {
		this.presentationTimeRange = presentationTimeRange;
	}
}
