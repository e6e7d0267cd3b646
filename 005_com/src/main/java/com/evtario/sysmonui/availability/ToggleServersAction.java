/*
 * Flips the requested state of one server through AvailabilityFacade, posts a starting or stopping
 * message and forwards to "success".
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

public class ToggleServersAction extends AbstractAction {

    private static final Log log = LogFactory.getLog("n2bbLog");

    /***************************************************************************
     ***************************************************************************
           M E T H O D                                       D E F I N I T I O N
     ***************************************************************************
    **************************************************************************/
    protected ActionForward executeAction(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {

        String serverName = request.getParameter("serverName");
        String currentReqState = request.getParameter("currentReqState");

        // If either parameter is missing, nothing is requested and no message is saved.
        if(serverName != null && currentReqState != null) {
            try {
                // Only a current state of 1 maps to 0; any other number maps to 1, e.g. "0" or "2"
                // gives 1. A non-numeric state throws NumberFormatException, which is swallowed
                // below, so nothing is sent and the action still forwards to success.
                int newReqState = (Integer.parseInt(currentReqState) == 1) ? 0 : 1;
                // A failed request throws N2bbException, which is not caught here and leaves this
                // method before any message is saved.
                AvailabilityFacade.getInstance().requestServerState(serverName, newReqState);

                // The message key follows the new state, e.g. 1 gives "sysmonui.server.starting",
                // with the server name as its argument.
                String key = "sysmonui.server." + ((newReqState == 1) ? "starting" : "stopping");
                saveGlobalMessage(key, new String[]{serverName}, request);
            } catch(NumberFormatException e) {
            }
        }

        return (mapping.findForward("success"));

    }   //  end executeAction()
}
