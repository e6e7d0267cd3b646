/*
 * Loads one server, named by the "name" request parameter, for an edit page and puts it in request
 * scope with the hosts AvailabilityFacade offers for it. A null lookup adds a not-found message
 * and forwards to "failure"; otherwise it forwards to "success".
 */
package com.evtario.sysmonui.availability;

import com.evtario.action.AbstractAction;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class EditServerAction extends AbstractAction {
	private static final Log log = LogFactory.getLog("n2bbLog");

	protected ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ActionErrors errors = new ActionErrors();
		String name = request.getParameter("name");
		if (name != null) {
			ServerBean server = AvailabilityFacade.getInstance().getServer(name);
			request.setAttribute("server", server);
			
			List newHosts = AvailabilityFacade.getInstance().getAvailableHosts(server);
			request.setAttribute("newHosts", newHosts);
			
			// Both request attributes are set before this check, so on a miss "server" holds null.
			if (server == null)
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("sysmonui.error.server.notFound"));
		}
		if (!errors.isEmpty())
			saveErrors(request, errors);

		// The forward depends only on errors, so a request with no name parameter sets nothing and
		// still goes to "success".
		if (errors.isEmpty())
			return mapping.findForward("success");
		else
			return mapping.findForward("failure");
	}
}
