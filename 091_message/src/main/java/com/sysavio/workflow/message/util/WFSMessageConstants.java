/*
 * Holds the element names, attribute names and XPath strings for WFS message XML.
 * MessageCommandUtils reads UID, TYPE, REQUEST_KEY, COMMAND, PARAMETER_NAME, CREATE_ID and
 * TEMPLATE from here, so changing one of these values changes which nodes those lookups match.
 */
package com.sysavio.workflow.message.util;

/**
 * A collection of element and attribute name constants used for working with
 * standard WFS messages and converting between WFS Message XML and Java objects.
 * 
 */
public class WFSMessageConstants {
	public static final String ROOT = "WFSMessage";

	/**
	 * getMessageHeader reads this, TYPE and REQUEST_KEY as attributes of the first SOAP body
	 * element, and also uses each constant as its own label in the header string.
	 */
	public static final String UID = "UID";

	public static final String TYPE = "Type";

	public static final String REQUEST_KEY = "RequestKey";

	public static final String ORIGIN = "MessageOrigin";

	public static final String BODY = "MessageBody";

	public static final String SOURCE = "Source";

	public static final String SOURCE_NAME = "Name";

	public static final String SOURCE_XPATH = "//WFSMessage/Source";

	public static final String DESTINATION = "Destination";

	public static final String URL = "URL";

	public static final String URL_VALUE = "Value";

	public static final String HOST = "Host";

	public static final String HOST_IP = "IP";

	public static final String HOST_PORT = "Port";

	public static final String RESPONSE_DESTINATION = "ResponseDestination";

	public static final String RESPONSE_DESTINATION_XPATH = "//WFSMessage/ResponseDestination";

	public static final String PARAMETERS = "ParameterList";

	public static final String PARAMETER = "Parameter";

	/**
	 * getCommandType reads the command's own name with this, so a command whose Name is "create"
	 * yields "create".
	 */
	public static final String PARAMETER_NAME = "Name";

	public static final String PARAMETER_DATA_TYPE = "DataType";

	public static final String PARAMETER_VALUE = "Value";

	public static final String PARAMETERS_XPATH = "//MessageBody/ParameterList";

	public static final String LIST = "List";

	@Deprecated
	public static final String LIST_NAME = "Name";

	@Deprecated
	public static final String LIST_ITEM = "ListItem";

	@Deprecated
	public static final String LIST_ITEM_NAME = "Name";

	/**
	 * getCmdNode matches this tag at any depth below the body element and keeps only the first
	 * match.
	 */
	public static final String COMMAND = "Command";

	public static final String COMMAND_PARAMETER = "CommandParameter";

	public static final String COMMAND_XPATH = "//Command";

	public static final String PARAM_TEMPLATE_SELECTOR_CLASS = "selector";

	public static final String PARAM_PRIORITY = "priority";

	public static final String PARAM_PRIORITY_SELECTOR_CLASS = "prioritySelector";

	public static final String PERCENT = "percent";

	public static final String TASK_ASSIGNER = "_task_assigner";

	public static final String ACTION_EXCEPTION_MESSAGE = "message";

	public static final String ERROR_CODE = "error-code";

	public static final String ERROR_MESSAGE = "error-message";

	public static final String ERROR_HINT = "error-hint";

	/**
	 * getTemplateName finds the first direct child of the command whose Name attribute equals this
	 * and returns that child's Value attribute.
	 */
	public static final String TEMPLATE = "_template";

	/**
	 * findCreateIdElement matches this exactly, case included, against child Name attributes.
	 * addCreateId appends a parameter only when no match exists, so a second call adds no
	 * duplicate.
	 */
	public static final String CREATE_ID = "CreateID";

	public static final String BYPASS_RATELIMITER = "byPassRateLimiter";

	public static final String SOURCE_COMPONENT = "sourceComponent";

}
