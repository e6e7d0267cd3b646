package com.sysavio.workflow.driver.command.buffer;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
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
 * 
 * Service to manage delayed commands
 *
 */
public class DelayedCommandService implements IDelayedCommandService {
    
    /**
     * One buffer per message UID, removed once the sweep drains it. The map is created in start and
     * cleared in stop, so the service must be started before addCommand or receive is called.
     */
    private ConcurrentMap<String, CommandBuffer> buffers;
    private static final String NAME = "delayed-command";
    private static final String MBEAN_NAME = "com.sysavio.watchpoint:type=Buffer,name=";
    private ISchedulerService<Void> scheduler = new Scheduler(NAME, 1, 1);
    
    private static final Logger LOGGER = 
            new TitleWoContextLogger(Logger.getLogger(DelayedCommandService.class));

    /**
     * Adds a command for delayed execution.
     *  
     * @param command
     */
    @Override
    public synchronized void addCommand(ICommand command) {
        String uid = command.getMessage().getMessageUID().getUID();
        // putIfAbsent makes concurrent adds for one UID share a single buffer. Only the caller
        // that created it (old == null) registers the MBean, so registration happens once.
        CommandBuffer old = buffers.putIfAbsent(uid, new CommandBuffer(uid));
        // The buffer is read back from the map because the new one passed to putIfAbsent is
        // dropped when one already exists.
        CommandBuffer buffer = buffers.get(uid);
        if (old == null) {
            registerMBean(buffer);
        }
        buffer.addCommand(new DelayedCommand(command));
        LOGGER.debug("[" + uid + "] added command for delayed execution");
    }
    
    @Override
    public String getServiceName() {
        return NAME;
    }
    
    @Override
    public void start() {
        buffers = new ConcurrentHashMap<>();
        scheduler.start();
        DefaultMediator.getInstance().register(this);
        // Drains every buffer and executes its commands, whether or not a matching token was
        // found. It is scheduled with 0 and 30 * 1000 (30 s) as its timing arguments. Each failure
        // is logged, so one bad command does not stop the rest. A drained buffer leaves the map and
        // the MBean server under the lock addCommand holds, so a later command, one that a command
        // run here adds again included, gets a new buffer, which the next sweep drains.
        scheduler.schedule(new Runnable() {
            
            @Override
            public void run() {
                for (CommandBuffer buffer : new ArrayList<CommandBuffer>(buffers.values())) {
                    Collection<ICommand> commands;
                    synchronized (DelayedCommandService.this) {
                        commands = buffer.removeCommands();
                        buffers.remove(buffer.getUid());
                        unregisterMBean(buffer);
                    }
                    for (ICommand command : commands) {
                        try {
                            command.execute();
                        } catch(Throwable t) {
                            LOGGER.error("Command execution failed", t);
                        }
                    }
                }
            }
        }, 0, 30 * 1000);
    }

    @Override
    public synchronized void stop() {
        // Each buffer is unregistered from JMX and flushed before the map is cleared.
        for (String uid : buffers.keySet()) {
            CommandBuffer buffer = buffers.get(uid);
            unregisterMBean(buffer);
            buffer.flush();
        }
        buffers.clear();
        scheduler.stop();
        DefaultMediator.getInstance().unregister(this);
    }
    
    public String getColleagueName() {
        return NAME;
    }

    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.LOW;
    }

    /**
     * Only MessageListenEvent is handled, and a UID without a buffer is ignored. The matching
     * command is removed and run on the scheduler thread, not on the caller's thread.
     */
    public void receive(WorkflowEvent event) {
        
        if (!(event instanceof MessageListenEvent)) {
            return;
        } else {
            MessageListenEvent e = MessageListenEvent.class.cast(event);
            final String uid = e.getUid();
            LOGGER.info(e.getToken() + ", trying to locate " + uid);
            final CommandBuffer buffer = buffers.get(uid);
            if (buffer == null) {
                return;
            }
            scheduler.schedule(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Null when no buffered command matches this token and these parameters;
                    // nothing runs then.
                    ICommand command = buffer.removeCommand(e.getToken(), e.getParameters());
                    try {
                        if (command != null) {
                            command.execute();
                        }
                    } catch(Throwable t) {
                        LOGGER.error("Command execution failed", t);
                    }                    
                    return null;
                }
            });
        }                    
    }
    
    /*
     * Register the buffer for jmx
     */
    private void registerMBean(CommandBuffer buffer) {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        String uid = buffer.getUid();
        try {
            // Named MBEAN_NAME + uid, giving one MBean per message UID. A UID that makes an
            // invalid ObjectName only causes a logged warning.
            server.registerMBean(new StandardMBean(buffer, ICommandBuffer.class), 
                    new ObjectName(MBEAN_NAME + uid));
        } catch (Exception e) {
            //
            // ignore this exception as the buffer is operational
            //
            LOGGER.warn("Command buffer MBean registration failed for uid " + uid, e);
        } 
    }
    
    private void unregisterMBean(CommandBuffer buffer) {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        String uid = buffer.getUid();
        try {
            server.unregisterMBean(new ObjectName(MBEAN_NAME + uid));
        } catch (Exception e) {
            //
            // ignore this exception as the buffer is being removed
            //
            LOGGER.warn("Command buffer MBean unregistration failed for uid " + uid, e);
        } 
    }
}
