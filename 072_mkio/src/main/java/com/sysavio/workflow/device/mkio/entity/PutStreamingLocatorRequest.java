/*
 * Builds the JSON body that creates a streaming locator. The constructor fills one properties map
 * in a fixed key order and skips any null argument.
 */
package com.sysavio.workflow.device.mkio.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A streaming locator of an asset: {"properties":{"assetName":..., "streamingPolicyName":...,
 * "streamingLocatorId":..., "alternativeMediaId":..., "filters":[...], "defaultManifestFilename":...}};
 * null values are left out.
 */
@JsonInclude( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties( ignoreUnknown = true )
public class PutStreamingLocatorRequest
{
	private Map<String, Object> properties;

	public PutStreamingLocatorRequest() {}

	public PutStreamingLocatorRequest(String assetName, String streamingPolicyName, String streamingLocatorId,
			String contentId, ArrayList<String> filters, String defaultManifestFilename) {
		// A LinkedHashMap, so the keys are written in the order they are put below.
		properties = new LinkedHashMap<String, Object>();
		put("assetName", assetName);
		put("streamingPolicyName", streamingPolicyName);
		put("streamingLocatorId", streamingLocatorId);
		// contentId is sent under the key alternativeMediaId.
		put("alternativeMediaId", contentId);
		put("filters", filters);
		put("defaultManifestFilename", defaultManifestFilename);
	}

	private void put(String name, Object value) {
		// A null argument is left out of the map, so it is absent from the JSON instead of written
		// as null. An empty filters list is not null and is still written as [].
		if (value != null) {
			properties.put(name, value);
		}
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
}
