package com.sysavio.workflow.driver.command.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICommand;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class DelayedCommandServiceTest {

	/**
	 * The sweep runs a buffered command and then drops the drained buffer of its message UID,
	 * with the buffer's MBean.
	 */
	@Test
	public void drainedBufferAndItsMBeanAreRemoved() throws Exception {
		String uid = "delayed-" + System.nanoTime();
		final WorkflowMessage message = new WorkflowMessage(new MessageUIDImpl(uid));
		final AtomicInteger runs = new AtomicInteger();
		DelayedCommandService service = new DelayedCommandService();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.sysavio.watchpoint:type=Buffer,name=" + uid);
		service.start();
		try {
			// the sweep that starts with the service has run before the command is added
			Thread.sleep(1000);
			service.addCommand(new ICommand() {
				public WorkflowMessage execute() {
					runs.incrementAndGet();
					return null;
				}

				public WorkflowMessage getMessage() {
					return message;
				}
			});
			assertTrue(server.isRegistered(name));
			for (long deadline = System.currentTimeMillis() + 40000; runs.get() == 0
					&& System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			}
			assertEquals(1, runs.get());
			assertFalse(server.isRegistered(name));
		} finally {
			service.stop();
		}
	}
}
