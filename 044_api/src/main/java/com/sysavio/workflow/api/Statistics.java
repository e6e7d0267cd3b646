/*
 * Requests per-status process counts and gathers them into an EnumMap keyed by ProcessStatus. A
 * ProcessQueryBuilder on the base URL is exposed through query() for callers to configure, and
 * url() renders it when the request runs.
 */
package com.sysavio.workflow.api;

import com.sysavio.workflow.api.model.process.ProcessQueryBuilder;
import com.sysavio.workflow.api.model.process.ProcessStatus;
import com.sysavio.workflow.api.model.process.StatisticsResponse;

import java.io.IOException;
import java.net.URL;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public class Statistics extends AbstractClientRequest<StatisticsResponse> {

	private String baseUrl;
	private ProcessQueryBuilder query;

	//FIXME remove access
	Statistics(String baseUrl) {
		this.baseUrl = baseUrl;
		this.query = new ProcessQueryBuilder(this.baseUrl);
	}	

	public ProcessQueryBuilder query() {
		return query;
	}
	
	@Override
	public StatisticsResponse execute() throws IOException {
		Map<String, Object> response = request();

		EnumMap<ProcessStatus, Long> map = new EnumMap<ProcessStatus, Long>(ProcessStatus.class);
		for (String key : response.keySet()) {
			// Each reply key is upper-cased with Locale.ROOT, so "running" maps to RUNNING under
			// any default locale. A key that matches no constant makes valueOf throw
			// IllegalArgumentException.
			ProcessStatus k = ProcessStatus.valueOf(key.toUpperCase(Locale.ROOT));
			if (response.containsKey(key)) {
				// The value is parsed from its toString, so an Integer 5 and a string "5" both
				// become 5L.
				map.put(k, Long.valueOf(response.get(key).toString()));
			}
		}
		
		return new StatisticsResponse(map);
	}
	

	@Override
	protected URL url() throws IOException {
		return new URL(query.build());
	}
}
