/*
 * Writes paging fields into a JSON object the caller has already started: total, start and count,
 * plus links to the first, previous and next pages. Each link is the request URI with its start
 * query parameter replaced.
 */
package com.sysavio.workflow.rest.util;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.JsonGenerator;

public class ListTransformer {

    private static final String START = "start";
    private static final String COUNT = "count";
    private static final String FIRST = "first";
    private static final String PREV = "prev";
    private static final String NEXT = "next";
    private static final String TOTAL = "total";

    public void setPagingParameters(Collection<?> resources, ListParameters parameters,
        JsonGenerator generator, UriInfo uri) throws IOException {
    	int start = parameters.getStartIndex();
		int count = parameters.getCount();
		long totalResourceCount;
		
		// A filtered list carries its total count in the paging info
		if (parameters.isFiltered()) {
			totalResourceCount = parameters.getPagingInfo().getTotalRecords();
		} else {
			// Otherwise the passed collection is taken as the whole result, so it must not already
			// be paged.
			totalResourceCount  = resources.size();
		}

        generator.writeNumberField(TOTAL, totalResourceCount);
        generator.writeNumberField(START, start);
        generator.writeNumberField(COUNT, parameters.getCount());
        
        // The first and prev links appear only when the current page is not the first.
        if( start > 0 ){
             generator.writeStringField(FIRST, buildHrefToPageStub(uri, 0));
             generator.writeStringField(PREV, buildHrefToPageStub(uri,
            		 getPrevPageStart(start, count)));
        }
        
        int nextPageStart = getNextPageStart(start, count, totalResourceCount);
        // A next start of 0 means there is no next page. For example, start 20 and count 10 give
        // no next link for a total of 25, and next at 30 for a total of 31.
        if( nextPageStart != 0 ) {
             generator.writeStringField(NEXT, buildHrefToPageStub(uri, nextPageStart));
        }
    }
    
    /**
     * Clamped at 0; for example, start 5 with count 10 gives 0.
     */
    private int getPrevPageStart(int start, int count) {
		int prevStart = start - count;
		return (prevStart >= 0) ? prevStart : 0; 
    }
    
    private int getNextPageStart(int start, int count,	long totalResourceCount) {
    	int nextPageStart = 0;
    	if( start + count < totalResourceCount ){
    		nextPageStart = start + count;
    	}
    	return nextPageStart;
    }
    
    private String buildHrefToPageStub(UriInfo uri, int start) {
        // All other query parameters of the request are kept; only start is replaced.
        URI userUri = uri.getRequestUriBuilder().replaceQueryParam(START, start).build();
        return userUri.toASCIIString();
    }

}
