package com.sysavio.workflow.message.command;

/**
 * Thrown when no command is registered under a command name, or its class cannot be created.
 */
public class CommandNotFoundException extends CommandException {

	private static final long serialVersionUID = 3906518270372251045L;

	private final String commandName;

	public CommandNotFoundException(String message, String commandName) {
		super(message);
		this.commandName = commandName;
	}

	public String getCommandName() {
		return commandName;
	}
}
