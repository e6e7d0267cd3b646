package com.sysavio.workflow.adaptor.handler;

import com.sysavio.workflow.adaptor.conf.HandlerParameter;
import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Inserts a SubmitCommand into the SetVariables IMessage. The inserted 
 * command is of the form:
 *
 * <Command Name="command-text">
 *	<CommandParameter Name="selector" Value="selector-text"/>
 * </Command> 
 */
public class CommandInserter extends AbstractHandler {
	// Public API
	public CommandInserter() {
		super();
	}
	
	public CommandInserter(
			IHandlerConfiguration conf) {
		super(conf);
	}
	
	/**
	 * This is a place holder.
	 */
	@Override
	public IMessage postProcess(IMessage msg) 
			throws HandlerException {
		// Responses pass through unchanged; the command is only added on the way out.
		return msg;
	}
		
	/**
	 * This method implements the {@code IHandler} interface. It inserts a
	 * SubmitCommand into a SetVariables message. The SetVariables message
	 * has the following form:
	 * <ParameterList>
	 *	<Parameter Name="var1" Value="value1">
	 *		<Value>value1</Value> 
	 * </ParameterList>
	 *	
	 * The result of the SubmitCommand insertion is of the form: 
	 * <ParameterList>
	 *	<Parameter Name="var1" Value="value1">
	 *		<Value>value1</Value>
	 *	</Parameter>
	 *	<Command Name="command-text">
	 *		<CommandParameter Name="selector" Value="selector-text"/>
	 *	</Command>
	 * </ParameterList>
	 * The DOM manipulation gets tricky here. The submit command consists of 
	 * a Command element and a CommandParameter element. The CommandParameter
	 * element must be appended as a child of the Command element. The Command 
	 * element then gets appended as a child of the top level element, 
	 * ie ParameterList.
	 */
	@Override
	public IMessage process(IMessage msg)
			throws HandlerException {
		IMessage result = null;
		try {
			// Create the SetVariables message document
			Document document = XMLDocumentUtility.loadXml(msg.getPayload().getContent());
			// The Command element is created in the loaded document so it can be appended there.
			// It ends up as the last child of the root, after any existing Parameter elements.
			Element e = document.createElement("Command");
			
			// Set the command name 
			e.setAttribute("Name", getConfiguration().getParameterValue(
					HandlerParameter.COMMAND));
			
			// Add command selector parameter if something was injected
			String selector = getConfiguration().getParameterValue(
					HandlerParameter.SELECTOR);
			
			// With no selector configured, the Command is inserted without a CommandParameter
			// child.
			if (selector != null) {
				Element parameter = document.createElement("CommandParameter");
				// Set selector info
				parameter.setAttribute("Name", "selector");
				parameter.setAttribute("Value", selector);
				// Add the parameter to the command element
				e.appendChild(parameter);				
			}
			
			// Now you can append the command element to the top 
			// of the document 
			document.getDocumentElement().appendChild(e);
			
			// Construct the resulting message
			String content = XMLDocumentUtility.convertToString(document);
			// The attachment of the incoming message is carried over unchanged; only the payload
			// is rebuilt.
			result = new MessageImpl(new StringPayload(content), msg.getAttachment()); 
		} catch (Exception e) {
			// Any failure, including a payload that does not parse as XML, is reported as a
			// HandlerException with the original cause.
			throw new HandlerException("Failed to insert the command", e);
		}
		
		return result;
	}	
}
