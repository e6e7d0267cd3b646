package com.sysavio.workflow.message.util;

import org.apache.axis.Message;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Various utility methods for manipulating a Workflow Command.
 * 
 */
public class MessageCommandUtils {
	private MessageCommandUtils() {
	}

	/**
	 * Add the 'CreateID' <CommandParameter> Node into the <Command> element if
	 * a <CommandParameter Name="CreateID"/> node doesn't exist. This only gets
	 * applied if the <Command Name="create"> node exists in the Message.
	 */
	public static void addCreateId(final Node command, final String createId) {
		if (command == null) {
			return;
		}

		Node commandName = command.getAttributes().getNamedItem("Name");
		boolean isCreateCommand = commandName != null && StringUtils.equals(commandName.getNodeValue(), "create");

		if (!isCreateCommand) {
			return;
		}

		// An existing CreateID parameter is left untouched, so repeated calls add at most one.
		Node createIdNode = findCreateIdElement(command);
		if (createIdNode == null) {
			Element param = command.getOwnerDocument().createElementNS("", "CommandParameter");
			param.setAttribute("Name", "CreateID");
			param.setAttribute("Value", createId);
			command.appendChild(param);
		}
	}

	/**
	 * Returns the first direct child whose Name attribute equals CreateID, or null; deeper
	 * descendants are not searched.
	 */
	public static Node findCreateIdElement(final Node command) {
		Node createIdNode = null;

		NodeList children = command.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Text and comment children carry no attributes, so only elements are examined.
			if (node.getAttributes() == null) {
				continue;
			}
			if (node.getAttributes().getNamedItem("Name") == null) {
				continue;
			}
			String key = node.getAttributes().getNamedItem("Name").getNodeValue();
			if (WFSMessageConstants.CREATE_ID.equals(key)) {
				createIdNode = node;
				break;
			}
		}
		return createIdNode;
	}

	/**
	 * Returns the <Command> element of the WPCL message carried as the first
	 * element of the SOAP body, or null when the message has no body element or
	 * no command. The node belongs to the message, so changes to it are sent on.
	 */
	public static Node getCmdNode(final Message msg) {
		Element body = getFirstBodyElement(msg);
		if (body == null) {
			return null;
		}
		NodeList commands = body.getElementsByTagName(WFSMessageConstants.COMMAND);
		return commands.getLength() > 0 ? commands.item(0) : null;
	}

	/**
	 * Describes the WPCL message carried in the SOAP body by the UID, type and
	 * request key of its root element, e.g. "UID=010150,Type=control,RequestKey=42".
	 */
	public static String getMessageHeader(final Message msg) {
		Element body = getFirstBodyElement(msg);
		if (body == null) {
			return "no message body";
		}
		return WFSMessageConstants.UID + "=" + body.getAttribute(WFSMessageConstants.UID) + ","
				+ WFSMessageConstants.TYPE + "=" + body.getAttribute(WFSMessageConstants.TYPE) + ","
				+ WFSMessageConstants.REQUEST_KEY + "=" + body.getAttribute(WFSMessageConstants.REQUEST_KEY);
	}

	/**
	 * Returns the name of the command, such as "create".
	 */
	public static String getCommandType(final Node command) {
		Node name = command.getAttributes().getNamedItem(WFSMessageConstants.PARAMETER_NAME);
		return name == null ? null : name.getNodeValue();
	}

	/**
	 * Returns the value of the CreateID parameter of the command, or null.
	 */
	public static String getCreatedId(final Node command) {
		return getParameterValue(command, WFSMessageConstants.CREATE_ID);
	}

	/**
	 * Returns the value of the template name parameter of the command, or null.
	 */
	public static String getTemplateName(final Node command) {
		return getParameterValue(command, WFSMessageConstants.TEMPLATE);
	}

	/**
	 * Returns the Value attribute of the first direct child whose Name
	 * attribute is the given name, or null.
	 */
	private static String getParameterValue(final Node command, final String name) {
		NodeList children = command.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getAttributes() == null || node.getAttributes().getNamedItem("Name") == null) {
				continue;
			}
			if (name.equals(node.getAttributes().getNamedItem("Name").getNodeValue())) {
				Node value = node.getAttributes().getNamedItem("Value");
				return value == null ? null : value.getNodeValue();
			}
		}
		return null;
	}

	private static Element getFirstBodyElement(final Message msg) {
		try {
			return msg.getSOAPEnvelope().getFirstBody();
		} catch (Exception e) {
			return null;
		}
	}

}
