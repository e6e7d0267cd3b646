package com.sysavio.workflow.core.service.thread;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.junit.Test;

public class PartitionSchedulerTest {

	@Test
	public void runsTheTasksOfOneKeyOneAfterAnotherInOrder() throws Exception {
		PartitionScheduler<Void> scheduler = new PartitionScheduler<Void>("partition-test", 4, true);
		scheduler.start();
		final List<Integer> done = Collections.synchronizedList(new ArrayList<Integer>());
		final Set<String> threads = Collections.synchronizedSet(new HashSet<String>());
		List<Future<?>> futures = new ArrayList<Future<?>>();
		for (int i = 0; i < 20; i++) {
			final int n = i;
			futures.add(scheduler.schedule(Long.valueOf(42L), new Runnable() {
				public void run() {
					threads.add(Thread.currentThread().getName());
					try {
						Thread.sleep(n % 2);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					done.add(n);
				}
			}));
		}
		for (Future<?> f : futures) {
			f.get();
		}
		scheduler.stop();

		assertEquals(1, threads.size());
		List<Integer> expected = new ArrayList<Integer>();
		for (int i = 0; i < 20; i++) {
			expected.add(i);
		}
		assertEquals(expected, done);
	}
}
