package com.sysavio.workflow.web.actions;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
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
 * Extension to handle 'global' exceptions.
 */
public abstract class AbstractAction extends Action {
  
  protected static Logger log = new TitleWoContextLogger (Logger.getLogger(AbstractAction.class));
  
  /**
   * Global exception handler to capture any exception that may be thrown by a specialized
   * action.execute () implementation.  That execute () implementation now should implement
   * executeAction ().
   */
  public ActionForward execute(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) 
    throws Exception {
    
    try {
      // Delegate the request to the specialized implementation
      return executeAction (mapping, form, request, response);
    }
    catch (Exception ex) {
      // Something went wrong, set up an error and forward to input
      ActionErrors errors = new ActionErrors();
      ActionMessage error;
      // An N2bbException carries a user-facing error. Its error code is the message resource key,
      // and its message, when present, becomes the first placeholder. Nothing is logged for it.
      if (ex instanceof N2bbException) {
        N2bbException nex = (N2bbException) ex;
        if (nex.getMessage() == null) {
          error = new ActionMessage(nex.getErrorCode());
        }
        else {
          error = new ActionMessage(nex.getErrorCode(), ex.getMessage());
        }
      }
      else {
        // Unexpected error
        String id = WebUtil.getExceptionID();
        log.error(id, ex);
        error = new ActionMessage("error.unexpected", id);
      } 
      errors.add (ActionErrors.GLOBAL_MESSAGE, error);
      saveErrors(request, errors);
      // The fallback order is the input forward, then "failure", then "message", then "home". A
      // forward is used only if it exists and has a path. If "home" also fails to resolve,
      // whatever findForward returned for it is passed back unchanged.
      ActionForward forward = mapping.getInputForward ();
      if (forward == null || forward.getPath () == null) {
        forward = mapping.findForward ("failure");
        if (forward == null || forward.getPath () == null) {
          forward = mapping.findForward ("message");
          if (forward == null || forward.getPath () == null) {
            forward = mapping.findForward ("home");
          }
        }
      }
      return forward;
    }
  }
  
  /**
   * Subclasses implement this instead of execute. Any exception thrown here becomes a global error
   * and a forward, so it never reaches the container.
   */
  protected abstract ActionForward executeAction(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
      throws Exception; 
  
  /**
   * A new ActionMessages is saved on each call, so it replaces messages saved earlier in the
   * request.
   */
  protected void saveGlobalMessage(String messageKey, HttpServletRequest request){
      ActionMessages messages = new ActionMessages();
      messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(messageKey));
      saveMessages( request, messages ); 
  }
  
  protected void saveGlobalMessage(String messageKey, String[] parameters, HttpServletRequest request){
      ActionMessages messages = new ActionMessages();
      messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(messageKey, parameters));
      saveMessages( request, messages ); 
  }
  
  /**
   * Converts a request parameter, in String form, to an Integer.
   * This method is intended to be "fault tolerant", in that it will trap an input 
   * string that is non-numeric or missing and return null.
   * 
   * @param request
   * @param parameterName
   * @return The Integer value, or null if there was any problem.
   */
  protected Integer getInteger(HttpServletRequest request, String parameterName) {
    Integer intMinPriority;
    try {
      // A missing parameter, non-digits, surrounding spaces or a value outside the int range all
      // throw here, and all give null.
      intMinPriority = new Integer(request.getParameter(parameterName));
    }
    catch (Exception ex) {
      // Any mis-formatted or missing number results in null
      intMinPriority = null;
    }
    return intMinPriority;
  }
   
}
