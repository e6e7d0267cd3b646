package com.sysavio.workflow.driver.search.elasticsearch;

import com.google.common.collect.Maps;
import com.sysavio.workflow.core.ProcessStatus;

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

public class WFSEsArchivedRequestBuilder {

	private static final String STATUS_ARCHIVE = "ARCHIVED";
	private static final String SCRIPT_LANG = "painless";
	private static final String FIELD_ADMINSTATUS = "adminStatus";
	private static final String FIELD_STATUS = "status";

	/**
	 * Private constructor to avoid instantiation
	 */
	private WFSEsArchivedRequestBuilder() {
	}

	/**
	 * The values are passed as script params rather than embedded in the source, so one script
	 * text serves every document.
	 */
	private static Script getUpdateStatusScript() {
		Map<String, Object> params = Maps.newHashMap();
		params.put(FIELD_ADMINSTATUS, STATUS_ARCHIVE);
		params.put(FIELD_STATUS, STATUS_ARCHIVE);

		// Update the status only if the current status is ERROR.
		String code = "if( ctx._source.status == \"ERROR\") {" + " ctx._source.status = params.status;"
				+ " ctx._source.adminStatus = params.adminStatus" + "}";
		return new Script(ScriptType.INLINE, SCRIPT_LANG, code, params);
	}

	/**
	 * Adds one update per work order id to the "wfs" index and sends them all in a single bulk
	 * call. Documents not in ERROR status are left untouched by the script.
	 */
	public static ActionFuture<BulkResponse> bulkArchiveRequest(List<Long> archivedList, BulkRequestBuilder bulkBuilder) {

		Script script = getUpdateStatusScript();
		for (Long id : archivedList) {

			// Create UpdateRequest with document id, this request is added
			// to Bulk Request Builder, it doesn't execute the query.
			UpdateRequest updateRequest = new UpdateRequest("wfs", "_doc",
					id.toString());
			updateRequest.script(script);
			bulkBuilder.add(updateRequest);
		}

		// Execute the request and returns the ActionFuture.
		return bulkBuilder.execute();
	}

	public static void searchStatusByIdBuilder(List<Long> woIds, SearchRequestBuilder builder) {

		builder.setFetchSource("id", null);
		builder.setFetchSource("status", null);
		// Applied as a post filter, so it limits the returned hits but not any aggregations on the
		// same request.
		QueryBuilder filterBuilder = new BoolQueryBuilder().must(QueryBuilders.termsQuery("id", woIds));

		// Apply the filter to the search request.
		builder.setPostFilter(filterBuilder);
	}

	public static void searchChildWoIdsBuilder(List<Long> woIds, SearchRequestBuilder builder) {

		builder.setFetchSource("id", null);
		builder.setFetchSource("parentProcessId", null);
		// Only children that are in ERROR status and belong to one of the given parents match.
		QueryBuilder filterBuilder = new BoolQueryBuilder()
				.must(QueryBuilders.termsQuery("parentProcessId", woIds))
				.must(QueryBuilders.termQuery("status", ProcessStatus.ERROR.toString()));
		// Apply the filter to the search request.
		builder.setPostFilter(filterBuilder);
	}
}
