/*
 * Base for Struts actions that turns any exception from a subclass's executeAction into a global
 * error and a fallback forward, so the exception does not reach the container. Subclasses
 * implement executeAction, and callers go through execute. It also offers helpers to save one
 * global message and to read an integer request parameter.
 */
package com.evtario.action;

import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.web.util.WebUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public abstract class AbstractAction extends Action
{
	protected static Logger log = Logger.getLogger(AbstractAction.class);
	
	
    /**
     * Template method that runs executeAction and returns its forward unchanged when it succeeds,
     * even if that forward is null.
     */
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    {
    	ActionForward forward = null;
    	
    	try
    	{
    		forward = executeAction(mapping, form, request, response);
    	}
    	catch(Exception ex)
    	{
    		ActionErrors errors = new ActionErrors();
    		ActionError error;
    		// An N2bbException carries its own message key as the error code; its message, when
    		// present, becomes the key's first argument.
    		if (ex instanceof N2bbException)
    		{
                N2bbException nex = (N2bbException)ex;
    			if (nex.getMessage() == null)
    				error = new ActionError(nex.getErrorCode());    				
    			else
    				error = new ActionError(nex.getErrorCode(), ex.getMessage());    				
    		}
    		else
    		{
    			// Other exceptions are logged under a generated ID, and the same ID is shown to
    			// the user with "error.unexpected", so a report can be matched to the log entry.
    			String id = WebUtil.getExceptionID();
    			log.error(id, ex);
    			error = new ActionError("error.unexpected", id);
    		}
    		
    		errors.add("org.apache.struts.action.GLOBAL_ERROR", error);
    		saveErrors(request, errors);
    		// Fallback order is the mapping's input, then "failure", then "message", then "home".
    		// A forward with no path counts as missing, and the result is null if "home" is absent
    		// too.
    		forward = mapping.getInputForward();
    		if(forward == null || forward.getPath() == null)
    		{
    			forward = mapping.findForward("failure");
    			if(forward == null || forward.getPath() == null)
    			{
        			forward = mapping.findForward("message");
        			if(forward == null || forward.getPath() == null)
        				forward = mapping.findForward("home");
    			}
    		}
    	}
    	
    	return forward;
    }

    protected abstract ActionForward executeAction(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception;
    
    protected void saveGlobalMessage(String messageKey, HttpServletRequest request)
    {
        ActionMessages messages = new ActionMessages();
        messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(messageKey));
        // saveMessages stores this set on the request, replacing any messages saved earlier in the
        // same request.
        saveMessages(request, messages);
    }
    
    protected void saveGlobalMessage(String messageKey, String[] parameters, HttpServletRequest request)
    {
        ActionMessages messages = new ActionMessages();
        messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(messageKey, parameters));
        saveMessages(request, messages);
    }
    
	/**
	 * Returns null when the parameter is missing or not an integer, because new Integer(null) and
	 * new Integer("abc") both throw; "12" gives 12.
	 */
	protected Integer getInteger(HttpServletRequest request, String parameterName)
	{
		try
		{
			return new Integer(request.getParameter(parameterName));
		}
		catch(Exception ex)
		{
			return null;
		}
	}
}
