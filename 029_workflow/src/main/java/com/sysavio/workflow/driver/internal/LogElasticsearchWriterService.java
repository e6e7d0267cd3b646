/*
 * Indexes log entries as documents in one Elasticsearch index per day, batching them through a
 * BulkProcessor. start must run before save. It opens the transport client, installs the index
 * template from a classpath JSON resource and builds the bulk processor. stop flushes pending
 * requests and closes the client. save sends each map to the index for its eventTimestamp day and
 * logs, rather than throws, any error.
 */
package com.sysavio.workflow.driver.internal;

import com.ericsson.neptune.es.CmsTransportClient;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.driver.ILogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequestBuilder;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;

/**
 * Contains methods to initialize and interact with CMS ElasticSearch. This is the writer service
 *
 */
public class LogElasticsearchWriterService implements ILogWriter {

	private final static Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(LogElasticsearchWriterService.class));

	private static final String INDEX_PREFIX = "history_logs_";
	private static final String NUMBER_DATA_NODES = "number_of_data_nodes";
	private static final String INDEX_ENTRY_TYPE_NAME = "_doc";
	private static final String TEMPLATE_NAME = "history_logs_template";
	/**
	 * stop waits at most this long for queued bulk requests to be sent.
	 */
	private static final TimeValue TIMEOUT = TimeValue.timeValueSeconds(5);
	/**
	 * A batch is sent after 5000 queued requests or every 5 seconds, whichever comes first.
	 */
	private static final int NUMBER_OF_CACHED_REQUESTS = 5_000;
	private static final int FLUSH_INTERVAL_IN_SECONDS = 5;

	private CmsTransportClient esClient;
	private String esPropsFileName;
	private BulkProcessor bulkCache;
	
	public LogElasticsearchWriterService(String esPropsFileName) {
		this.esPropsFileName = esPropsFileName; 
	}

	/**
	 * Start the Service
	 */
	@Override
	public void start() {
		
		// A non-null client marks the service as started, so a second start call does nothing.
		if (this.esClient != null) {
			LOGGER.warn("Service already started.");
			return;
		}

		try {
			this.esClient = new CmsTransportClient(esPropsFileName);
		} catch (RuntimeException ex) {
			LOGGER.fatal("Failed to initialize", ex);
			return;
		}
		
		try {
			ensureIndexTemplateExists();
		} catch (RuntimeException ex) {
			LOGGER.fatal("Failed to initialize", ex);
			// The client is closed and cleared on template failure so a later start can retry;
			// bulkCache stays null.
			this.esClient.close();
			this.esClient = null;
			return;
		}

		bulkCache = BulkProcessor.builder(this.esClient.getTransportClient(), createBulkListener()).setBulkActions(NUMBER_OF_CACHED_REQUESTS)
				.setFlushInterval(TimeValue.timeValueSeconds(FLUSH_INTERVAL_IN_SECONDS)).build();
	}

	/**
	 * stop the service
	 */
	@Override
	public void stop() {
		if (this.bulkCache != null) {
			try {
				// awaitClose sends the outstanding requests before shutting down the processor.
				this.bulkCache.awaitClose(TIMEOUT.millis(), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and still continues to close the client.
				Thread.currentThread().interrupt();
			}
			this.bulkCache = null;
		}
		// Shut down the client; always do this!
		if (this.esClient != null) {
			this.esClient.close();
			this.esClient = null;
		}
	}

	/**
	 * Service Name Override
	 */
	@Override
	public String getServiceName() {

		return LogElasticsearchWriterService.class.getSimpleName();
	}

	/**
	 * Save the json log to Elasticsearch
	 *
	 * @param logMap
	 */
	@Override
	public void save(final Map<String, Object> logMap) {
		try {
			// The index name is history_logs_ followed by the yyyy-MM-dd day of eventTimestamp.
			String indexSuffix = getIndexDate(logMap);	
			
			IndexRequestBuilder addLogRequestBuilder = esClient.getTransportClient().prepareIndex(INDEX_PREFIX + indexSuffix, INDEX_ENTRY_TYPE_NAME);
			addLogRequestBuilder.setSource(logMap);
			
			// The request is only queued here. It is sent when the batch fills or the flush
			// interval passes.
			bulkCache.add(addLogRequestBuilder.request());
			
		} catch (Throwable t) {
			LOGGER.warn("There was a problem while saving to elasticsearch", t);
		}
	}

	private BulkProcessor.Listener createBulkListener() {
		return new BulkProcessor.Listener() {
			
			@Override
			public void beforeBulk(long executionId, BulkRequest request) {
				LOGGER.debug("Sending Bulk Request...");
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
				// Called when the whole bulk call threw, rather than for individual document
				// failures.
				LOGGER.warn("Bulk request failed with a throwable", failure);
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
				// Individual document failures appear here, with one combined message for the
				// batch.
				if (response.hasFailures()) {
					LOGGER.warn("Bulk request failed: " + response.buildFailureMessage());
				} else {
					LOGGER.debug("Bulk request succeeded");
				}
			}
		};
	}

	
	private void ensureIndexTemplateExists() {
		IndicesAdminClient adminClient = this.esClient.getTransportClient().admin().indices();
		
		try {
			// The resource sits beside this class in its package path, as
			// indexTemplateMapping.json.
			String filePath = this.getClass().getPackage().getName().replace('.', '/') + "/indexTemplateMapping.json";
			final InputStream stream = this.getClass().getClassLoader().getResourceAsStream(filePath);
			String jsonIndexString;
			try (InputStreamReader reader = new InputStreamReader(stream, Charsets.UTF_8)) {
				jsonIndexString = CharStreams.toString(reader);
			}
			

			
			// With one data node a replica has nowhere to go. The template text is edited to ask
			// for zero replicas, which matches only that exact spacing.
			int dataNodes = this.esClient.getTransportClient().admin().cluster().prepareHealth().get().getNumberOfDataNodes();
			if(1 == dataNodes) {
				jsonIndexString = jsonIndexString.replace("number_of_replicas\": \"1", "number_of_replicas\": \"0");
			}
			
			LOGGER.debug("build index by:" + filePath + " index\n" + jsonIndexString);
			
			PutIndexTemplateRequestBuilder putBuilder = adminClient.preparePutTemplate(TEMPLATE_NAME);
			
            //specify the json string as source data
            putBuilder = putBuilder.setSource(new BytesArray(jsonIndexString), XContentType.JSON);
            
            
			// Blocks until the cluster answers. Failures are logged and not rethrown, so start
			// still builds the bulk processor.
			adminClient.putTemplate(putBuilder.request()).get();
			
		} catch (InterruptedException | ExecutionException e) {
			LOGGER.warn("Exception was thrown while trying to create Index Template", e);
		} catch (IOException ex) {
			LOGGER.warn("Exception was thrown while trying to read template mapping", ex);
		}
		LOGGER.info("Template created: " + TEMPLATE_NAME);
	}

	private String getIndexDate(Map<String, Object> logMap) {
		// eventTimestamp must be a Long of epoch milliseconds. The day is taken in the JVM default
		// time zone.
		return (new SimpleDateFormat("yyyy-MM-dd")).format(new Date( (Long) logMap.get("eventTimestamp") ));
	}

}
