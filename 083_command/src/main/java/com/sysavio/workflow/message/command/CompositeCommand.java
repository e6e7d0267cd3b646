package com.sysavio.workflow.message.command;

import com.sysavio.workflow.message.WorkflowMessage;

/**
 * Decorator of a command: it handles the message of the wrapped command and, unless a subclass
 * decides otherwise, runs the wrapped command.
 */
public abstract class CompositeCommand extends AbstractCommand {

	/** The decorated command. */
	protected ICommand command;

	protected CompositeCommand(ICommand command) {
		super(command.getMessage());
		this.command = command;
	}

	/**
	 * Runs the decorated command and returns its response.
	 */
	@Override
	public WorkflowMessage execute() {
		return command.execute();
	}
}
