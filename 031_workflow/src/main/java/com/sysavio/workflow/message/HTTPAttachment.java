/*
 * Holds one attachment as a plain bean with ordered MIME headers.
 */
package com.sysavio.workflow.message;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An attachment sent with an HTTP (SOAP) message: its content, its content
 * type and its MIME headers.
 * 
 */
public class HTTPAttachment implements IMessageAttachment, Serializable {

	private static final long serialVersionUID = -6314229813508765064L;

	private Object content;

	private String contentType;

	/**
	 * Headers keep their insertion order, and adding a name again replaces its value; the map
	 * starts empty.
	 */
	private Map<String, String> mimeHeaders = new LinkedHashMap<String, String>();

	/**
	 * Headers are not set here; they are added one by one afterwards.
	 */
	public HTTPAttachment(Object content, String contentType) {
		this.content = content;
		this.contentType = contentType;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object attachmentContent) {
		this.content = attachmentContent;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String type) {
		this.contentType = type;
	}

	public void addMimeHeader(String headerName, String headerValue) {
		mimeHeaders.put(headerName, headerValue);
	}

	/**
	 * Returns the live map, so changes through it change the attachment.
	 */
	public Map<String, String> getMimeHeaders() {
		return mimeHeaders;
	}

	/**
	 * Only the content type is shown, never the content.
	 */
	public String toString() {
		return "HTTPAttachment [" + contentType + "]";
	}
}
