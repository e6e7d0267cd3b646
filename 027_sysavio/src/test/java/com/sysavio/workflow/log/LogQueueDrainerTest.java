/*
 * The database is replaced by dynamic proxies here. The factory returns one session, and that
 * session reports isOpen as false. It returns a do-nothing transaction for any method whose name
 * ends in Transaction and null for everything else. The logger matches every event and records it,
 * so the list shows exactly what the drainer wrote.
 */
package com.sysavio.workflow.log;

import static org.junit.Assert.assertEquals;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.log.loggers.IWorkflowLogger;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.junit.Test;

public class LogQueueDrainerTest {

	/**
	 * Two events wait in a buffer of ten with a minute's drain timeout when the drainer stops;
	 * both are still written.
	 */
	@Test
	public void stopWritesTheEventsLeft() throws Exception {
		final Transaction tx = (Transaction) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Transaction.class }, (t, method, args) -> null);
		// isOpen answers FALSE, and methods such as beginTransaction or getTransaction get the
		// proxy transaction.
		final Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Session.class }, (s, method, args) -> method.getName().equals("isOpen")
						? Boolean.FALSE : method.getName().endsWith("Transaction") ? tx : null);
		SessionFactory factory = (SessionFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SessionFactory.class }, (f, method, args) -> session);
		final List<EventObject> written = Collections.synchronizedList(new ArrayList<EventObject>());
		// match() returns true for every index, so each event reaches execute().
		LogQueueDrainer drainer = new LogQueueDrainer("log", 0, 10, 60, factory, new IWorkflowLogger() {
			public boolean match(EventObject event, int index) {
				return true;
			}

			public void execute(EventObject event) {
				written.add(event);
			}
		});
		drainer.start();
		drainer.drainEvent(new WorkflowEvent() {
		});
		drainer.drainEvent(new WorkflowEvent() {
		});
		Thread.sleep(500);
		drainer.stop();
		// Writes can finish after stop() returns, so the list is polled for up to 5 seconds.
		for (long deadline = System.currentTimeMillis() + 5000; written.size() < 2
				&& System.currentTimeMillis() < deadline; Thread.sleep(100)) {
		}
		assertEquals(2, written.size());
	}
}
