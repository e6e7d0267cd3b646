/*
 * Decorates another command and sends throttled commands to the SOAP facade as a queued message,
 * answering with a success or error response. Commands not flagged for throttling run through the
 * wrapped execute unchanged. The message producer is fetched from the service registry on first
 * use unless one was set.
 */
package com.sysavio.workflow.message.command;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.IMessageProducer;

import org.apache.log4j.Logger;

/**
 * Command decorator which can be used to filter out the message.
 */
public class CommandFilter extends CompositeCommand {
	private static final long serialVersionUID = -8015858506276540258L;
	private static final Logger LOGGER = Logger.getLogger(CommandFilter.class);
    private IMessageProducer messageProducer;

	public CommandFilter(ICommand command) {
		super(command);
	}

	/**
	 * Executes the decorated command, unless it is throttled. A throttled
	 * message is published to the SOAP facade instead.
	 */
	@Override
	public WorkflowMessage execute() {
		if(!filter()) {	
			return super.execute();
		}
		WorkflowMessage response;
		String errorMessage = "";
		try {
			getMessageProducer().publish(ComponentType.WORKFLOW_SOAPFACADE, this.message);
			response = createSuccessResponse();
			// The payload goes on the success response so the caller still gets the message
			// content although the command itself never ran.
			response.setPayload(message.getPayload());
		} catch (Exception e) {
			// Any failure from the producer lookup or publish becomes an error response instead of
			// an exception, so callers learn of the lost message only from that response.
			errorMessage = "Lost message while saving [" + this.message.getMessageUID() + "]";
			response = createErrorResponse(errorMessage);
			LOGGER.error(errorMessage, e);
		}
		return response;

		
	}

	/**
	 * Returns whether the decorated command is marked for throttling.
	 */
	private boolean filter() {
	    // Only an AbstractCommand carries a throttle flag; any other command type is never
	    // filtered.
	    if (this.command instanceof AbstractCommand) {
	        return AbstractCommand.class.cast(this.command).isThrottle();
	    }
	    return false;
	}
	
	public void setCommand(ICommand command) {
		this.command = command;
	}

	public void setMessage(WorkflowMessage message) {
		this.message = message;
	}

    public IMessageProducer getMessageProducer() {
        // An injected producer takes precedence; the registry is asked only when none has been
        // set.
        if (this.messageProducer == null) {
        	this.messageProducer = ServiceRegistry.getDefault().lookup(IMessageProducer.class);
        }
        return messageProducer;
    }

    public void setMessageProducer(IMessageProducer messageProducer) {
        this.messageProducer = messageProducer;
    }

}
