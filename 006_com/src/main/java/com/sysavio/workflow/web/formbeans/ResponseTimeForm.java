package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.metrics.ResponseStats;

import java.util.Collections;
import java.util.List;

/**
 * Holds the response times of the slowest request types to display.
 */
public class ResponseTimeForm extends BaseForm {
	private static final long serialVersionUID = 1L;
	
	private List<ResponseStats> responseStats=Collections.emptyList();
	
	public List<ResponseStats> getResponseStats() {
		return this.responseStats;
	}
	
	public void setResponseStats(List<ResponseStats> responseStats) {
		this.responseStats=responseStats;
	}
	
}
