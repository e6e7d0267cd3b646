package com.evtario.action;

import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.web.util.WebUtil;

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
 * Base Struts action that turns any exception from executeAction into a global error message and
 * sends the user to a page, rather than letting the exception propagate.
 */
public abstract class AbstractAction extends Action
{
	protected static Logger log = Logger.getLogger(AbstractAction.class);

    @Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		try 
		{
			return executeAction(mapping, form, request, response);
		} 
		catch (Exception ex) 
		{
			ActionErrors errors = new ActionErrors();
			ActionMessage error;

			// Application exceptions carry their own message key. Their text, if any, becomes the
			// single argument to that key.
			if (ex instanceof N2bbException) {
				N2bbException nex = (N2bbException) ex;

				if (nex.getMessage() == null) {
                    error = new ActionMessage(nex.getErrorCode());
                } else {
					error = new ActionMessage(nex.getErrorCode(), ex.getMessage());
                }
			} else {
                // Other exceptions are logged under a generated ID. The same ID is shown to the
                // user, so a report can be matched to the log entry.
                String id = WebUtil.getExceptionID();
                log.error(id, ex);
                error = new ActionMessage("error.unexpected", id);
            }

			errors.add(ActionErrors.GLOBAL_MESSAGE, error);
			saveErrors(request, errors);

			ActionForward forward = mapping.getInputForward();

			// Fallback order is the input page, then the "failure", "message" and "home" forwards,
			// and the first one with a path wins. If none has a path, the last lookup result is
			// returned, which may be null.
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
	}

    protected abstract ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception;

	/**
	 * Save a global message in the specified request so that it appears in 
	 * &lt;html:errors/&gt; and &lt;html:messages/&gt; custom tags.
	 * 
	 * @param messageKey Key of the message to be saved
	 * @param request Servlet request we are processing
	 */
	protected void saveGlobalMessage(String messageKey, HttpServletRequest request) {
		ActionMessages messages = new ActionMessages();
		messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(messageKey));
		saveMessages(request, messages);
	}
	
	
	/**
	 * Save a global message in the specified request so that it appears in 
	 * &lt;html:errors/&gt; and &lt;html:messages/&gt; custom tags, with the
	 * specified parameters are included within the text of the message.
	 * 
	 * @param messageKey Key of the message to be saved
	 * @param parameters Parameters to replace in the message text
	 * @param request Servlet request we are processing
	 */
	protected void saveGlobalMessage(String messageKey, String[] parameters, HttpServletRequest request) {
		ActionMessages messages = new ActionMessages();
		messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(messageKey, parameters));
		saveMessages(request, messages);
	}
	

	/**
	 * Gets a request parameter and converts the string to an Integer. If
	 * the conversion fails (for whatever reason) then null is returned.
	 *
	 * @param request The request
	 * @param parameterName The parameter name
	 * @return The integer, or null if the conversion fails
	 */
	protected Integer getInteger(HttpServletRequest request, String parameterName) {
		// A missing parameter and non-numeric text both end up as null here.
		try {
			return new Integer(request.getParameter(parameterName));
		}
		catch (Exception ex) {
			return null;
		}
	}
}
