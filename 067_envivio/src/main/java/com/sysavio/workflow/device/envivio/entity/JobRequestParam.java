package com.sysavio.workflow.device.envivio.entity;

import com.sysavio.workflow.device.envivio.client.EnvivioHttpClient;
import com.sysavio.workflow.message.WorkflowMessage;

/**
 * The values of a launch-job request, read from the message: preset, job name, input and output
 * file, provider and up to three named variables.
 */
public class JobRequestParam {

	public static final String PROVIDER = "provider";

	private final String presetId;
	private final String jobName;
	private final String inputFileName;
	private final String outputFileName;
	private final String provider;
	private final String varName1;
	private final String varValue1;
	private final String varName2;
	private final String varValue2;
	private final String varName3;
	private final String varValue3;

	public JobRequestParam(WorkflowMessage message) {
		presetId = message.getValue(EnvivioHttpClient.PRESETID);
		jobName = message.getValue(EnvivioHttpClient.JobName);
		inputFileName = message.getValue(EnvivioHttpClient.INPUTFILENAME);
		outputFileName = message.getValue(EnvivioHttpClient.OUTPUTFILENAME);
		provider = message.getValue(PROVIDER);
		varName1 = message.getValue(EnvivioHttpClient.VAR_NAME1);
		varValue1 = message.getValue(EnvivioHttpClient.VAR_VALUE1);
		varName2 = message.getValue(EnvivioHttpClient.VAR_NAME2);
		varValue2 = message.getValue(EnvivioHttpClient.VAR_VALUE2);
		varName3 = message.getValue(EnvivioHttpClient.VAR_NAME3);
		varValue3 = message.getValue(EnvivioHttpClient.VAR_VALUE3);
	}

	public String getPresetId() {
		return presetId;
	}

	public String getJobName() {
		return jobName;
	}

	public String getInputFileName() {
		return inputFileName;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	public String getProvider() {
		return provider;
	}

	public String getVarName1() {
		return varName1;
	}

	public String getVarValue1() {
		return varValue1;
	}

	public String getVarName2() {
		return varName2;
	}

	public String getVarValue2() {
		return varValue2;
	}

	public String getVarName3() {
		return varName3;
	}

	public String getVarValue3() {
		return varValue3;
	}
}
