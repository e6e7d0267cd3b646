/*
 * Dispatcher setting names; configurations look each up by its constant name.
 */
package com.sysavio.workflow.adaptor.conf;

public enum DispatcherParameter {

	CLASS_NAME, SOAP_ACTION, CONTENT_TYPE, STATEFUL, CONNECTION_TIMEOUT, DESTINATION
}
