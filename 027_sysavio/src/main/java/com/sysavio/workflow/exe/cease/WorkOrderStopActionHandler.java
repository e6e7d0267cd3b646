package com.sysavio.workflow.exe.cease;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Runs on the transitions that leave a step of a work order. When a pause or a cancel was asked
 * for while the step ran, the work order ceases here: the token rests at the next node without
 * entering it, and the waiting pause or cancel completes. A resume takes the transition again.
 */
public class WorkOrderStopActionHandler implements ActionHandler {

    private static final long serialVersionUID = -4377309640236155472L;

    private static final Logger LOGGER = Logger.getLogger(WorkOrderStopActionHandler.class);

    @Override
    public void execute(ExecutionContext context) throws Exception {
        CustomToken token = (CustomToken) context.getToken();
        ProcessStatus requested = token.getRequestedStatus();
        if (requested == ProcessStatus.PAUSED || requested == ProcessStatus.CANCELLED) {
            LOGGER.info(token + ", " + requested + " requested, stopping before " + token.getNode().getName());
            // The transition enters its destination only while the token is RUNNING.
            token.setStatus(ProcessStatus.PAUSED);
        }
    }
}
