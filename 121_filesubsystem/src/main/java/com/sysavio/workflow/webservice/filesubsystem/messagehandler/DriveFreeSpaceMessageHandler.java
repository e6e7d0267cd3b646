/*
 * Looks up the free space for the drive or path given as "Path". The raw figure goes back as a
 * decimal string under "FreeSpace", and a whole-gigabyte version is logged.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;

import org.apache.log4j.Logger;

public class DriveFreeSpaceMessageHandler extends FileManagementMessageHandler {
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(DriveFreeSpaceMessageHandler.class));

    @Override protected void performOperation(WorkflowMessage request, WorkflowMessage response) throws Exception {
        WorkflowPayload payload = request.getPayload();
        Util.validateRequired(request, "Path");
        String drive = payload.getValue("Path");
        long free = getService().getDriveFreeSpace(drive);
        WorkflowPayload outPayload = response.getPayload();
        outPayload.putValue("FreeSpace", Long.toString(free));
        // Long division by 2^30 (1073741824) truncates. A value of 1610612736 logs as 1, while the
        // response keeps the exact number.
        long converted = free / (long) Math.pow(2, 30);
        logger.info("Free space on " + drive + " is " + converted + " GB");
    }


}
