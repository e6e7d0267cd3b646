package com.evtario.sysmonui.alerts;

import com.evtario.action.AbstractAction;
import com.sysavio.workflow.web.util.N2bbException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public final class ModifyAlertsAction extends AbstractAction {

	// ------------------------------------------------------- Public Methods
	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it).
	 * Return an <code>ActionForward</code> instance describing where and how
	 * control should be forwarded.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 */
	public ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		ActionErrors errors = new ActionErrors();
		String method = request.getParameter("method");
		// Defaulting to an empty string lets the equals test run without a null check.
		if (method == null)
			method = "";
		String[] ids = request.getParameterValues("ids");
		// Only a "delete" request with at least one id changes anything; any other request just
		// forwards to "success".
		if (ids != null) {
			if (method.equals("delete"))
				delete(ids, errors);
		}
		if (!errors.isEmpty())
			saveErrors(request, errors);
		return mapping.findForward("success");
	}

	// -------------------------------------------------------- Private Methods
	private void delete(String[] ids, ActionErrors errors) {

		// Each identifier is tried on its own, so one failed delete does not stop the others.
		for (int i = 0; i < ids.length; i++) {
			String identifier = ids[i];
			try {
				AlertManager.deleteAlert(identifier);
			} 
			catch (N2bbException e) {
				// Adds a message naming the alert, followed by the underlying error code.
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.listAlertsAction.delete", identifier));
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(e.getErrorCode()));
			}
		}
	}
}
