package com.sysavio.workflow.message.command;

/**
 * Unchecked failure to find, create or run a command.
 */
public class CommandException extends RuntimeException {

	private static final long serialVersionUID = -1794316902547745137L;

	public CommandException(String message) {
		super(message);
	}

	public CommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
