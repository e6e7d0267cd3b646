/*
 * Drops Elasticsearch indices holding process history once they have aged past window days. run
 * reads the cluster state with a 30 second timeout and checks each concrete index. A failure is
 * logged and stops the pass.
 */
package com.sysavio.workflow.log.file;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.client.AdminClient;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.common.unit.TimeValue;

public class GarbageCollector implements Runnable {
	private int window;
	private static final long TIMEOUT_MS = 30000;
	private static final Logger LOGGER = Logger.getLogger(GarbageCollector.class);
	private TransportClient client;
	private static final String INDEX_PREFIX = "history_logs_";
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	public GarbageCollector(int window, TransportClient client) {
		this.window = window;
		this.client = client;
	}

	@Override
	public void run() {
		Date date = getCutoffDate();
		AdminClient admin = client.admin();
		try {
			ClusterStateResponse stateResponse = admin.cluster().prepareState().get(TimeValue.timeValueMillis(TIMEOUT_MS));
			MetaData metadata = stateResponse.getState().getMetaData();
			for (String index : metadata.getConcreteAllIndices()) {
				if (shouldBeDeleted(index, date)) {
					LOGGER.debug("Deleting process history index : " + index);
					admin.indices().delete(new DeleteIndexRequest(index));
				}
			}
		} catch (Exception e) {
			LOGGER.warn("There was an error when getting a list of indexes.", e);
		}

	}

	/**
	 * The date is read from the text after the prefix length, in yyyy-MM-dd form. Index names that
	 * don't parse are logged and kept.
	 */
	private boolean shouldBeDeleted(String index, Date date) {
		if (!index.contains(INDEX_PREFIX)) {
			return false;
		}
		String indexDate = index.substring(INDEX_PREFIX.length());
		try {
			Date date1 = toDateOnly(indexDate);
			// Formatting and reparsing cuts the cutoff to midnight, so an index dated on the
			// cutoff day itself is not before it and survives until the next day.
			Date cutoff = toDateOnly(sdf.format(date));
			if (date1.before(cutoff)) {
				return true;
			} else {
				return false;
			}
		} catch (ParseException e) {
			LOGGER.warn("There is a parse error in the date format of the index " + index);
			return false;
		}

	}

	private Date toDateOnly(String dateStr) throws ParseException {
		return sdf.parse(dateStr);
	}

	private Date getCutoffDate() {
		// With window 7, the cutoff is seven days' worth of milliseconds before now.
		return new Date(System.currentTimeMillis() - (TimeUnit.DAYS.toMillis(window)));
	}

}
