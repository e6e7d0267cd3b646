/*
 * The service is run against an in-process Elasticsearch node. Its session factory is a proxy that
 * records the resource ids saved in each transaction and counts them as written only when the
 * commit succeeds. The first commit that holds resource 3 throws, so the test shows whether the
 * retry writes exactly the missing ids.
 */
package com.sysavio.workflow.log;

import static org.junit.Assert.assertEquals;

import com.sysavio.workflow.driver.search.elasticsearch.util.sync.ElasticsearchTestNode;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.junit.Test;

public class LogSyncServiceTest {

	/**
	 * The search holds six resource logs of the last hour, written in three slices; the slice of
	 * resource 3 fails once. The retry writes that slice alone, so each log is written once. A
	 * log stamped at the hour's end, where the next window starts, is left to that window.
	 */
	@Test
	public void eachLogOfTheWindowIsWrittenOnce() throws Exception {
		// The node and the transport client share this one free port.
		int port = ElasticsearchTestNode.freePort();
		Node elasticsearch = ElasticsearchTestNode.start(port, false);
		TransportClient client = new PreBuiltTransportClient(Settings.builder()
				.put("cluster.name", ElasticsearchTestNode.CLUSTER_NAME).build())
				.addTransportAddress(new TransportAddress(InetAddress.getLoopbackAddress(), port));
		long now = System.currentTimeMillis();
		// This gives the start of the previous full hour. For example, with now = 7,250,000 ms:
		// 7,250,000 % 3,600,000 = 50,000, so the current hour begins at 7,200,000, and subtracting
		// 3,600,000 gives 3,600,000.
		long windowStart = now - now % 3600000 - 3600000;
		// logType is mapped as a keyword, so "resourceLog" is indexed as one exact term.
		client.admin().indices().prepareCreate("logs").addMapping("_doc", "logType", "type=keyword").get();
		for (int i = 0; i < 7; i++) {
			// Ids 0 to 5 are stamped one second into the window. Id 6 is stamped at windowStart +
			// 3600000, the start of the next window. The IMMEDIATE refresh makes each document
			// searchable before the service starts.
			client.prepareIndex("logs", "_doc", String.valueOf(i)).setSource("logType", "resourceLog", "eventTimestamp",
					windowStart + (i < 6 ? 1000 : 3600000), "resourceId", i, "operationalStatus", "COMPLETED", "adminStatus", "COMPLETED", "id", i)
					.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).get();
		}
		final List<Long> written = Collections.synchronizedList(new ArrayList<Long>());
		final AtomicBoolean failed = new AtomicBoolean();
		// Each call on the factory builds its own saved list and transaction, so a failed commit
		// drops only the ids of its own session.
		SessionFactory factory = (SessionFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SessionFactory.class }, (f, method, args) -> {
					final List<Long> saved = new ArrayList<Long>();
					final Transaction tx = (Transaction) Proxy.newProxyInstance(getClass().getClassLoader(),
							new Class<?>[] { Transaction.class }, (t, txMethod, txArgs) -> {
								if (txMethod.getName().equals("commit")) {
									// compareAndSet lets only the first commit that contains 3
									// fail. Later commits of that slice succeed.
									if (saved.contains(3L) && failed.compareAndSet(false, true)) {
										throw new IllegalStateException("the database went away");
									}
									written.addAll(saved);
								}
								return null;
							});
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class },
							(s, sessionMethod, sessionArgs) -> {
								if (sessionMethod.getName().equals("saveOrUpdate")) {
									saved.add(((ProcessStatusPerResourceLog) sessionArgs[0]).getResourceId());
								}
								return sessionMethod.getName().equals("beginTransaction") ? tx : null;
							});
				});
		LogSyncService service = new LogSyncService(factory, 3600, client);
		try {
			service.start();
			for (long deadline = System.currentTimeMillis() + 45000; written.size() < 6
					&& System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			}
			// The extra two seconds let any duplicate write, or a write of id 6, appear before the
			// check.
			Thread.sleep(2000);
			Collections.sort(written);
			// Sorting removes the dependence on commit order. A duplicate id or id 6 would make
			// the list differ from 0 to 5.
			assertEquals(Arrays.asList(0L, 1L, 2L, 3L, 4L, 5L), written);
		} finally {
			// The service is stopped before the client and the node it reads from are closed.
			service.stop();
			client.close();
			elasticsearch.close();
		}
	}
}
