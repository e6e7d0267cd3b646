/*
 * Reports the total space of the partition that holds a local directory. Path is required, and
 * java.io.File checks that it exists and is a directory. The byte count from getTotalSpace goes
 * into the response payload under Size as a decimal string, and a rounded-down gigabyte figure is
 * logged.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;

import java.io.File;

import org.apache.log4j.Logger;

public class PartitionSize extends FileManagementMessageHandler {
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(PartitionSize.class));
    
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        WorkflowPayload payload = message.getPayload();
        Util.validateRequired(message, new String[]{MessageParameters.PATH});
        
        String drive = payload.getValue(MessageParameters.PATH);
        long size = getSize(drive);

        WorkflowPayload outPayload = response.getPayload();
        
        outPayload.putValue(MessageParameters.CAPACITY, Long.toString(size));
        logger.info("Size of " + drive + " is " + getSizeInGB(size) + " GB");
    }
    
    /**
     * Divides by 2^30 with integer division, so the result is whole gibibytes rounded down:
     * 5368709120 gives 5, while 1610612736 gives 1.
     */
    protected long getSizeInGB(long size) {
        return (size/(long)Math.pow(2, 30));
    }
    
    private long getSize(String drive) throws FileManagementException {
        File file = new File(drive); 
        if (!file.exists()) {
            throw new FileManagementException("Path " + drive + " does not exist"); 
        } else if (!file.isDirectory()) {
            throw new FileManagementException("Path " + drive + " must point to a directory"); 
        }
        // getTotalSpace reports the size in bytes of the whole partition, not of the directory's
        // contents, and returns 0 if the path does not name a partition.
        return file.getTotalSpace();
    }
    
}
