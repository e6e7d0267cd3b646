/*
 * Passes every request parameter to a new SimulatorHandler and then forwards to
 * "simulateresponse".
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.web.util.SimulatorHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SimulateResponseAction extends BaseDispatchAction 
	{
	public SimulateResponseAction()
		{
		super();
		} // End of constructor...

	
	public ActionForward updateSimulatedMode( ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
		HttpServletResponse response ) throws Exception
	{
		// Under the Servlet API each parameter name maps to an array of all its submitted values.
		final Map<?, ?> parameters = request.getParameterMap();

		SimulatorHandler simulator = new SimulatorHandler();
		simulator.handle( parameters );

		return mapping.findForward( "simulateresponse" );
	} // End of updateSimulatedMode...


}
