package com.sysavio.workflow.driver.search.elasticsearch.util.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.support.WriteRequest.RefreshPolicy;
import org.elasticsearch.client.Client;
import org.elasticsearch.node.Node;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One geo-sync run: the work orders of the workflow database modified since the last successful
 * run are written to the work-order index, and the run is recorded. Needs the machine's PostgreSQL;
 * Elasticsearch runs here as an in-process node, reached as "cms-es" by the search client.
 */
public class GeoSynchronizerTest {
	private static final long TEMPLATE = 880000001L;
	private static final long FAILED = 880000011L;
	private static final long COMPLETED = 880000012L;
	private static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";

	private static Node node;
	private static SessionFactory database;
	private static String productDir;
	private static File work;

	@BeforeClass
	public static void startElasticsearch() throws Exception {
		database = new Configuration().configure("/com/sysavio/workflow/dao/hibernate.cfg.xml").buildSessionFactory();
		int port = ElasticsearchTestNode.freePort();
		node = ElasticsearchTestNode.start(port, false);
		File product = Files.createTempDirectory("product").toFile();
		File conf = new File(product, "conf/workflow");
		conf.mkdirs();
		Files.write(new File(conf, "WFSElasticSearch.properties").toPath(),
				("cluster.name=" + ElasticsearchTestNode.CLUSTER_NAME + "\nport.transport=" + port + "\n").getBytes(StandardCharsets.UTF_8));
		productDir = System.setProperty(PRODUCT_DIR, product.getPath());
		work = Files.createTempDirectory("work").toFile();
		System.setProperty("work_folder", work.getPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		execute("delete from ttv_token where processid in (?, ?)", FAILED, COMPLETED);
		execute("delete from ttv_processinstance where processid in (?, ?)", FAILED, COMPLETED);
		execute("delete from ttv_template where id = ?", TEMPLATE);
		database.close();
		if (productDir != null) {
			System.setProperty(PRODUCT_DIR, productDir);
		} else {
			System.clearProperty(PRODUCT_DIR);
		}
		System.clearProperty("work_folder");
		System.clearProperty("workflow.elasticsearch.sync.util");
		node.close();
	}

	@Test
	public void workOrdersModifiedSinceTheLastSyncAreWrittenToElasticsearch() throws Exception {
		Client client = node.client();
		String lastSync = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 1000));
		client.prepareIndex("lastsyncindex", "_doc", "workorder").setSource(Collections.singletonMap("lastSucceededDate", lastSync))
				.setRefreshPolicy(RefreshPolicy.IMMEDIATE).get();
		execute("insert into ttv_template (id, name, version, typeid, createdate, updatedate) values (?, 'Ingest', 3, 2, now(), now())", TEMPLATE);
		execute("insert into ttv_processinstance (processid, parentprocessid, roottokenid, templateid, priority, isactive, createdate, updatedate)"
				+ " values (?, 0, ?, ?, 2, 1, now(), now()), (?, 0, ?, ?, 2, 0, now(), now())", FAILED, FAILED, TEMPLATE, COMPLETED, COMPLETED, TEMPLATE);
		execute("insert into ttv_token (tokenid, parenttokenid, processid, currentnodename, vars, comments, operationalstatus, adminstatus, startdate)"
				+ " values (?, 0, ?, 'transcode', '{\"titleId\":{\"type\":\"STRING\",\"value\":\"T-1\"}}',"
				+ " '[{\"commentType\":\"NACK\",\"time\":1700000000000,\"message\":\"nack\"},{\"commentType\":\"TIMEOUT\",\"time\":1700000600000,\"message\":\"late\"}]',"
				+ " 2, 2, now()), (?, 0, ?, 'end', null, null, 6, 6, now())", FAILED, FAILED, COMPLETED, COMPLETED);

		GeoSynchronizer synchronizer = new GeoSynchronizer();
		synchronizer.setPrimaryClient(client);
		synchronizer.setSecondaryClient(client);
		synchronizer.setReadyExit(false);
		synchronizer.runSync();

		Map<String, Object> failed = awaitDocument(client, FAILED);
		assertEquals("Ingest - v3", failed.get("templateName"));
		assertEquals("ERROR", failed.get("status"));
		// the latest of the token's comments gives the error
		assertEquals("TIMEOUT", failed.get("errorType"));
		assertEquals("Timed out at transcode", failed.get("errorComment"));
		assertEquals("T-1", failed.get("titleId"));
		assertEquals("COMPLETED", awaitDocument(client, COMPLETED).get("status"));

		Map<String, Object> record = client.prepareGet("lastsyncindex", "_doc", "workorder").get().getSourceAsMap();
		assertEquals("Succeed", record.get("status"));
		assertNotEquals(lastSync, record.get("lastSucceededDate"));
		String bookmark = new String(Files.readAllBytes(GeoSynchronizer.WORKFLOW_BOOKMARK_TXT.toPath()), StandardCharsets.UTF_8);
		assertTrue(bookmark, bookmark.contains("lastWritten=" + FAILED));
	}

	private static Map<String, Object> awaitDocument(Client client, long id) throws InterruptedException {
		for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			GetResponse response = client.prepareGet("wfs", "_doc", String.valueOf(id)).get();
			if (response.isExists()) {
				return response.getSourceAsMap();
			}
		}
		throw new AssertionError("work order " + id + " not in Elasticsearch");
	}

	private static void execute(String sql, Object... values) {
		Session session = database.openSession();
		try {
			session.beginTransaction();
			org.hibernate.Query query = session.createSQLQuery(sql);
			for (int i = 0; i < values.length; i++) {
				query.setParameter(i, values[i]);
			}
			query.executeUpdate();
			session.getTransaction().commit();
		} finally {
			session.close();
		}
	}
}
