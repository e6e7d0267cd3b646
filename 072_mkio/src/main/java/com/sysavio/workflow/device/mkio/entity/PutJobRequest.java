/*
 * Builds the JSON body that creates a job on one file of an asset. properties holds a single input
 * map with a fixed type tag, the asset name and a one-element list of files.
 */
package com.sysavio.workflow.device.mkio.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A job on one input file of an asset:
 * {"properties":{"input":{"@odata.type":"...","assetName":"...","files":["..."]}}}.
 */
@JsonInclude( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties( ignoreUnknown = true )
public class PutJobRequest
{
	private static final String INPUT_TYPE = "#Microsoft.Media.JobInputAsset";

	private Map<String, Map<String, Object>> properties;

	public PutJobRequest() {}

	public PutJobRequest(String assetName, String inputFile) {
		// A LinkedHashMap keeps insertion order, so @odata.type is written before assetName and
		// files.
		Map<String, Object> input = new LinkedHashMap<String, Object>();
		input.put("@odata.type", INPUT_TYPE);
		input.put("assetName", assetName);
		input.put("files", Collections.singletonList(inputFile));
		// The singleton map is immutable; to change it, pass a new map to setProperties.
		this.properties = Collections.singletonMap("input", input);
	}

	public Map<String, Map<String, Object>> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Map<String, Object>> properties) {
		this.properties = properties;
	}
}
