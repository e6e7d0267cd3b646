package com.sysavio.workflow.device.envivio.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An on-demand encoding job of the REST API: sent to launch a job (name, preset, input, output,
 * provider) and read back with its state, completion and message.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Job {

	@JsonProperty("name")
	private String name;
	@JsonProperty("preset_id")
	private String presetId;
	@JsonProperty("input_filename")
	private String inputFilename;
	@JsonProperty("output_filename")
	private String outputFilename;
	@JsonProperty("provider")
	private String provider;
	@JsonProperty("state")
	private String state;
	@JsonProperty("completion")
	private Integer completion;
	@JsonProperty("message")
	private String message;

	public Job() {
	}

	public Job(String name, String presetId, String inputFilename, String outputFilename, String provider) {
		this.name = name;
		this.presetId = presetId;
		this.inputFilename = inputFilename;
		this.outputFilename = outputFilename;
		this.provider = provider;
	}

	public Job(String name, String presetId, String inputFilename, String outputFilename) {
		this(name, presetId, inputFilename, outputFilename, null);
	}

	public String getName() {
		return name;
	}

	public String getPresetId() {
		return presetId;
	}

	public String getInputFilename() {
		return inputFilename;
	}

	public String getOutputFilename() {
		return outputFilename;
	}

	public String getProvider() {
		return provider;
	}

	public String getState() {
		return state;
	}

	public Integer getCompletion() {
		return completion;
	}

	public String getMessage() {
		return message;
	}
}
