package com.sysavio.workflow.exe;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Fails immediately execution with failure reason.
 * The failureReason field can be omitted and used by other routines
 * to mark objects that should fail with a certain reason.
 *
 */
public class Abort implements ActionHandler {

    private static final long serialVersionUID = 2691598208478936881L;

    private String failureReason;

    @Override
    public void execute(ExecutionContext context) throws Exception {
        // This always throws; when failureReason was never set, the message reads "null".
        throw new ActionException("Forcing execution to fail: " + failureReason);
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

}
