/*
 * Names the tags and attributes of the WFSMessage XML that Marshaller writes and Unmarshaller
 * reads. It also holds XPath strings built from those names and a set of payload parameter keys.
 */
package com.sysavio.workflow.message.util;

/**
 * Helper class with xml tags and attributes
 *
 */
public class WFSMessageConstants {
    public static final String ROOT = "WFSMessage";
    public static final String UID = "UID";
    public static final String TYPE = "Type";
    public static final String REQUEST_KEY = "RequestKey";
    public static final String ORIGIN = "MessageOrigin";
    public static final String BODY = "MessageBody";
    public static final String SOURCE = "Source";
    /**
     * "Name" is shared by SOURCE_NAME, RESPONSE_DESTINATION_NAME and PARAMETER_NAME, so Source,
     * ResponseDestination, Parameter and Command elements all use the same attribute.
     */
    public static final String SOURCE_NAME = "Name";
    /**
     * Resolves to "//WFSMessage/Source"; the XPath constants below are built the same way from the
     * tag names.
     */
    public static final String SOURCE_XPATH = "//" + ROOT + "/" + SOURCE;
    public static final String DESTINATION = "Destination";
    public static final String URL = "URL";
    public static final String URL_VALUE = "Value";
    public static final String HOST = "Host";
    public static final String HOST_IP = "IP";
    public static final String HOST_PORT = "Port";
    public static final String RESPONSE_DESTINATION = "ResponseDestination";
    public static final String RESPONSE_DESTINATION_NAME = "Name";
    public static final String RESPONSE_DESTINATION_XPATH = "//" + ROOT + "/" + RESPONSE_DESTINATION;
    public static final String PARAMETERS = "ParameterList";
    public static final String PARAMETER = "Parameter";
    public static final String PARAMETER_NAME = "Name";
    public static final String PARAMETER_DATA_TYPE = "DataType";
    /**
     * Used both as the element holding a Parameter's text and as the attribute on a
     * CommandParameter.
     */
    public static final String PARAMETER_VALUE = "Value";
    public static final String PARAMETERS_XPATH = "//" + BODY + "/" + PARAMETERS;
    /**
     * The DataType value that makes Unmarshaller read a Parameter as a list of nested Parameter
     * items.
     */
    public static final String LIST = "List";
    /**
     * Lists are now written as nested Parameter elements, so Marshaller and Unmarshaller no longer
     * read or write these ListItem names.
     */
    @Deprecated
    public static final String LIST_NAME = "Name";
    @Deprecated
    public static final String LIST_ITEM = "ListItem";
    @Deprecated
    public static final String LIST_ITEM_NAME = "Name";
    public static final String COMMAND = "Command";
    public static final String COMMAND_PARAMETER = "CommandParameter";
    public static final String COMMAND_XPATH = "//" + COMMAND;

    /**
     * The keys from here on are payload parameter names, not XML tags, and neither Marshaller nor
     * Unmarshaller refers to them.
     */
    public static final String PARAM_TEMPLATE_SELECTOR_CLASS = "selector";
    public static final String PARAM_PRIORITY = "priority";
    public static final String PARAM_RABBITMQ_BUCKET = "rabbitmq.bucket";
    public static final String PARAM_PRIORITY_SELECTOR_CLASS = "prioritySelector";
    public static final String PERCENT = "percent";
    public static final String TASK_ASSIGNER = "_task_assigner";
    public static final String ACTION_EXCEPTION_MESSAGE = "message";
    public static final String ERROR_CODE = "error-code";
    public static final String ERROR_MESSAGE = "error-message";
    public static final String ERROR_HINT = "error-hint";
    public static final String TEMPLATE = "_template";
    public static final String CREATE_ID = "CreateID";
    public static final String BYPASS_RATELIMITER = "byPassRateLimiter";
    public static final String SOURCE_COMPONENT = "sourceComponent";
}
