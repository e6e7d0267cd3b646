/*
 * Jackson bean for a job's properties: the state string that GetJobResponse compares, and the list
 * of outputs. Unknown fields are ignored and nulls are left out when written.
 */
package com.sysavio.workflow.device.mkio.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

@JsonInclude( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties( ignoreUnknown = true )
public class GetJobResponseProperties
{
	private String state;
	/**
	 * Null when the JSON carries no outputs.
	 */
	private ArrayList<GetJobResponsePropertiesOutput> outputs;

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public ArrayList<GetJobResponsePropertiesOutput> getOutputs() {
		return outputs;
	}

	public void setOutputs(ArrayList<GetJobResponsePropertiesOutput> outputs) {
		this.outputs = outputs;
	}
}
