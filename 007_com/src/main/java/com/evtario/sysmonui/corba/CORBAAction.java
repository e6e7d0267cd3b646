/*
 * Lists and deletes bindings in the CORBA naming service for a maintenance page. The "action"
 * parameter picks the path: "delete" removes each selected binding and then lists again, while any
 * other value, or none, only lists. Listing stores the naming context as an XML Source in the
 * session under ContextXML. Errors from each step are collected and saved, and the "success"
 * forward is returned either way.
 */
package com.evtario.sysmonui.corba;

import com.evtario.action.N2bbAction;
import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.OrbManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Source;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.omg.CosNaming.NameComponent;

public final class CORBAAction extends N2bbAction {

	public ActionForward perform(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		
		String defaultAction = "corbaMaintenance";
		HttpSession session = request.getSession();
		String action = (String) request.getParameter( "action" );
		if (action == null || action.equals(""))
			action = defaultAction;		
				
		n2bbLog.debug("action... "+action);
		
   	    ActionErrors errors = new ActionErrors();
   	    try {
	   		if (action.equals("delete")) {
	   			// Listing runs after the deletes so the XML in the session no longer shows the
	   			// removed bindings.
	   			delete(errors, request); 	        			    			
	   			list(errors, session);
	   		}
	   		else
	   			list(errors, session);
   	    } 
        catch (Exception e) {
        	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.other")); 
        	n2bbLog.error( e.getMessage(), e);
        }

		// Called even when errors is empty.
		saveErrors(request, errors);
		return mapping.findForward("success");
    }
   	   
		
	private void list(ActionErrors errors, HttpSession session) {
		n2bbLog.debug("enter");
		try { 			
			Source contextXML = new CORBAManager().getContextXML();
			session.setAttribute("ContextXML", contextXML);
			n2bbLog.debug("contextXML... "+contextXML);
			
		} catch (N2bbException e) {
			// For an N2bbException the second message is its error code; other exceptions below
			// get the generic "error.other" key instead.
			n2bbLog.error("could not retreive XML - message... "+e.getMessage(), e);
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.corbaAction.listBindings" )); 
        	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(e.getErrorCode())); 
		}
		catch (Exception e) {
			n2bbLog.error("could not retreive XML - message... "+e.getMessage(), e);
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.corbaAction.listBindings" )); 
        	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.other")); 
		}
	}
	
	private void delete( ActionErrors errors, HttpServletRequest request) {
			n2bbLog.debug("enter");
			try {
	    		String[] contextAndName = request.getParameterValues( "contextAndName" );
	    		
	    		if( contextAndName == null )
	    			return;
				for( int i=0; i<contextAndName.length; i++ ) {
					try {
						// Each value is read as "context::name". For example, "apps::Svc.kind"
						// gives ["apps", "Svc.kind"], and "::Svc" gives an empty context, which
						// leads to a one-part path. A value with no "::" gives a one-element
						// array, so cxtName[1] throws. That exception is not an N2bbException, so
						// it reaches the outer catch and the remaining entries are skipped.
						String[] cxtName = contextAndName[i].split("::");
	    				OrbManager.getInstance().deleteBinding(getNameComponent( cxtName[0], cxtName[1] ));
			    	} catch( N2bbException e ) {
			    		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.corbaAction.delete" )); 
			        	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(e.getErrorCode())); 
			        	n2bbLog.error("failed to delete - message... "+e.getMessage(), e);
			    	}			    
			    }
	        } 
	        catch (Exception e) {
	        	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.corbaAction.delete" )); 
	        	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.other")); 
	        	n2bbLog.error( e.getMessage(), e);
	        }	
	}
	
	
	/**
	 * A non-blank context gives the two-part path [context, name]. A null or blank context, for
	 * example "  ", gives only [name].
	 */
	private NameComponent[] getNameComponent( String cxt, String name ) {
		n2bbLog.debug("cxt... '"+cxt+"'");
		n2bbLog.debug("name... '"+name+"'");
		NameComponent[] nc = null;

    	if( cxt != null && !cxt.trim().equals("")) {
	        nc = new NameComponent[2];
	        nc[0] = getNC(cxt);
	        nc[1] = getNC(name);
	    } 
	    else {
	    	nc = new NameComponent[1];
	    	nc[0] = getNC(name);
	    } 
    	    
	    return nc;
	    	
	}
	
	/**
	 * Splits at the first dot into id and kind: "Svc.kind.x" becomes id "Svc" and kind "kind.x".
	 * With no dot, or a dot at index 0 as in ".x", the whole string is the id and the kind is
	 * empty.
	 */
	private NameComponent getNC(String name) {
		n2bbLog.debug("name... '"+name+"'");
		int i = name.indexOf(".");
        if( i>0 ) {
        	n2bbLog.debug("name id... '"+name.substring(0, i)+"'");
        	n2bbLog.debug("name kind... '"+name.substring(i+1)+"'");
        	return new NameComponent( name.substring(0, i), name.substring(i+1));
        } else {
        	return new NameComponent( name, "" );
        }
	}

}
