package com.sysavio.workflow.message.util;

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
		boolean isCreateCommand = StringUtils.equals(commandName.getNodeValue(), "create");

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

}
