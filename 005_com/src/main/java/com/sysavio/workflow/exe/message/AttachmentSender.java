/*
 * Request-sending action that adds a file attachment to the message built by
 * AbstractMessageEmitter. The file path is read from the first task variable flagged as an
 * attachment. The content type comes from the first variable whose access includes content-type,
 * and defaults to text/xml.
 */
package com.sysavio.workflow.exe.message;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.HTTPAttachment;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.util.FileUtility;

import java.util.Collection;

import org.jbpm.graph.exe.ExecutionContext;

public class AttachmentSender extends AbstractMessageEmitter {

	private static final String CONTENT_TYPE_TEXT_XML = "text/xml";

	private static final long serialVersionUID = 614697021863337951L;

	@Override
	protected WorkflowMessage createRequest(ExecutionContext context) {
		WorkflowMessage message = super.createRequest(context);
		String path = getAttachmentPath(context);
		// A node without an attachment variable, or whose attachment variable holds null, fails
		// before any file is read.
		if (path == null)
			throw new ActionException(new StringBuilder("No attachment defined for ")
					.append(context.getNode().getName()).toString());

		String contentType = getContentType(context);
		if (contentType == null || contentType.length() == 0)
			contentType = CONTENT_TYPE_TEXT_XML;

		byte[] content = ((byte[]) null);
		try {
			// The whole file is loaded into memory; any read error becomes ActionException naming
			// the path.
			content = FileUtility.readByteContents(path);
		} catch (Exception e) {
			throw new ActionException(new StringBuilder("Cannot load attachment: ").append(path).toString(), e);
		}

		message.addAttachment(new HTTPAttachment(content, contentType));

		return message;
	}

	private String getAttachmentPath(ExecutionContext context) {
		Collection<TaskVariable> variables = getVariables(context);
		for (TaskVariable variable : variables) {
			if (variable.isAttachment()) {
				return (String) context.getVariable(variable.getVariableName());
			}
		}
		return null;
	}

	private String getContentType(ExecutionContext context) {
		Collection<TaskVariable> variables = getVariables(context);
		for (TaskVariable variable : variables) {
			// What is returned is the process variable's value cast to String, not the variable's
			// name.
			if (variable.getAccess().hasAccess("content-type")) {
				return (String) context.getVariable(variable.getVariableName());
			}
		}
		return null;
	}
}
