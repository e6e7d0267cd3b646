package com.sysavio.workflow.driver.command.buffer;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICommand;
import com.sysavio.workflow.message.util.DefaultMessageKeyGenerator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * {@link CommandBuffer} is used to store commands for later execution
 *
 */
public class CommandBuffer implements ICommandBuffer {

    /**
     * Commands are held through soft references so the garbage collector may reclaim them under
     * memory pressure; reclaimed entries are pruned and counted only when a removal scan meets
     * them.
     */
    private String uid;
    private Lock lock;
    private Collection<SoftReference<ICommand>> commands;
    private int discarded;
    
    /**
     * Creates an empty buffer
     * 
     * @param uid buffer UID
     */
    public CommandBuffer(String uid) {
        this.uid = uid;
        this.commands = new ArrayList<SoftReference<ICommand>>();
        this.lock = new ReentrantLock();
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public int getSize() {
        return commands.size();
    }
    
    @Override
    public int getDiscarded() {
        return discarded;
    }

    /**
     * Adds command to the buffer.
     * 
     * @param command {@link ICommand} instance
     */
    public void addCommand(ICommand command) {
        // The lock keeps additions consistent with removal scans running on other threads.
        lock.lock();
        commands.add(new SoftReference<ICommand>(command));
        lock.unlock();
    }

    /**
     * Removes command from the buffer.
     * 
     * @param token the {@link CustomToken} instance or <code>null</code>
     * @param parameters the parameters or <code>null</code> object matching is performed either by token uid (first) or
     *        by matching expressions (second)
     * @return {@link ICommand} instance removed from that buffer or <code>null</code>
     */
    public ICommand removeCommand(CustomToken token, Map<String, Object> parameters) {
        // The token may be null; a command matches when its message key equals the token key or
        // its message matches the parameters.
        IMessageKey key = new DefaultMessageKeyGenerator().generate(token);
        ICommand ret = null;
        lock.lock();
        try {
            Iterator<SoftReference<ICommand>> iterator = commands.iterator();
            while (iterator.hasNext()) {
                SoftReference<ICommand> ref = iterator.next();
                ICommand command = ref.get();
                // Cleared references are pruned as they are met, but the scan stops at the first
                // match, so cleared entries after it stay until a later scan.
                if (command == null) {
                    iterator.remove();
                    ++discarded;
                    continue;
                }
                WorkflowMessage message = command.getMessage();
                // At most one command is removed per call, the earliest added match.
                if (key.equals(message.getKey()) || message.match(parameters)) {
                    iterator.remove();
                    ret = command;
                    break;
                }
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Removes all commands from this buffer
     * 
     * @return <code>Collection</code> of removed commands
     */
    public Collection<ICommand> removeCommands() {
        // This local list shadows the field; the buffer itself is this.commands.
        Collection<ICommand> commands = new ArrayList<ICommand>();
        lock.lock();
        try {
            Iterator<SoftReference<ICommand>> iterator = this.commands.iterator();
            while (iterator.hasNext()) {
                SoftReference<ICommand> ref = iterator.next();
                ICommand command = ref.get();
                if (command == null) {
                    iterator.remove();
                    ++discarded;
                    continue;
                }
                iterator.remove();
                commands.add(command);
            }
        } finally {
            lock.unlock();
        }
        return commands;
    }
    
    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.command.buffer.ICommandBuffer#flush()
     */
    @Override
    public void flush() {
        // Flushed entries are not added to the discarded counter.
        lock.lock();
        try {
            commands.clear();
        } finally {
            lock.unlock();
        }
    }
    
}
