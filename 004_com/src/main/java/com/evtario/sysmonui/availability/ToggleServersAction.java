/*
 * Reads a server name and its current requested state from the request, asks the availability
 * facade to move the server to the opposite state, and posts a global message naming the server;
 * every path then forwards to "success".
 */
package com.evtario.sysmonui.availability;

import com.evtario.action.AbstractAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Initiates state change for a server
 */
public class ToggleServersAction extends AbstractAction {

    private static final Log log = LogFactory.getLog("n2bbLog");

    @Override
    protected ActionForward executeAction(ActionMapping mapping, ActionForm form, 
        HttpServletRequest request, HttpServletResponse response) throws Exception {

        String serverName = request.getParameter("serverName");
        String currentReqState = request.getParameter("currentReqState");

        // If either parameter is missing, nothing is requested and no message is saved.
        if (serverName != null && currentReqState != null) {
            // A non-numeric state such as "abc" fails parsing before the facade call, so neither
            // request nor message happens.
            try {
                // a current state of 1 is switched to 0, any other state to 1
                int newReqState = Integer.parseInt(currentReqState)==1 ? 0 : 1;
                AvailabilityFacade.getInstance().requestServerState(serverName, newReqState);

				// For example, a current state of "1" gives 0 and the key
				// "sysmonui.server.stopping".
				String key = "sysmonui.server." + (newReqState==1 ? "starting" : "stopping");
                saveGlobalMessage(key, new String[]{serverName}, request);
            }
            catch (NumberFormatException e) {;}
        }

        return mapping.findForward("success");
    }
}
