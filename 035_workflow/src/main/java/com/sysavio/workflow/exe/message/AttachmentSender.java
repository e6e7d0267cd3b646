/*
 * Extends the emitter's request with one file attachment. The path and content type come from task
 * variables. The first variable flagged as an attachment holds the path, and the first whose
 * access includes content-type holds the type, which defaults to text/xml when null or empty.
 */
package com.sysavio.workflow.exe.message;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.HTTPAttachment;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.util.FileUtility;

import java.util.Collection;

import org.jbpm.graph.exe.ExecutionContext;

/**
 * Sends a message with attachment
 * 
 *
 */
public class AttachmentSender extends AbstractMessageEmitter {
    private static final long serialVersionUID = 614697021863337951L;
    private static final String CONTENT_TYPE_TEXT_XML = "text/xml";

    /*
     * (non-Javadoc)
     * @see com.sysavio.workflow.exe.message.AbstractMessageEmitter#createRequest(org.jbpm.graph.exe.ExecutionContext)
     */
    protected WorkflowMessage createRequest(ExecutionContext context) {
        WorkflowMessage message = super.createRequest(context);
        String path = getAttachmentPath(context);
        // A missing attachment variable, or one holding null, stops the action before any file is
        // read.
        if (path == null) {
            throw new ActionException("No attachment defined for " + context.getNode().getName());
        }
        String contentType = getContentType(context);
        if(contentType == null || contentType.length() == 0) {
        	contentType = CONTENT_TYPE_TEXT_XML;
        }
        byte[] content = null;
        try {
            // The whole file is read into memory, and any read failure is wrapped with the path in
            // its message.
            content = FileUtility.readByteContents(path);
        } catch (Exception e) {
            throw new ActionException("Cannot load attachment: " + path, e);
        }

        message.addAttachment(new HTTPAttachment(content, contentType));
        return message;
    }

    private String getAttachmentPath(ExecutionContext context) {
        Collection<TaskVariable> variables = getVariables(context);
        for (TaskVariable variable : variables) {
            if (variable.isAttachment()) {
                return (String)context.getVariable(variable.getVariableName());
            }
        }
        return null;
    }

    /**
     * Returns the first matching variable's value in the collection's order, and a match holding
     * null gives null, which triggers the default.
     */
    private String getContentType(ExecutionContext context) {
        Collection<TaskVariable> variables = getVariables(context);
        for (TaskVariable variable : variables) {
            if (variable.getAccess().hasAccess("content-type")) {
                return (String)context.getVariable(variable.getVariableName());
            }
        }
        return null;
    }
}
