package com.sysavio.workflow.api.model.resource;

import java.util.List;

/**
 * The Class ResourceListResponse.
 */
public class ResourceListResponse {

    /**
     * The total.
     */
    private Integer total;
    
    /**
     * The count.
     */
    private Integer count;
    
    /**
     * The items.
     */
    private List<Resource> items;
    
    /**
     * The prev page token.
     */
    private String prevPageToken;
    
    /**
     * The next page token.
     */
    private String nextPageToken;
    
    /**
     * Instantiates a new resource list response.
     *
     * @param items the items
     * @param total the total
     * @param count the count
     */
    public ResourceListResponse(List<Resource> items, Integer total, Integer count) {
        // With this constructor both page tokens stay null, so both token getters return null.
        this.items = items;
        this.total = total;
        this.count = count;
    }

    /**
     * Instantiates a new resource list response.
     *
     * @param items the items
     * @param total the total
     * @param count the count
     * @param prevPageToken the prev page token
     * @param nextPageToken the next page token
     */
    public ResourceListResponse(List<Resource> items, Integer total, Integer count,
            String prevPageToken, String nextPageToken) {
        // The list is stored by reference, not copied, so later changes by the caller show through
        // getItems().
        this.items = items;
        this.total = total;
        this.count = count;
        this.prevPageToken = prevPageToken;
        this.nextPageToken = nextPageToken;
    }

    /**
     * Gets the total.
     *
     * @return the total
     */
    public Integer getTotal() {
        // The value is boxed and may be null, and unboxing a null result into an int throws
        // NullPointerException.
        return total;
    }
    
    /**
     * Gets the count.
     *
     * @return the count
     */
    public Integer getCount() {
        return count;
    }

    /**
     * Gets the items.
     *
     * @return the items
     */
    public List<Resource> getItems() {
        return items;
    }
    
    /**
     * Gets the prev page token.
     *
     * @return the prev page token
     */
    public String getPrevPageToken() {
        return prevPageToken;
    }
    
    /**
     * Gets the next page token.
     *
     * @return the next page token
     */
    public String getNextPageToken() {
        return nextPageToken;
    }
    
}
