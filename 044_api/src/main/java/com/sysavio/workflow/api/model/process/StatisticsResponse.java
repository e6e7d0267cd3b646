/*
 * Wraps the per-status counts built by Statistics. The map is stored and returned as is, so
 * changes made through getMap() affect this response.
 */
package com.sysavio.workflow.api.model.process;

import java.util.EnumMap;

public class StatisticsResponse {

	private EnumMap<ProcessStatus, Long> map;

	public StatisticsResponse(EnumMap<ProcessStatus, Long> map) {
		this.map = map;
	}

	public EnumMap<ProcessStatus, Long> getMap() {
		return map;
	}
	
	
}
