/*
 * Attachment contract: a content object, its content type, and the MIME headers added to it.
 */
package com.sysavio.workflow.message;

import java.util.Map;

public interface IMessageAttachment {
	Object getContent();
	String getContentType();
	
	void setContent(Object attachmentContent);
	void setContentType(String type);
	
	void addMimeHeader(String headerName, String headerValue);
	Map<String, String> getMimeHeaders();
}
