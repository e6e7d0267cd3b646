/*
 * Handles a Struts dispatch by passing the whole request parameter map to a new SimulatorHandler,
 * then forwarding to the "simulateresponse" mapping; the form argument is not read.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.web.util.SimulatorHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SimulateResponseAction extends BaseDispatchAction {
	public ActionForward updateSimulatedMode(ActionMapping mapping, ActionForm actionform,HttpServletRequest request, HttpServletResponse response) throws Exception {
		final Map map = request.getParameterMap();
		final SimulatorHandler handler = new SimulatorHandler();
		handler.handle(map);
		return mapping.findForward("simulateresponse");
	}
}
