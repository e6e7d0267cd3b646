/*
 * Writes the process monitor's counts as one flat JSON object keyed by lower-cased status names,
 * each count written as a string rather than a number. The detail argument is not read, so every
 * level gives the same object.
 */
package com.sysavio.workflow.rest.util;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.JsonGenerator;

public class StatisticsSerializer extends AbstractSerializer {

	private IProcessMonitor stats;

	public StatisticsSerializer(IProcessMonitor stats, JsonGenerator generator, UriInfo uri) {
		super(generator, uri);
		this.stats = stats;
	}

	@Override
	public void serialize(RepresentationDetail detail) throws IOException {
		generator.writeStartObject();
		
		generator.writeStringField(stringify(ProcessStatus.CREATED), String.valueOf(stats.getCreated()));
		
		// The busy key carries the monitor's running count.
		generator.writeStringField(stringify(ProcessStatus.BUSY), String.valueOf(stats.getRunning()));
		
		// always reported as zero
		generator.writeStringField(stringify(ProcessStatus.RUNNING), "0");
		
		generator.writeStringField(stringify(ProcessStatus.QUEUED), String.valueOf(stats.getQueued()));
		
		generator.writeStringField(stringify(ProcessStatus.BRANCHED), String.valueOf(stats.getBranched()));
		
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
	 * Uses the constant name, not toString, so ProcessStatus.CANCELLED becomes "cancelled".
	 */
	private String stringify(ProcessStatus status){
		return status.name().toLowerCase();
	}

}
