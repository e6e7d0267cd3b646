/*
 * Holds commands in memory, one CommandBuffer per message UID, and exposes each buffer as an
 * MBean. A buffer holds its commands through soft references, so the garbage collector may drop
 * them. A MessageListenEvent for a uid schedules removal and execution of at most one matching
 * command from that buffer. A periodic sweep drains every buffer and runs all its commands. start
 * must run before addCommand or receive, since it creates the buffer map. stop flushes and
 * unregisters all buffers, stops the scheduler and leaves the mediator.
 */
package com.sysavio.workflow.driver.command.buffer;

import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.event.MessageListenEvent;
import com.sysavio.workflow.message.command.ICommand;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;

/**
 * {@link DelayedCommandService} is used for delayed command execution. Commands are kept in memory, in one buffer
 * per message UID, and executed when a matching message listener event arrives or by a periodic sweep.
 *
 */
public class DelayedCommandService implements IDelayedCommandService {

    /**
     * Serves as the service name, the colleague name and the scheduler name.
     */
    private static final String NAME = "delayed-command";    
    /**
     * The uid is appended to form each buffer's ObjectName. A uid that makes a malformed name
     * fails registration, which is only logged.
     */
    private static final String MBEAN_NAME = "com.sysavio.watchpoint:type=Buffer,name=";
    
    /**
     * Null until start creates it.
     */
    private ConcurrentMap<String, CommandBuffer> buffers;

    private ISchedulerService<Void> scheduler;

    private static final Logger LOGGER = Logger.getLogger(DelayedCommandService.class);

    /**
     * Default constructor
     */
    public DelayedCommandService() {
        // Created here but started only in start.
        scheduler = new Scheduler(NAME, 1, 1);
    }
    
    /**
     * Synchronized on the same monitor as the sweep's drain block, so a command cannot be added to
     * a buffer while that buffer is being drained and removed.
     */
    @Override
    public synchronized void addCommand(ICommand command) {
        String uid = command.getMessage().getMessageUID().getUID();
        // putIfAbsent is atomic, so only the caller whose call returned null registers the MBean,
        // giving one registration per uid. The sweep removes a buffer once it has drained it.
        CommandBuffer old = buffers.putIfAbsent(uid, new CommandBuffer(uid));
        // Returns whichever buffer is in the map, the new one or the one already present.
        CommandBuffer buffer = buffers.get(uid);
        
        if (old == null) {
            registerMBean(buffer);
        }        
        
        // Wrapped in a DelayedCommand, which records the time of adding.
        buffer.addCommand(new DelayedCommand(command));
        LOGGER.debug("[" + uid + "] added command for delayed execution");
    }

    @Override
    public String getServiceName() {
        return NAME;
    }

    @Override
    public void start() {
        // A fresh map on each start, so buffers from an earlier run are not carried over.
        buffers = new ConcurrentHashMap<String, CommandBuffer>();
        scheduler.start();
        
        // From here on, receive gets mediator events.
        DefaultMediator.getInstance().register(this);
        
        /*
         * Periodically drain and execute all buffered commands. A drained buffer leaves the map
         * and the MBean server under the lock addCommand holds, so a later command, one that a
         * command run here adds again included, gets a new buffer, which the next sweep drains.
         */
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy of the values so that removing buffers from the map inside the
                // loop does not disturb the iteration.
                for (CommandBuffer buffer : new ArrayList<CommandBuffer>(buffers.values())) {
                    Collection<ICommand> commands;
                    synchronized (DelayedCommandService.this) {
                        commands = buffer.removeCommands();
                        buffers.remove(buffer.getUid());
                        unregisterMBean(buffer);
                    }
                    // Commands run outside the lock, so addCommand and stop are not blocked while
                    // they execute.
                    for (ICommand command : commands) {
                        // A failing command is logged and the remaining commands still run.
                        try {
                            command.execute();
                        } catch (Throwable t) {
                            LOGGER.error("Command execution failed", t);
                        }
                    }
                }
            }            
        }, 0, 30000);
    }

    @Override
    public synchronized void stop() {
        // Each buffer's MBean is unregistered and the buffer emptied before the map is cleared.
        for (String uid : buffers.keySet()) {
            
            CommandBuffer buffer = buffers.get(uid);
            unregisterMBean(buffer);
            buffer.flush();
            
        }

        buffers.clear();
        scheduler.stop();
        
        DefaultMediator.getInstance().unregister(this);
    }

    @Override
    public String getColleagueName() {
        return NAME;
    }

    @Override
    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.LOW;
    }
    
    @Override
    public void receive(WorkflowEvent event) {
        
        // All other event types are ignored.
        if (!(event instanceof MessageListenEvent)) {
            return;
        }
        
        final MessageListenEvent e = (MessageListenEvent) MessageListenEvent.class.cast(event);
        
        String uid = e.getUid();
        LOGGER.info(e.getToken() + ", trying to locate " + uid);
        
        // With no buffer for the uid, nothing is scheduled and the event is not kept for later.
        final CommandBuffer buffer = buffers.get(uid);
        if (buffer == null) {
            return;
        }
                
        // The removal runs on the scheduler thread. It takes the first command whose message key
        // equals the key generated from the event's token, or whose message matches the event's
        // parameters.
        scheduler.schedule(new Callable<Void>() {
            
            @Override
            public Void call() throws Exception {
                
                ICommand command = buffer.removeCommand(e.getToken(), e.getParameters());
                try {
                    
                    // Null when nothing matched or the matching commands were already collected.
                    if (command != null) {
                        command.execute();
                    }
                    
                } catch (Throwable t) {
                    LOGGER.error("Command execution failed", t);
                }
                return null;
            }
            
        });        
    }
    
    /**
     * Exposes the buffer only through ICommandBuffer: size, discarded count, uid and flush. A
     * failure is logged, not thrown, so addCommand still stores the command.
     */
    private void registerMBean(CommandBuffer buffer) {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        String uid = buffer.getUid();
        try {
            
            server.registerMBean(new StandardMBean(buffer, ICommandBuffer.class), new ObjectName(MBEAN_NAME + uid));
                    
        } catch (Exception e) {
            LOGGER.warn("Command buffer MBean registration failed for uid " + uid, e);
        }        
    }
    
    /**
     * Failure, for example when registration had failed, is logged and the caller carries on.
     */
    private void unregisterMBean(CommandBuffer buffer) {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        String uid = buffer.getUid();
        try {
            
            server.unregisterMBean(new ObjectName(MBEAN_NAME + uid));
                    
        } catch (Exception e) {
            LOGGER.warn("Command buffer MBean unregistration failed for uid " + uid, e);
        }        
    }
}
