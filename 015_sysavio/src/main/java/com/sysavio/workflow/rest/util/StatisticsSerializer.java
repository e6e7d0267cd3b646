/*
 * Writes a single JSON object of process counts taken from an IProcessMonitor, with one field per
 * status keyed by the lower-case status name and each count written as a JSON string.
 */
package com.sysavio.workflow.rest.util;

import static com.sysavio.workflow.core.ProcessStatus.ARCHIVED;
import static com.sysavio.workflow.core.ProcessStatus.BRANCHED;
import static com.sysavio.workflow.core.ProcessStatus.BUSY;
import static com.sysavio.workflow.core.ProcessStatus.CANCELLED;
import static com.sysavio.workflow.core.ProcessStatus.COMPLETED;
import static com.sysavio.workflow.core.ProcessStatus.CREATED;
import static com.sysavio.workflow.core.ProcessStatus.ERROR;
import static com.sysavio.workflow.core.ProcessStatus.PAUSED;
import static com.sysavio.workflow.core.ProcessStatus.QUEUED;
import static com.sysavio.workflow.core.ProcessStatus.RUNNING;

import com.fasterxml.jackson.core.JsonGenerator;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

public class StatisticsSerializer extends AbstractSerializer {
    /**
     * Source of the counts; it is read afresh on each serialize call, so the output reflects the
     * monitor at that moment.
     */
    private IProcessMonitor stats;
    
    public StatisticsSerializer(IProcessMonitor stats, JsonGenerator generator, UriInfo uri) {
        super(generator, uri);
        this.stats = stats;
    }

    /**
     * Fields are written in a fixed order between writeStartObject and writeEndObject, which must
     * stay paired. Counts go through String.valueOf, so a count of 5 appears as "5", not 5. The
     * busy field carries getRunning() and the error field carries getFailed().
     */
    @Override
    public void serialize(RepresentationDetail detail) throws IOException {
        generator.writeStartObject();
        generator.writeStringField(stringify(CREATED), String.valueOf(stats.getCreated()));
        generator.writeStringField(stringify(BUSY), String.valueOf(stats.getRunning()));
        generator.writeStringField(stringify(RUNNING), String.valueOf(0));// running processes are reported as busy
        generator.writeStringField(stringify(QUEUED), String.valueOf(stats.getQueued()));
        generator.writeStringField(stringify(BRANCHED), String.valueOf(stats.getBranched()));
        generator.writeStringField(stringify(PAUSED), String.valueOf(stats.getPaused()));
        generator.writeStringField(stringify(COMPLETED), String.valueOf(stats.getCompleted()));
        generator.writeStringField(stringify(ERROR), String.valueOf(stats.getFailed()));
        generator.writeStringField(stringify(CANCELLED), String.valueOf(stats.getCancelled()));
        generator.writeStringField(stringify(ARCHIVED), String.valueOf(stats.getArchived()));
        generator.writeEndObject();
    }

    @Override
    protected String relativePath() {
        return "statistics";
    }

    /**
     * Example: CANCELLED becomes "cancelled"; toLowerCase without arguments uses the default
     * locale.
     */
    private String stringify(ProcessStatus status) {
        return status.name().toLowerCase();
    }
}
