/*
 * Converts WorkflowProcess objects to and from byte arrays with FST, both static methods sharing
 * one default configuration, so decode reads bytes that encode produced.
 */
package com.sysavio.workflow.driver.process;

import com.sysavio.workflow.core.WorkflowProcess;

import org.apache.log4j.Logger;
import org.nustaq.serialization.FSTConfiguration;

public class ProcessSerializer {
    private static final Logger LOGGER = Logger.getLogger(ProcessSerializer.class);
    private static FSTConfiguration fstConf = FSTConfiguration.createDefaultConfiguration();

    public static byte[] encode(WorkflowProcess process) {
        byte[] data = fstConf.asByteArray(process);
        return data;
    }

    public static WorkflowProcess decode(byte[] data) {
        // The cast fails with ClassCastException if the bytes hold some other type.
        final WorkflowProcess process = (WorkflowProcess)fstConf.asObject(data);
        return process;
    }

}
