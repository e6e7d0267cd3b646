package com.sysavio.workflow.web.util;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * A report written to the HTTP response: the rows gathered in dataRows, the column header first,
 * then one row a record, sent as a download under fileName.
 */
public abstract class AbstractReportWriter {

    protected String fileName;

    protected List<List<String>> dataRows;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Sets the headers of the response that carries the report.
     */
    protected abstract void prepareResponse(HttpServletResponse response);

    /**
     * Adds the column header row.
     */
    protected abstract void buildColumns();

    /**
     * Adds the record rows and writes the report to the response.
     */
    protected abstract void buildReport();
}
