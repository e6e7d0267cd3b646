/*
 * Writes paging fields for a list response into a JSON object the caller has already opened:
 * total, start and count, plus first, prev and next links made by rewriting the start query
 * parameter of the current request URL.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import javax.ws.rs.core.UriInfo;

public class ListTransformer {
    
    private static final String START = "start";
    private static final String COUNT = "count";
    private static final String FIRST = "first";
    private static final String PREV = "prev";
    private static final String NEXT = "next";
    private static final String TOTAL = "total";
    
    public void setPagingParameters(Collection<?> resources, ListParameters parameters, JsonGenerator generator,
            UriInfo uri) throws IOException {
        
        int start = parameters.getStartIndex();
        int count = parameters.getCount();
        // Filtered lists take the total from the paging info; otherwise the size of the given
        // collection is the total.
        long totalResourceCount;
        
        if (parameters.isFiltered()) {
            totalResourceCount = parameters.getPagingInfo().getTotalRecords();
        } else {
            totalResourceCount = resources.size();
        }
        
        generator.writeNumberField(TOTAL, totalResourceCount);
        generator.writeNumberField(START, start);
        generator.writeNumberField(COUNT, parameters.getCount());
        // Links to the first and previous pages only exist past the first page
        if (start > 0) {
            generator.writeStringField(FIRST, buildHrefToPageStub(uri, 0));
            generator.writeStringField(PREV, buildHrefToPageStub(uri, getPrevPageStart(start, count)));
        }
        // Example: start 20, count 10, total 45 gives prev 10 and next 30. At start 40, 50 is not
        // below 45, so 0 comes back and no next link is written.
        int nextPageStart = getNextPageStart(start, count, totalResourceCount);
        // If the next page will be empty, we don't want a link to it
        if (nextPageStart != 0) {
            generator.writeStringField(NEXT, buildHrefToPageStub(uri, nextPageStart));
        }
    }
    
    private int getPrevPageStart(int start, int count) {
        // Clamped at 0, so start 5 with count 10 links back to 0.
        int prevStart = start - count;
        if (prevStart < 0) {
            prevStart = 0;
        }
        return prevStart;
    }
    
    private int getNextPageStart(int start, int count, long totalResourceCount) {
        if ((start + count) < totalResourceCount) {
            int nextPageStart = (start + count);
            return nextPageStart;
        }
        return 0;
    }
    
    /**
     * Keeps the request's other query parameters and replaces only start; replaceFirst drops the
     * first "/workflow" text found anywhere in the URL string, host included.
     */
    private String buildHrefToPageStub(UriInfo uri, int start) {
        URI userUri = uri. // the request URL
                getRequestUriBuilder().replaceQueryParam(START, start).build();
                // replace the start, which we calculate to change page
                
        // Remove the first "/workflow" segment from the href
        return userUri.toASCIIString().replaceFirst("/workflow", "");
    }
    
}
