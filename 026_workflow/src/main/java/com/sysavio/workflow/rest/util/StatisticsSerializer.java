/*
 * Writes the process monitor's counters as one flat JSON object keyed by lower-cased ProcessStatus
 * names, with every count written as a string. The relative path is "statistics"; the detail
 * argument is not read.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

public class StatisticsSerializer extends AbstractSerializer {

	private IProcessMonitor stats;
	
	public StatisticsSerializer (IProcessMonitor statistics, JsonGenerator generator, UriInfo uri) {
		super(generator, uri);
		stats = statistics;
	}
	@Override
	public void serialize(RepresentationDetail detail) throws IOException {
		generator.writeStartObject();
		generator.writeStringField(stringify(ProcessStatus.CREATED), String.valueOf(stats.getCreated()));
		// The busy key carries the monitor's running count, while the running key below is written
		// as a constant "0".
		generator.writeStringField(stringify(ProcessStatus.BUSY), String.valueOf(stats.getRunning()));
		generator.writeStringField(stringify(ProcessStatus.RUNNING), "0");
		generator.writeStringField(stringify(ProcessStatus.QUEUED), String.valueOf(stats.getQueued()));
		generator.writeStringField(stringify(ProcessStatus.BRANCHED),String.valueOf( stats.getBranched()));
		generator.writeStringField(stringify(ProcessStatus.PAUSED), String.valueOf(stats.getPaused()));
		generator.writeStringField(stringify(ProcessStatus.COMPLETED), String.valueOf(stats.getCompleted()));
		// The error key carries the monitor's failed count.
		generator.writeStringField(stringify(ProcessStatus.ERROR), String.valueOf(stats.getFailed()));
		generator.writeStringField(stringify(ProcessStatus.CANCELLED), String.valueOf(stats.getCancelled()));
		generator.writeEndObject();
	}

	@Override
	protected String relativePath() {
		return "statistics";
	}
	
	/**
	 * Key derivation: ProcessStatus.QUEUED gives name "QUEUED", lowered to "queued".
	 */
	private String stringify(ProcessStatus status) {
		return status.name().toLowerCase();
	}
}
