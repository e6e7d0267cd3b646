package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature;

/**
 * Determines whether the table should be paged or not and if so, provides a
 * generic interface for communicating with the page count and next button
 * including support for navigating between pages and returning the number of
 * records in the dataset.
 */
public interface PageFeature extends Feature {

    /**
     * @return The default page size.
     */
    int getDefaultPageSize();

    /**
     * @return The current page number.
     */
    int getPageNumber();

    /**
     * Sets the current page number.
     * @param pageNumber The page number, greater than 0.
     */
    void setPageNumber(int pageNumber);

    /**
     * @return The page size.
     */
    int getPageSize();

    /**
     * Sets the number of records to display on each page.
     * @param pageSize The page size.
     */
    void setPageSize(int pageSize);

    /**
     * @return The total number of records in the table.
     */
    int getRecordCount();
    
    /**
     * Sets the total number of records in the table.
     * @param recordCount The number of records.
     */
    void setRecordCount(int recordCount);
    
    /**
     * @return An array of page sizes the user can choose from.
     */
    int[] getPageSizes();
}
