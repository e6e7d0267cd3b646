/*
 * Struts dispatch action whose getHelp method only returns the mapping's "success" forward; it
 * reads nothing from the form or request.
 */
package com.sysavio.workflow.web.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HelpAction extends BaseDispatchAction {
	private static final String FORWARD = "success";

	public ActionForward getHelp(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		return mapping.findForward(FORWARD);
	}

}
