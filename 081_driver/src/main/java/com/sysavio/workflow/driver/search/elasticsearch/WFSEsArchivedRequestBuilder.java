/*
 * Builds Elasticsearch requests used to archive failed work orders in the wfs index. One helper
 * sets up a search for the status of given ids. Another finds child documents in ERROR status by
 * parent id. The bulk method adds one scripted update per id that sets status and adminStatus to
 * ARCHIVED. The caller supplies the request builders; the search helpers only configure them and
 * do not execute them.
 */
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

/**
 * Part of archived manager to update archived status
 *
 */
public class WFSEsArchivedRequestBuilder {

	private static final String STATUS_ARCHIVE = "ARCHIVED";
	private static final String SCRIPT_LANG = "painless";
	private static final String FIELD_ADMINSTATUS = "adminStatus";
	private static final String FIELD_STATUS = "status";
	
	private WFSEsArchivedRequestBuilder(){}
	
	private static Script getUpdateStatusScript() {
		Map<String, Object> params = Maps.newHashMap();
		params.put(FIELD_ADMINSTATUS, STATUS_ARCHIVE);
		params.put(FIELD_STATUS, STATUS_ARCHIVE);
		// The script changes a document only if its status is still ERROR, so a document whose
		// status changed after it was selected keeps its status. Both new values come from params
		// instead of being written into the script text.
		String script = "if( ctx._source.status == \"ERROR\") { ctx._source.status = params.status; ctx._source.adminStatus = params.adminStatus}";
		return new Script(ScriptType.INLINE, SCRIPT_LANG, script, params);
	}
	/**
	 * <p>Expects <code>archivedList</code> ids in long form, will convert to String as id</p>
	 * 
	 * @param archivedList ids of the documents to archive
	 * @param builder bulk request builder the updates are added to
	 * @return future of the bulk response
	 */
	public static ActionFuture<BulkResponse> bulkArchiveRequest(List<Long> archivedList, BulkRequestBuilder builder) {
		
		// Bulk update status to archive in one script
		Script script = getUpdateStatusScript();
		// One script object is shared by every update; an empty list adds nothing to the builder
		// before execute.
		for (Long id : archivedList) {
			UpdateRequest ur = new UpdateRequest("wfs", "_doc", id.toString());
			ur.script(script);
			builder.add(ur);
		}
		// The request runs asynchronously; the caller waits on the returned future for the
		// per-item results.
		return  builder.execute();
	}
	
	public static void searchStatusByIdBuilder(List<Long> woIds, SearchRequestBuilder builder){
		builder.setFetchSource("id", null);
		builder.setFetchSource(FIELD_STATUS, null);
		// No more than 10000 hits come back in one response.
		builder.setSize(10000);

		// The terms query matches any document whose id is in woIds.
		QueryBuilder query = new BoolQueryBuilder().must(QueryBuilders.termsQuery("id", woIds));
		builder.setPostFilter(query);
	}
	
	public static void searchChildWoIdsBuilder(List<Long> woIds, SearchRequestBuilder builder){
		builder.setFetchSource("id", null);
		builder.setFetchSource("parentProcessId", null);
		builder.setSize(10000);

		// A child must have a parent id in woIds and also be in ERROR status, the same status the
		// archive script requires.
		QueryBuilder query = new BoolQueryBuilder()
				.must(QueryBuilders.termsQuery("parentProcessId", woIds))
				.must(QueryBuilders.termQuery(FIELD_STATUS, ProcessStatus.ERROR.toString()));
		
		builder.setPostFilter(query);
	}
}
