/*
 * Extends the emitter's request with one file attachment. The first task variable flagged as an
 * attachment holds the file path, and the first whose access includes "content-type" holds the
 * MIME type, which defaults to text/xml when it is absent or empty. The whole file is read as
 * text. A missing path or an unreadable file ends the action with ActionException.
 */
package com.sysavio.workflow.exe.message;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.HTTPAttachment;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.util.FileUtility;

import java.io.IOException;
import java.util.Collection;

import org.jbpm.graph.exe.ExecutionContext;

/**
 * Sending a workflow message with an attachment to a device. The path to the
 * attachment is read from a task variable marked as attachment.
 * 
 */
public class AttachmentSender extends AbstractMessageEmitter {
  private static final String CONTENT_TYPE_TEXT_XML = "text/xml";
  private static final long serialVersionUID = 614697021863337951L;

  @Override
  protected WorkflowMessage createRequest(ExecutionContext context) {
    WorkflowMessage message = super.createRequest(context);
    String path = getAttachmentPath(context);
    if (path == null) {
      throw new ActionException("No attachment defined for " + context.getNode().getName());
    }
    String contentType = getContentType(context);
    if (contentType == null || contentType.length() == 0) {
      contentType = CONTENT_TYPE_TEXT_XML;
    }
    String content = null;
    try {
      content = FileUtility.readFileContents(path);
    } catch (IOException e) {
      // The read failure is wrapped together with the path, so the exception shows which file
      // could not be loaded.
      throw new ActionException("Cannot load attachment: " + path, e);
    }
    message.addAttachment(new HTTPAttachment(content, contentType));
    return message;
  }

  private String getAttachmentPath(ExecutionContext context) {
    Collection<TaskVariable> variables = getVariables(context);
    for (TaskVariable v : variables) {
      if (v.isAttachment()) {
        // This returns on the first match, so any later attachment variables are ignored. A
        // variable that is declared but unset returns null, which triggers the missing-attachment
        // error.
        return (String) context.getVariable(v.getVariableName());
      }
    }
    return null;
  }

  private String getContentType(ExecutionContext context) {
    Collection<TaskVariable> variables = getVariables(context);
    for (TaskVariable v : variables) {
      if (v.getAccess().hasAccess("content-type")) {
        return (String) context.getVariable(v.getVariableName());
      }
    }
    return null;
  }
}
