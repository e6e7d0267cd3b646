/*
 * Groups reports under a name. The list starts empty and getReports returns that list itself, so
 * adding to it changes the category, while setReports replaces it, null included.
 */
package com.sysavio.workflow.web.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of reports on the reports page.
 */
public class ReportCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<Report> reports = new ArrayList<Report>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Report> getReports() {
        return reports;
    }

    public void setReports(List<Report> reports) {
        this.reports = reports;
    }
}
