package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.web.util.N2bbException;
import com.sysavio.workflow.web.util.WebUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Base for Struts actions. Subclasses do the work in executeAction; any exception it throws
 * becomes one global error message, and the user is sent back through a fallback forward.
 */
public abstract class AbstractAction extends Action {

    protected static Logger log = Logger.getLogger(AbstractAction.class);

    // execute() just handles exceptions and forwarding. An abstract executeAction() is used
    // to do the actual work.
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        try {
            return executeAction(mapping, form, request, response);
        } catch (Exception ex) {
            ActionErrors errors = new ActionErrors();
            ActionMessage error;

            if (ex instanceof N2bbException) {
                N2bbException nex = (N2bbException)ex;
                // An N2bbException's error code is the message key. Its message, when present, is
                // passed as the only message argument.
                error = nex.getMessage() == null ? new ActionMessage(nex.getErrorCode()) : new ActionMessage(nex.getErrorCode(), ex.getMessage());
            } else {
                // Other exceptions are logged under a generated ID, and the same ID is shown to
                // the user so the log entry can be matched.
                String id = WebUtil.getExceptionID();
                log.error(id, ex);
                error = new ActionMessage("error.unexpected", id);
            }
            errors.add(ActionErrors.GLOBAL_MESSAGE, error);
            saveErrors(request, errors);
        }

        // Only reached after an exception, since success returns inside the try. Lookup order is
        // input, "failure", "message", "home". A forward with a null path counts as missing, but
        // the "home" result is returned unchecked.
        ActionForward forward = mapping.getInputForward();

        if (forward == null || forward.getPath() == null) {
            forward = mapping.findForward("failure");

            if (forward == null || forward.getPath() == null) {
                forward = mapping.findForward("message");
                
                if (forward == null || forward.getPath() == null) {
                    forward = mapping.findForward("home");
                }
            }
        }
        return forward;
    }

    /**
     * Executes the action.
     *
     * @param mapping      The Action mapping
     * @param form         The ActionForm combining all request data.
     * @param request      The request
     * @param response     The response
     * @return the action forward
     * @throws Exception
     *             if this method cannot complete successfully
     */
    protected abstract ActionForward executeAction(ActionMapping mapping,
                                                   ActionForm form, HttpServletRequest request,
                                                   HttpServletResponse response) throws Exception;

    /**
     * Save a single statically known global message using struts resource bundle.
     *
     * @param messageKey the message key (must be exist in the resource bundle).
     * @param request    the http request.
     */
    protected void saveGlobalMessage(String messageKey, HttpServletRequest request)
    {
        ActionMessages messages = new ActionMessages();
        messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(messageKey));
        saveMessages(request, messages);
    }
    
    /**
     * Save a single statically known global message using struts resource bundle.
     * @param messageKey the message key (must be exist in the resource bundle)
     * @param parameters string array with variable parameters to pass to the message
     * @param request the http request       
     */
    protected void saveGlobalMessage(String messageKey, String[] parameters, HttpServletRequest request)
    {
    	 ActionMessages messages = new ActionMessages();
    	 messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(messageKey, parameters));
    	 saveMessages(request, messages);
    }
    
	/**
	 * Returns null when the parameter is missing or not an integer, so callers must handle null
	 * instead of an exception.
	 */
	protected Integer getInteger(HttpServletRequest request, String parameterName) {
        try {
        	return new Integer(request.getParameter(parameterName));
        } catch (Exception ex) {
        	return null;
        }
	}
}
