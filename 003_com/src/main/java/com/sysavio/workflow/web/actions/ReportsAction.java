/*
 * Struts dispatch action that copies the report application's base URL and its report categories
 * from the shared ReportConfig instance into a ReportsForm, then forwards to the reports list
 * view.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.web.formbeans.ReportsForm;
import com.sysavio.workflow.web.report.ReportCategory;
import com.sysavio.workflow.web.report.ReportConfig;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReportsAction extends BaseDispatchAction {
	private static final String REPORTS_LIST = "ToReportsList";
	
	/**
	 * Prepare the URL to the reports app
	 */
    public ActionForward getReportsList(ActionMapping mapping, ActionForm form,
                    HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
    	// The action must be mapped to a ReportsForm, or this cast throws ClassCastException.
    	ReportsForm reportsForm = (ReportsForm) form;
    	
    	// Prepare the url to point to the report application
    	
    	String reportsURL = ReportConfig.getStaticInstance().getReportsURL();
    	List <ReportCategory> rcs = ReportConfig.getStaticInstance().getReportCategories();
    	
    	reportsForm.setReportsURL(reportsURL);
    	reportsForm.setReportCategories(rcs);

        // The target page is whatever the Struts mapping defines under this forward name.
        return mapping.findForward(REPORTS_LIST);
    }
    
}
