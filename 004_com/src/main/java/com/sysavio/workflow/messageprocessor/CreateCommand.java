/*
 * Starts new process instances from a message. A template selector, named by the message's
 * selector parameter, picks template selections. Each selection is resolved to a process
 * definition, given a priority, created with its variables and started. Selections are handled
 * independently, so one failure does not stop the rest, but any failure turns the whole reply into
 * a negative acknowledgement that lists each failed key with its error. On full success the
 * acknowledgement echoes the request payload.
 */
package com.sysavio.workflow.messageprocessor;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.log.events.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.messageprocessor.templateselector.IPrioritySelector;
import com.sysavio.workflow.messageprocessor.templateselector.ITemplateSelector;
import com.sysavio.workflow.messageprocessor.templateselector.SelectorOutput;
import com.sysavio.workflow.messageprocessor.templateselector.TemplateSelectionException;
import com.sysavio.workflow.messageprocessor.templateselector.TemplateSelectorFactory;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.ClientExtensionClassLoader;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ProcessDefinition;

public class CreateCommand extends AbstractCommand {

	private static final Logger logger = Logger.getLogger(CreateCommand.class);
	private static final String NEW_LINE = System.getProperty("line.separator");

	public WorkflowMessage execute(WorkflowMessage message) {
		Collection<SelectorOutput> selections = null;
		TemplateSelectorFactory factory = TemplateSelectorFactory.createInstance();
		String className = message.getCommand().getParameterValue("selector");
		
		try {
			ITemplateSelector selector = factory.getTemplateSelector(className);
			logger.debug("Template selector class name: " + selector.getClass().getName());
			selections = selector.selectTemplates(message);
			// A null collection counts as a selection failure. An empty one falls through the loop
			// and yields a success reply with no work order created.
			if(selections==null) {
				throw new TemplateSelectionException("No templates were selected");
			}
		} catch(TemplateSelectionException e) {
			logger.error("Failed to instantiate Work Order for message [" + message.getMessageUID() + "]", e);
			return createErrorResponse("Failed to create work order(s): " + e.getMessage(), message);
		}
		
		// Example: if keys A and B fail, the text is this header followed by "A - <error>" and "B
		// - <error>", each ending with the platform line separator.
		String errors = "Failed to create work order for key(s):" + NEW_LINE;
		boolean failed = false;
		for(SelectorOutput selection : selections) {
			try {
				create(selection, message);
			} catch(Exception t) {
				failed = true;
				errors += selection.getSelectionKey() + " - " + t.getMessage() + NEW_LINE;
				logger.error("Failed to instantiate Work Order for message [" + message.getMessageUID() + "]", t);
			}
		}
		if(failed) {
			return createErrorResponse(errors, message);
		} else {
			WorkflowMessage response = createSuccessResponse(message);
			response.setPayload(message.getPayload());
			return response;
		}
	}
		
	private void create(SelectorOutput selection, WorkflowMessage message) throws Exception {
		
		String key = selection.getSelectionKey();
		// A null key is thrown here and caught per selection in execute, so it appears as "null -
		// ..." in the error list.
		if(key == null) {
			throw new TemplateSelectionException("Template selector did not specify a key");
		} else {
			logger.debug("Selection key: " + key);
		}
		
		ServiceRegistry registry = ServiceRegistry.getDefault();
		IProcessManagerService service = registry.lookup(IProcessManagerService.class);
		ITemplateLoaderService service2 = registry.lookup(ITemplateLoaderService.class);
		ProcessDefinition definition = service2.getTemplateBySelectorKey(key);
		ProcessPriority priority = getPriority(selection, message);
		Map<String, Object> variables = selection.getTemplateVariables();
		
		// The token must exist before the log event can be built, and the event is sent before
		// start is called.
		CustomToken token = service.create(definition, priority, variables);
			
		logger.info("Auto-started Work Order " + token + " for template selection key: "+key);
		DefaultMediator.getInstance().send(new WorkflowMessageLogEvent(token, definition.getStartState(), true, message));
		
		service.start(token);
	}

	/**
	 * A non-blank priority parameter takes precedence; otherwise a non-blank prioritySelector
	 * class is asked; a failure or null result falls back to NORMAL. For example, " high " is
	 * trimmed and passed to valueOf as "HIGH". A name that is not a constant only logs a warning
	 * and yields NORMAL, without consulting the selector.
	 */
	private ProcessPriority getPriority(SelectorOutput selection, WorkflowMessage message) {
		String className, priorityValue;
		ProcessPriority priority = null;

		priorityValue = message.getCommand().getParameterValue("priority");
		className = message.getCommand().getParameterValue("prioritySelector");
		logger.debug("Priority value from message: " + priorityValue);
		logger.debug("Priority selector class name: " + className);
		
		//getting the priority from the message parameters takes precedence over the prioritySelector
		if(priorityValue!=null && priorityValue.trim().equals("")==false) {
			try {
				priority = ProcessPriority.valueOf(priorityValue.trim().toUpperCase());
			} catch(IllegalArgumentException e) {
				logger.warn("Failed to get priority - " + priorityValue + " is not a valid priority");
			}
		} else if(className!=null && className.trim().equals("")==false) {
			try {
				priority = getPrioritySelector(className).getPriority(selection, message);
				logger.debug("Priority selected by " + className + ": " + priority);
			} catch(Exception e) {
				logger.warn("Failed to get priority - " + e.getMessage(), e);
			}
		}
		if(priority == null) {
			logger.debug("Defaulting to normal priority");
			priority = ProcessPriority.NORMAL;
		}
		return priority;
	}
	
	/**
	 * A new ClientExtensionClassLoader is built on each call from the clientClassesDirectory
	 * property, with this class's loader as parent. The class needs an accessible no-arg
	 * constructor, and a class that does not implement IPrioritySelector fails in asSubclass with
	 * ClassCastException.
	 */
	private IPrioritySelector getPrioritySelector(String className) throws Exception {
        String dir = ApplicationProperties.getInstance().getProperty("clientClassesDirectory");
        ClassLoader loader = new ClientExtensionClassLoader(dir, getClass().getClassLoader());
    	Class<? extends IPrioritySelector> clazz = loader.loadClass(className).asSubclass(IPrioritySelector.class);
    	return clazz.newInstance();
	}
}
