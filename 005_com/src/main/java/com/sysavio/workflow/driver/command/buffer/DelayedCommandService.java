/*
 * Parks commands in per-uid CommandBuffers until a MessageListenEvent for that uid arrives, then
 * takes one matching command out and runs it on a scheduler thread. start creates the buffer map,
 * starts the scheduler and registers with the mediator, so it must run before addCommand or
 * receive. Each buffer is exposed as a JMX MBean named by its uid while it sits in the map. The
 * object monitor serializes addCommand, stop and the drain check inside scheduled tasks, so a
 * buffer cannot be dropped between addCommand fetching it and adding to it.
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
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;

public class DelayedCommandService implements IDelayedCommandService {

    private ConcurrentMap<String, CommandBuffer> buffers;

    private static final String NAME = "delayed-command";

    private final static String MBEAN_NAME = "com.sysavio.watchpoint:type=Buffer,name=";

    private ISchedulerService<Void> scheduler = (ISchedulerService) new Scheduler(NAME, 1, 1);

    private static final Logger logger = Logger.getLogger(DelayedCommandService.class);

    /**
     * {@inheritDoc}
     */
    public synchronized void addCommand(ICommand command) {

        String uid = command.getMessage().getMessageUID().getUID();

        // putIfAbsent returns null only when this call installed the new buffer, so the MBean is
        // registered once per buffer. The get then returns whichever buffer is mapped, new or
        // existing.
        CommandBuffer old = buffers.putIfAbsent(uid, new CommandBuffer(uid));
        CommandBuffer buffer = buffers.get(uid);

        if (old == null) {
            registerMBean(buffer);
        }

        // The command is stored wrapped in a DelayedCommand, so removeCommand later hands back
        // that wrapper.
        buffer.addCommand(new DelayedCommand(command));
        logger.info("[" + uid + "] added command for delayed execution");
    }

    /**
     * {@inheritDoc}
     */
    public String getServiceName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    public void start() {

        buffers = new ConcurrentHashMap<String, CommandBuffer>();
        scheduler.start();
        DefaultMediator.getInstance().register(this);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void stop() {

        // Each buffer's MBean is unregistered and its commands are discarded before the map is
        // cleared, so pending commands are dropped, not run.
        for (String uid : buffers.keySet()) {
            CommandBuffer buffer = buffers.get(uid);
            unregisterMBean(buffer);
            buffer.flush();
        }

        buffers.clear();
        scheduler.stop();
        DefaultMediator.getInstance().unregister(this);
    }

    /**
     * {@inheritDoc}
     */
    public String getColleagueName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.LOW;
    }

    /**
     * {@inheritDoc}
     */
    public void receive(WorkflowEvent event) {

        // Other event types are ignored; the cast below relies on this check.
        if (!(event instanceof MessageListenEvent)) {
            return;
        }

        final MessageListenEvent e = (MessageListenEvent) MessageListenEvent.class.cast(event);
        String uid = e.getUid();
        logger.info(e.getToken() + ", trying to locate " + uid);
        final CommandBuffer buffer = buffers.get(uid);

        if (buffer == null) {
            return; // no buffer for this uid
        }

        // Removal and execution run on the scheduler, not on the caller's thread, and each event
        // triggers at most one command.
        scheduler.schedule(new Callable<Void>() {

            public Void call() throws Exception {

                ICommand command = buffer.removeCommand(e.getToken(), e.getParameters());

                // A drained buffer leaves the map and the MBean server under the lock addCommand
                // holds, so a later command gets a new buffer.
                synchronized (DelayedCommandService.this) {
                    if (buffer.getSize() == 0 && buffers.remove(buffer.getUid(), buffer)) {
                        unregisterMBean(buffer);
                    }
                }

                // Execution happens outside the monitor, so a long-running command does not hold
                // up addCommand or stop.
                if (command != null) {
                    command.execute();
                }

                return null;
            }
        });
    }

     private void registerMBean(CommandBuffer buffer) {

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        String uid = buffer.getUid();

        try {
            // Failures are only logged, including an ObjectName rejected because of characters in
            // the uid or a name that is already registered. The buffer stays usable without its
            // MBean.
            server.registerMBean(new StandardMBean(buffer, ICommandBuffer.class),
                                 new ObjectName(MBEAN_NAME + uid));
        } catch (Exception e) {

            logger.warn("Command buffer MBean registration failed for uid " + uid, e);
        }
    }

    private void unregisterMBean(CommandBuffer buffer) {

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        String uid = buffer.getUid();

        try {
            server.unregisterMBean(new ObjectName(MBEAN_NAME + uid));
        } catch (Exception e) {

            logger.warn("Command buffer MBean unregistration failed for uid " + uid, e);
        }
    }
}
