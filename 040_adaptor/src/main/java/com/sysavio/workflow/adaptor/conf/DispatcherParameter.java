package com.sysavio.workflow.adaptor.conf;

/**
 * The Enum DispatcherParameter.
 */
public enum DispatcherParameter {

    /** The class name. */
    CLASS_NAME,
    /** The soap action. */
    SOAP_ACTION,
    /** The content type. */
    CONTENT_TYPE,
    /** The stateful. */
    STATEFUL,
    /** The connection timeout. */
    CONNECTION_TIMEOUT,
    /** The destination for message delivery. */
    DESTINATION,
    /** The adaptor retry interval. */
    ADAPTOR_RETRY_INTERVAL,
    /** The adaptor retry maximum count. */
    ADAPTOR_RETRY_MAX
}
