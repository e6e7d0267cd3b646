/*
 * Keeps a report's title and the catalog, name and version that locate it, as four plain strings.
 */
package com.sysavio.workflow.web.report;

import java.io.Serializable;

/**
 * A report of the reporting server: its title and where it is found (catalog, name, version).
 */
public class Report implements Serializable {

    /**
     * None of the setters checks or derives anything, so each field stays null until it is set.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String catalogName;
    private String reportName;
    private String reportVersion;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportVersion() {
        return reportVersion;
    }

    public void setReportVersion(String reportVersion) {
        this.reportVersion = reportVersion;
    }
}
