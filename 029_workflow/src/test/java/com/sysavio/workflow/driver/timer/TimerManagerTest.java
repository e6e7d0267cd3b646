/*
 * Drives a TimerManager with jBPM timers on an in-memory process instance. waiting() parses a
 * start, wait and end definition and signals it, so the root token rests in wait. timeout() builds
 * a Timer on that token, due after the given delay, and wraps it in a TokenTimer. Each test starts
 * the manager and stops it in finally, so it is stopped even when the wait throws.
 */
package com.sysavio.workflow.driver.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.job.Timer;
import org.junit.Test;

/**
 * A timer added to the timer manager fires when due and takes its transition.
 */
public class TimerManagerTest {

	/**
	 * The assertion guards the precondition both tests rely on: the token must be in wait for a
	 * timer to move it.
	 */
	private static ProcessInstance waiting() {
		ProcessDefinition definition = ProcessDefinition.parseXmlString(
				"<process-definition name='timed'>"
				+ "<start-state name='start'><transition to='wait'/></start-state>"
				+ "<state name='wait'><transition name='timeout' to='end'/></state>"
				+ "<end-state name='end'/></process-definition>");
		ProcessInstance instance = new ProcessInstance(definition);
		instance.signal();
		assertEquals("wait", instance.getRootToken().getNode().getName());
		return instance;
	}

	private static TokenTimer timeout(ProcessInstance instance, long delay) {
		Timer timer = new Timer(instance.getRootToken());
		timer.setName("wait-timeout");
		// Names the wait state's only transition, the one that leads to end.
		timer.setTransitionName("timeout");
		timer.setDueDate(new Date(System.currentTimeMillis() + delay));
		return new TokenTimer(timer);
	}

	@Test
	public void dueTimerTakesItsTransition() throws Exception {
		ProcessInstance instance = waiting();
		TimerManager manager = new TimerManager();
		manager.start();
		try {
			manager.addTimer(timeout(instance, 200));
			// Polls every 50 ms for up to 10 seconds.
			long deadline = System.currentTimeMillis() + 10000;
			while (!instance.hasEnded() && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
		} finally {
			manager.stop();
		}
		assertTrue("the timer did not fire", instance.hasEnded());
		assertEquals("end", instance.getRootToken().getNode().getName());
	}

	@Test
	public void deletingTheTimersOfATokenCancelsEveryOne() throws Exception {
		ProcessInstance instance = waiting();
		TimerManager manager = new TimerManager();
		manager.start();
		try {
			manager.addTimer(timeout(instance, 300));
			manager.addTimer(timeout(instance, 400));
			manager.deleteTimer(instance.getRootToken());
			// One second is longer than both delays, so any timer left after the delete would have
			// fired by now.
			Thread.sleep(1000);
		} finally {
			manager.stop();
		}
		assertEquals("a deleted timer fired", "wait", instance.getRootToken().getNode().getName());
	}
}
