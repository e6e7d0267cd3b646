package com.sysavio.workflow.driver.command.buffer;

import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.message.command.ICommand;

/**
 * {@link IDelayedCommandService} is used for delayed command execution. Commands are kept in memory until they
 * are executed.
 *
 */
public interface IDelayedCommandService extends Service, IColleague {

    /**
     * Stores command in the delay buffer
     * 
     * @param command {@link ICommand} instance
     */
    void addCommand(ICommand command);
}
