/*
 * Builds Elasticsearch HTTP API URLs on port 9200 and sends scroll deletions. A search URL targets
 * an index and type, sorts by id ascending and fetches 50 hits per page; pagination adds a
 * five-minute scroll. Follow-up pages use the scroll URL, and the scroll ids collected can be
 * released together through deleteScroll.
 */
package com.sysavio.workflow.tools;

import java.net.URISyntaxException;
import java.util.Set;

import org.apache.http.client.utils.URIBuilder;

public final class ElasticsearchClientHelper {

	private static final String LOG_ID = "id";
	private static final String HTTP_PROTOCOL = "http://";
	private static final String PAGE_SIZE = "50";
	private static final String SEARCH_ENDPOINT = "_search";
	
	public static String buildSearchRequest(String esIp, String index, String type, String query, boolean pagination) throws URISyntaxException {
		StringBuffer searchURL = new StringBuffer()
				.append(HTTP_PROTOCOL)
				.append(esIp)
				.append(":9200")
				.append("/")
				.append(index)
				.append("/")
				.append(type)
				.append("/")
				.append(SEARCH_ENDPOINT);
		
		URIBuilder builder = new URIBuilder(searchURL.toString());
		// The query must be non-null; an empty one omits q, so Elasticsearch matches every
		// document.
		if(!query.isEmpty()) {
			builder.addParameter("q", query);
		}
		// Parameters keep the order added and are URL-encoded by URIBuilder, so the result ends
		// with sort, size and, when paginating, scroll.
		builder.addParameter("sort", LOG_ID + ":asc");
		builder.addParameter("size", PAGE_SIZE);
		if (pagination) {
			builder.addParameter("scroll","5m");
		}
		
		return builder.build().toString();
	}
	
	public static String buildScrollSearchRequest(String esIp) throws URISyntaxException {
		StringBuffer searchURL = new StringBuffer()
				.append(HTTP_PROTOCOL)
				.append(esIp)
				.append(":9200")
				.append("/")
				.append(SEARCH_ENDPOINT)
				.append("/")
				.append("scroll");
		URIBuilder builder = new URIBuilder(searchURL.toString());
		// Each scroll call renews the five-minute keep-alive to match the initial search.
		builder.addParameter("scroll","5m");
		
		return builder.build().toString();
	}
	    
	public static void deleteScroll(String esIp, Set<String> scrollIds) throws Exception {
		// An empty set sends no request at all.
		if (scrollIds.isEmpty()) {
			return;
		}
		
		StringBuffer requestURL = new StringBuffer()
				.append(HTTP_PROTOCOL)
				.append(esIp)
				.append(":9200")
				.append("/")
				.append(SEARCH_ENDPOINT)
				.append("/")
				.append("scroll")
				;
		
		// The scroll ids as the JSON body that Elasticsearch takes, e.g. {"scroll_id":["a","b"]}.
		String payload = "{\"scroll_id\":[\"" + String.join("\",\"", scrollIds) + "\"]}";
		(new HttpUtils()).submitDeleteRequest(requestURL.toString(), payload);
	}
    
    
	public static void getSearch() {
		

	}
}
