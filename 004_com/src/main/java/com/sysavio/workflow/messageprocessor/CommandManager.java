/*
 * Maps a message's command name to an ICommand class through a resource bundle, creates a new
 * instance on each call and runs it.
 */
package com.sysavio.workflow.messageprocessor;

import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class CommandManager {
	
    private static Logger logger = Logger.getLogger(CommandManager.class);
    
	private static final String BUNDLE_NAME = CommandManager.class.getPackage().getName() + ".command";

	public static WorkflowMessage createAndExecute(WorkflowMessage message) {
		WorkflowMessage response = null;
		
		// A message with no command is routed as the NULL command, so the bundle lookup still gets
		// a key.
		WPCLCommand command = WPCLCommand.NULL;
		if(message.getCommand()!=null)
			command = message.getCommand();
		
		String key = command.getName();
		try {
		    ResourceBundle rb = ResourceBundle.getBundle(BUNDLE_NAME);
		    String s = rb.getString(key.toLowerCase());
		    logger.debug("Executing command : " + s);
		    Class cl = Class.forName(s);
		    ICommand c = (ICommand)cl.newInstance();
		    response = c.execute(message);
		} catch(Exception ex) {
			// Any failure is rethrown unchecked as CommandException, including a missing bundle
			// key, an unknown class, a failed cast or an exception from the command itself.
			throw new CommandException("Error executing command " + command + " for message " + message.getMessageUID(), ex);
		}
		return response;
	}
}
