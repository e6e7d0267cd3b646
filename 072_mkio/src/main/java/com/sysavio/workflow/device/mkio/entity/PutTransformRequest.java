/*
 * Builds the JSON body that creates a transform with exactly one output, whose preset carries a
 * fixed type tag and the given preset name.
 */
package com.sysavio.workflow.device.mkio.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A transform with one output encoding with the named preset:
 * {"properties":{"outputs":[{"preset":{"@odata.type":"...","presetName":"..."}}]}}.
 */
@JsonInclude( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties( ignoreUnknown = true )
public class PutTransformRequest
{
	private static final String PRESET_TYPE = "#Microsoft.Media.BuiltInStandardEncoderPreset";

	private Map<String, List<Map<String, Map<String, String>>>> properties;

	public PutTransformRequest() {}

	public PutTransformRequest(String presetName) {
		Map<String, String> preset = new LinkedHashMap<String, String>();
		preset.put("@odata.type", PRESET_TYPE);
		preset.put("presetName", presetName);
		// The nesting runs properties, then outputs, then a one-element list, then preset. The
		// outer map, the list and the preset wrapper are immutable singletons, while the preset
		// map stays a LinkedHashMap with @odata.type first.
		this.properties = Collections.singletonMap("outputs",
				Collections.singletonList(Collections.singletonMap("preset", preset)));
	}

	public Map<String, List<Map<String, Map<String, String>>>> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, List<Map<String, Map<String, String>>>> properties) {
		this.properties = properties;
	}
}
