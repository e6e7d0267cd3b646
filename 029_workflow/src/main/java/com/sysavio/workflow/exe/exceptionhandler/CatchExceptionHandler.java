package com.sysavio.workflow.exe.exceptionhandler;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Catches generic exceptions thrown on a node and assigns
 * exception details optionally to process variables.
 */
public class CatchExceptionHandler implements ActionHandler {

	private final static Logger LOGGER = Logger.getLogger(CatchExceptionHandler.class);
	private static final long serialVersionUID = -4318000928186071464L;

	//
	// received values
	//
	private String errorCodeVariable; //the name of variable that holds error code
	private String errorMessageVariable; //the name of variable that holds error message
	private String errorHintVariable; //the name of variable that holds error hint

	/**
	 * Get the exception details from WorkflowMessage and assign the generated
	 * parameters ("error-code", "error-message" and "error-hint") to corresponding variable
	 * if it is defined. 
	 * @param workflowMessage
	 * @param context
	 */
    private void setExceptionVariables(WorkflowMessage workflowMessage, ExecutionContext context) {
    	// The names are trimmed in place, and a blank name skips that detail.
    	errorCodeVariable = errorCodeVariable == null ? "" : errorCodeVariable.trim();
    	errorMessageVariable = errorMessageVariable == null ? "" : errorMessageVariable.trim();
    	errorHintVariable = errorHintVariable == null ? "" : errorHintVariable.trim();
    	ContextInstance contextInstance = context.getContextInstance();
    	if (!errorCodeVariable.isEmpty()) {
    		// Only variables the process already has are written; unknown names are logged, not
    		// created.
    		if (contextInstance.hasVariable(errorCodeVariable)) {
                String errorCode = (String) workflowMessage.getParameterValue("error-code");
                // error-code is stored as an Integer, so a non-numeric or absent code throws
                // NumberFormatException out of execute.
                contextInstance.setVariable(errorCodeVariable, Integer.valueOf(errorCode));
    		} else {
    			LOGGER.warn("errorCode variable [" + errorCodeVariable + "] is not defined.");
    		}
    	}

    	if (!errorMessageVariable.isEmpty()) {
    		if (contextInstance.hasVariable(errorMessageVariable)) {
                String errorMessage = (String) workflowMessage.getParameterValue("error-message");
                contextInstance.setVariable(errorMessageVariable, errorMessage);
    		} else {
    			LOGGER.warn("errorMessage variable [" + errorMessageVariable + "] is not defined.");
    		}
    	}

    	if (!errorHintVariable.isEmpty()) {
    		if (contextInstance.hasVariable(errorHintVariable)) {
                String errorHint = (String) workflowMessage.getParameterValue("error-hint");
                contextInstance.setVariable(errorHintVariable, errorHint);
    		} else {
    			LOGGER.warn("errorHint variable [" + errorHintVariable + "] is not defined.");
    		}
    	}
	}

	@Override
	public void execute(ExecutionContext context) throws Exception {
		// Assumes the node failed with an ActionException; any other type throws
		// ClassCastException.
		ActionException exp = (ActionException)context.getException();
        WorkflowMessage workflowMessage = (WorkflowMessage) exp.getProperty("message");
        if (workflowMessage != null) {
        	// this is a failed BPMN task
    		setExceptionVariables(workflowMessage, context);
        } else {
        	// this is a failed node outside of a BPMN task
        	CustomToken token = (CustomToken)context.getToken();
        	String nodeName = token.getCurrentNode().getName();
            // Without a message no variables are set, and the token is failed with the NACK
            // category.
            LOGGER.error("[Process] " + token + " (" + nodeName + "), execution has failed", exp);
        	((CustomToken)context.getToken()).fail(ErrorCategory.NACK , exp);
        }
	}

}
