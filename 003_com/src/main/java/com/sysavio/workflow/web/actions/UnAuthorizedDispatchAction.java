package com.sysavio.workflow.web.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class UnAuthorizedDispatchAction extends DispatchAction {
    
    /** Logger for UnAuthorizedDispatchAction. */
    private static final Logger logger = Logger.getLogger(UnAuthorizedDispatchAction.class);
    
    private static final String ACCESS_DENIED = "accessDenied";

    /**
     * This method logs a warning for unauthorized access and forwards to the
     * access denied page.
     * 
     * @param actionMapping
     * @param actionForm
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     * 
     */
    public ActionForward unAuthorizedAccess(ActionMapping  actionMapping,
                                            ActionForm     actionForm,
                                            HttpServletRequest request,
                                            HttpServletResponse response) throws Exception {
        logger.warn("Access is denied.");
        return actionMapping.findForward(ACCESS_DENIED);
     }
  
}
