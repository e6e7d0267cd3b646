/*
 * Checks the replication tool end to end. Two in-process Elasticsearch nodes start on free ports,
 * and the test writes today's history logs into the primary. It then runs the tool's main class in
 * a separate JVM against both nodes and inspects what arrived on the secondary. The nodes and
 * ports are static and shared by setup, test and teardown, so setup must run before the test reads
 * them.
 */
package com.sysavio.workflow.elasticsearch.geosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sysavio.workflow.driver.search.elasticsearch.util.sync.ElasticsearchTestNode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.support.WriteRequest.RefreshPolicy;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.node.Node;
import org.elasticsearch.search.SearchHit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tool, run as its own program from the product folder (conf/geosync.properties), copies the
 * history logs of the last day from the primary to the secondary cluster over X-Pack TLS, and
 * records the sync on the secondary. Both clusters run here as in-process nodes.
 */
public class ESGeoReplicationServiceTest {
	private static Node primary;
	private static Node secondary;
	private static int primaryPort;
	private static int secondaryPort;

	@BeforeClass
	public static void startClusters() throws Exception {
		primaryPort = ElasticsearchTestNode.freePort();
		primary = ElasticsearchTestNode.start(primaryPort, true);
		secondaryPort = ElasticsearchTestNode.freePort();
		secondary = ElasticsearchTestNode.start(secondaryPort, true);
	}

	@AfterClass
	public static void stopClusters() throws Exception {
		primary.close();
		secondary.close();
	}

	@Test
	public void historyLogsOfTheWindowAreCopiedToTheSecondary() throws Exception {
		Client source = primary.client();
		long now = System.currentTimeMillis();
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now));
		// One index per day, named by the local date in yyyy-MM-dd form; the tool is expected to
		// find the logs there.
		String index = "history_logs_" + day;
		// The template goes on both clusters before any write, so today's index on the primary is
		// created from it, and the secondary already holds it when the tool writes there.
		putHistoryTemplate(source);
		putHistoryTemplate(secondary.client());
		String[] types = { "nodeLog", "messageLog", "resourceLog", "auditLog" };
		for (int i = 0; i < types.length; i++) {
			Map<String, Object> log = new HashMap<>();
			log.put("logType", types[i]);
			// Timestamps fall 10, 11, 12 and 13 minutes before now for nodeLog, messageLog,
			// resourceLog and auditLog, and each type name is also the document id.
			log.put("eventTimestamp", now - TimeUnit.MINUTES.toMillis(10 + i));
			log.put("processId", 42);
			// IMMEDIATE refresh makes each document searchable at once, before the tool reads the
			// primary.
			source.prepareIndex(index, "_doc", types[i]).setSource(log).setRefreshPolicy(RefreshPolicy.IMMEDIATE).get();
		}
		// a record of the first millisecond of the day belongs to that day's index
		Map<String, Object> afterMidnight = new HashMap<>();
		afterMidnight.put("logType", "nodeLog");
		// Local midnight of the same day plus one millisecond.
		afterMidnight.put("eventTimestamp", new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime() + 1);
		afterMidnight.put("processId", 43);
		source.prepareIndex(index, "_doc", "afterMidnight").setSource(afterMidnight).setRefreshPolicy(RefreshPolicy.IMMEDIATE).get();

		// Runs the tool with the test's own JVM and class path from src/main/product, so its
		// relative paths resolve against that folder; inheritIO sends its output to the test log.
		Process tool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ESGeoReplicationService.class.getName(),
				"-pe", "127.0.0.1", "-pport", String.valueOf(primaryPort), "-pc", ElasticsearchTestNode.CLUSTER_NAME,
				"-se", "127.0.0.1", "-sport", String.valueOf(secondaryPort), "-sc", ElasticsearchTestNode.CLUSTER_NAME, "-rp", "1", "-sa", "1")
				.directory(new File("src/main/product")).inheritIO().start();
		// A non-zero exit code fails the test before the secondary is checked.
		assertEquals(0, tool.waitFor());

		Client target = secondary.client();
		// Without this refresh the copied documents might not yet be visible to the search below.
		target.admin().indices().prepareRefresh().get();
		TreeSet<String> copied = new TreeSet<>();
		// The default page of ten hits covers the five documents that can exist at most.
		for (SearchHit hit : target.prepareSearch("history_logs_*").get().getHits().getHits()) {
			copied.add(hit.getIndex() + "/" + hit.getId());
		}
		// The auditLog record must be absent, while the record one millisecond after midnight must
		// be copied; the sorted set makes the comparison independent of hit order.
		assertEquals(new TreeSet<>(Arrays.asList(index + "/afterMidnight", index + "/messageLog", index + "/nodeLog", index + "/resourceLog")), copied);
		// The tool must leave a sync date in the wohistory document of lastsyncindex.
		assertNotNull(target.prepareGet("lastsyncindex", "_doc", "wohistory").get().getSourceAsMap().get("lastHistoryGeoSyncRecordDate"));
	}

	/** The engine's history-log index template, with no replica on a single node. */
	private static void putHistoryTemplate(Client client) throws Exception {
		// Setting replicas to 0 lets a single-node cluster assign every shard; the replace only
		// matches the exact spacing written in the resource.
		try (InputStream in = ESGeoReplicationServiceTest.class.getClassLoader()
				.getResourceAsStream("com/sysavio/workflow/driver/internal/indexTemplateMapping.json")) {
			String mapping = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("number_of_replicas\": \"1", "number_of_replicas\": \"0");
			client.admin().indices().preparePutTemplate("history_logs_template").setSource(new BytesArray(mapping), XContentType.JSON).get();
		}
	}
}
