package com.sysavio.workflow.driver.command.buffer;

import com.sysavio.workflow.message.command.CompositeCommand;
import com.sysavio.workflow.message.command.ICommand;

/**
 * {@link DelayedCommand} extends {@link CompositeCommand} and adds timestamp to it
 *
 */
public class DelayedCommand extends CompositeCommand implements Comparable<DelayedCommand> {

    private static final long serialVersionUID = -7872968938272136867L;
    
    private Long timestamp;

    /**
     * Wraps the given command
     * 
     * @param command a command to execute after message is received, etc.
     */
    public DelayedCommand(ICommand command) {
        super(command);
        // The timestamp is the wrapper's creation time in milliseconds, not that of the wrapped
        // command.
        timestamp = System.currentTimeMillis();
    }
    
    /**
     * Returns timestamp of this command (in milliseconds)
     * 
     * @return command timestamp
     */
    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public int compareTo(DelayedCommand other) {
        if (other == null) {
            return 1;
        }
        // The order is reversed, so newer commands sort first: this at 100 and other at 200 gives
        // 1, placing this after other. A null argument sorts before any command.
        return other.getTimestamp().compareTo(timestamp);
    }
}
