package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.report.ReportCategory;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class represents the Form Bean for the Reports Page.
 * This class holds a collection Report categories and each category
 * is further accompanied by a list of Reports.
 */
public class ReportsForm extends BaseForm {
	private static final long serialVersionUID = 1L;
	//Define logger
	private static final Logger log = Logger.getLogger(ReportsForm.class);
	
	/**
	 * Stays null until set. Each category carries its own list of reports.
	 */
	private List<ReportCategory> reportCategories;
	/**
	 * The URL is stored and returned as given, without checks.
	 */
	private String reportsURL;
	public String getReportsURL() {
		return reportsURL;
	}

	public void setReportsURL(String reportsURL) {
		this.reportsURL = reportsURL;
	}

	public List<ReportCategory> getReportCategories() {
		return reportCategories;
	}

	public void setReportCategories(List<ReportCategory> reportCategories) {
		this.reportCategories = reportCategories;
	}
}
