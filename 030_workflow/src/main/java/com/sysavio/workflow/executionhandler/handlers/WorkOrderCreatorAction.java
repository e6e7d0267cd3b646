package com.sysavio.workflow.executionhandler.handlers;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.exe.IExecutable;
import com.sysavio.workflow.log.events.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.messageprocessor.CommandManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

/**
 * An action capable of creating advanced create commands which contain variables and constants that can be mapped.
 * It is configured via an xml file within the classPath.  The config file can define
 * constants for specific parameter names and can retrieve values from the process instance using variable names and copy
 * them to the messagePayload using mapped parameter names.
 */
public class WorkOrderCreatorAction implements IExecutable {

	private static final long serialVersionUID = 1L;

	private static final String CONSTANT_UID = "uid";
	private static final String CONSTANT_SELECTOR = "selector";

	/**
	 * Classpath resource name handed to WorkOrderCreatorConfigReader; nothing in this class
	 * assigns it.
	 */
	private String configFile;

	@Override
	public void abort() {
	}

	@Override
	public void execute(ExecutionContext ec) throws Exception {
		WorkflowMessage requestMessage = createMessage(ec);
		// Logged before sending, so the request is recorded even if createAndExecute throws.
		storeMessage(ec.getToken(), ec.getNode(), requestMessage, false);
		WorkflowMessage responseMessage = CommandManager.createAndExecute(requestMessage);
		storeMessage(ec.getToken(), ec.getNode(), responseMessage, true);

		// Runs after the response is logged, so a nack is recorded before ActionException is
		// thrown.
		validateResponse(responseMessage);
	}

	/**
	 * Creates the message using the provided config file.
	 * @param ec The executionContext from which the variable values are to be extracted.
	 * @return Returns the resulting message that has been constructed from the values in the context. The
	 *         content will be a mix of variable values contained in the context and static values
	 *         defined in the config.
	 * @throws ActionException If there is a problem reading the config file.
	 */
	private WorkflowMessage createMessage(ExecutionContext ec) {
		Map<String, String> parameters = new HashMap<String, String>();

		Map<String, String> constants = null;
		Map<String, String> variables = null;

		// Both maps come from the reader's per-file cache, so the XML is parsed only on the first
		// call for a given configFile.
		try {
			constants = new HashMap<String, String>(WorkOrderCreatorConfigReader.getInstance().getConstants(configFile));
			variables = WorkOrderCreatorConfigReader.getInstance().getVariables(configFile);
		} catch (Exception e) {
			throw new ActionException("Exception while reading the config file for this ActionHandler.", e);
		}

		//Get the uid parameter from constants file. Remove it from the map because we don't want its value to be considered as a parameter.
		String uid = constants.remove(CONSTANT_UID);
		//Get the selector parameter from constants file. Remove it from the map because we don't want its value to be considered as a parameter.
		String selector = constants.remove(CONSTANT_SELECTOR);

		// Add the constants to the parameter list.
		parameters.putAll(constants);

		// Add the variables to the parameter list with a mapped name instead of their own Name.
		Map<String, String> variableNameValueMap = getVariableValuesFromContext(ec, variables.keySet());
		// Variables absent from the process still appear, with a null value, under their mapped
		// name.
		Map<String, String> variablesMappedNameValueMap = changeNameToMappedName(variables, variableNameValueMap);
		// Added after the constants, so a variable whose mapped name equals a constant's name
		// overrides that constant.
		parameters.putAll(variablesMappedNameValueMap);

		// Construct the parameter payload
		WorkflowMessage message = WorkflowMessageFactory.createControlMessage(uid);

		WorkflowPayload payload = new WorkflowPayload();
		message.setPayload(payload);
		// Entries come from a HashMap, so the order they reach the payload is unspecified.
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			payload.putValue(parameter.getKey(), parameter.getValue());
		}

		// Look up the priority of this work order
		String priorityOfThisWorkOrder = ((WorkflowProcess) ec.getProcessInstance()).getPriority().name();

		// Priority is the name() of the WorkflowProcess priority enum. Selector is the configured
		// "selector" constant, or null if the file has none.
		message.setCommand(createCommand(selector, priorityOfThisWorkOrder));

		return message;
	}

	/**
	 * Returns a map containing the variable names as keys and the corresponding values from the context as the value for
	 * each key.
	 *
	 * @param ec The executionContext from where the variable values are to be read.
	 * @param variableNames The names of the variables for which the values are to be obtained from the context.
	 *
	 * @return Returns the result map that contains the map between variable names and their values.
	 * If the value could not be read for a variableName, the value will be set to null.
	 */
	private Map<String, String> getVariableValuesFromContext(ExecutionContext ec, Collection<String> variableNames) {
		Map<String, String> variableNameValueMap = new HashMap<String, String>();

		for (String variableName : variableNames) {
			Object 	objValue = ec.getVariable(variableName);
			// Values go in via toString. A missing variable maps to null and is not skipped.
			String  strValue = objValue != null ? objValue.toString() : null;

			variableNameValueMap.put(variableName, strValue);
		}

		return variableNameValueMap;
	}

	/**
	 * This method replaces the variable name (with its value in variableNameValueMap) to the name specified in the variables map.
	 * Variables is a map having the variable's name as key and the value elements specifying the Output names of those variables (ie. the
	 * names to which the variableNameValueMap will be mapped). A blank mapped name keeps the variable's own name.
	 */
	private Map<String, String> changeNameToMappedName(Map<String, String> variables, Map<String, String> variableNameValueMap) {
		Map<String, String> result = new HashMap<String, String>();

		for (Map.Entry<String, String> variable : variables.entrySet()) {
			// A null or blank mapped name keeps the variable's own name, e.g. name "duration" with
			// mappedName "" stays "duration". If two variables map to the same name, only the one
			// iterated last survives.
			String resultVariableName = (variable.getValue() == null || variable.getValue().trim().length() <= 0) ? variable.getKey() : variable.getValue();

			result.put(resultVariableName, variableNameValueMap.get(variable.getKey()));
		}

		return result;
	}

	/**
	 * Create a command object represents the selector and priority
	 *
	 * @param selector name for the selector
	 * @param priority priority of the work order
	 * @return the command object
	 */
	private WPCLCommand createCommand(String selector, String priority) {
		// Always a "create" command. Selector and priority travel as command parameters, not in
		// the payload.
		WPCLCommand command = new WPCLCommand("create");
		command.addParameter("selector", selector);
		command.addParameter("priority", priority);
		return command;
	}

	/**
	 * Throws ActionException if the response is a nack. Otherwise does nothing.
	 * @param responseMessage The response received.
	 * @throws ActionException Throws this if and only if the response is a nack.
	 */
	private void validateResponse(WorkflowMessage responseMessage) {
		// Only nack fails; every other response type is accepted. The exception message is the
		// response's "error-message" value.
		if (responseMessage.getType() == WorkflowMessage.MessageType.nack) {
			// Pick out the error
			throw new ActionException(responseMessage.getValue("error-message"));
		}
	}

	/**
	 * Sends the message as a log event
	 *
	 * @param token the process token
	 * @param node the jbpm node where the message is originated
	 * @param message the message to be logged
	 * @param incoming indicates the direction of the message, true for the response message,
	 * 				   and false for the message sent out.
	 */
	private void storeMessage(Token token, Node node, WorkflowMessage message, boolean incoming) {
		WorkflowMessageLogEvent logEvent = new WorkflowMessageLogEvent(token, node, incoming, message);
		DefaultMediator.getInstance().sendAsync(logEvent);
	}

}
