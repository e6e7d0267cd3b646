/*
 * Writes paging metadata for a list response into a JSON object the caller has already opened on
 * the generator: the total, the requested start and count, and links to the first, previous and
 * next pages. The total comes from the paging info when the parameters are filtered, and otherwise
 * from the size of the collection passed in. Each link reuses the current request URI with only
 * the start query parameter replaced, so the other query parameters carry over.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import javax.ws.rs.core.UriInfo;

public class ListTransformer {
    private static final String START =  "start";
    private static final String COUNT =  "count";
    private static final String FIRST =  "first";
    private static final String PREV  =  "prev";
    private static final String NEXT  =  "next";
    private static final String TOTAL =  "total";

    public void setPagingParameters(Collection<? > resources,
            ListParameters parameters, JsonGenerator generator, UriInfo uri)
            throws IOException {
        int start = parameters.getStartIndex();
        int count = parameters.getCount();
        long totalResourceCount;
        if (parameters.isFiltered()) {
            totalResourceCount = parameters.getPagingInfo().getTotalRecords();
        } else {
            totalResourceCount = resources.size();
        }

        generator.writeNumberField(TOTAL, totalResourceCount);
        generator.writeNumberField(START, start);
        generator.writeNumberField(COUNT, parameters.getCount());

        // Example: start 20, count 10 and total 45 give first at 0, prev at 10 and next at 30. At
        // start 0, neither first nor prev is written.
        if (start > 0) {
            generator.writeStringField(FIRST, buildHrefToPageStub(uri, 0));
            generator.writeStringField(PREV,
                    buildHrefToPageStub(uri, getPrevPageStart(start, count)));
        }
        // A return of 0 means there is no further page, so next is omitted. With start 40, count
        // 10 and total 45, the sum 50 is not below 45.
        int nextPageStart = getNextPageStart(start, count, totalResourceCount);
        if (nextPageStart != 0) {
            generator.writeStringField(NEXT,
                    buildHrefToPageStub(uri, nextPageStart));
        }
    }

    private int getPrevPageStart(int start, int count) {
        // Clamped so that start 5 with count 10 links back to 0 rather than -5.
        int prevStart = start - count;
        if (prevStart < 0) {
            prevStart = 0;
        }
        return prevStart;
    }

    private int getNextPageStart(int start, int count, long totalResourceCount) {
        if (start + count < totalResourceCount) {
            int nextPageStart = start + count;
            return nextPageStart;
        } else {
            return 0;
        }
    }

    private String buildHrefToPageStub(UriInfo uri, int start)
    {
        // replaceQueryParam drops any existing start values and keeps the other query parameters;
        // toASCIIString percent-encodes any non-ASCII characters.
        URI userUri = uri.getRequestUriBuilder().replaceQueryParam(START, start).build();
        return userUri.toASCIIString();
    }
}
