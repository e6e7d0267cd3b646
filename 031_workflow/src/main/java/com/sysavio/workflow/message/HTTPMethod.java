package com.sysavio.workflow.message;

/**
 * The HTTP method an HTTP message is sent with. A GET sends no body.
 * 
 */
public enum HTTPMethod {
	GET, POST
}
