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

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.omg.CosNaming.NameComponent;

/**
 * Implementation of <strong>Action</strong> that lists the bindings of the
 * CORBA Name Service and deletes selected bindings.
 */
public final class CORBAAction extends N2bbAction {

    /**
     * Process a CORBA action.
     *
     * @param mapping The ActionMapping used to select this instance.
     * @param form The ActionForm (optional) bean for this request.
     * @param request The HTTP request we are processing.
     * @param response The HTTP response we are creating.
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    @Override
	public ActionForward execute (ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {
       final String defaultAction = "corbaMaintenance";

        HttpSession session = request.getSession();

        // get the requested action
        String action = request.getParameter("action");
        // A missing or empty action falls back to "corbaMaintenance", which, like any action other
        // than "delete", only lists the bindings.
        if (action == null || action.equals("")) {
            action = defaultAction;
        }
        n2bbLog.debug("action... "+action);

        // Set up to report any errors we find
        ActionErrors errors = new ActionErrors();

        try {
			// The list is rebuilt after deleting so that the page shows the bindings as they are
			// once the deletions are done.
			if (action.equals("delete")) {
				delete(errors, request);
				list(errors, session);
			}
			else {
                list(errors, session);
            }
		}
		catch (Exception e) {
			// Any failure is reported as a generic error, and the success page is still returned.
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
			n2bbLog.error(e.getMessage(), e);
            }

        saveErrors(request, errors);

        // Forward to success page
        return mapping.findForward("success");
        }


	private void list(ActionErrors errors, HttpSession session) {
		n2bbLog.debug("enter");

		try {
			Source contextXML = new CORBAManager().getContextXML();
			// The tree is kept in the session under "ContextXML" and replaced on every listing.
			session.setAttribute("ContextXML", contextXML);

			n2bbLog.debug("contextXML... "+contextXML);
		}
		catch (N2bbException e) {
			n2bbLog.error("could not retreive XML - message... "+e.getMessage(), e);
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.corbaAction.listBindings"));
			// The error code carried by the N2bbException is added as a second message key after
			// the generic listing error.
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
		}
		catch (Exception e) {
			n2bbLog.error("could not retreive XML - message... "+e.getMessage(), e);
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.corbaAction.listBindings"));
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
        }
        }

	private void delete(ActionErrors errors, HttpServletRequest request) {
		n2bbLog.debug("enter");

		try {
			String contextAndName[] = request.getParameterValues("contextAndName");
			// With no selected entries, nothing is deleted and no error is added.
			if(contextAndName == null) return;

			for(int i=0; i<contextAndName.length; i++) {
            try {
					// each entry has the form "context::name"
					String[] cxtName = contextAndName[i].split("::");
                // An entry without "::" yields a single element, so reading cxtName[1] throws; the
                // outer catch then stops the remaining deletions.
                OrbManager.getInstance().deleteBinding(getNameComponent(cxtName[0], cxtName[1]));
            }
				catch (N2bbException e) {
					errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.corbaAction.delete"));
					errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
					n2bbLog.error("failed to delete - message... "+e.getMessage(), e);
                }
            }
		}
		catch (Exception e) {
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.corbaAction.delete"));
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
			n2bbLog.error(e.getMessage(), e);
        }
    }

	private NameComponent[] getNameComponent(String cxt, String name) {
		n2bbLog.debug("cxt... '"+cxt+"'");
		n2bbLog.debug("name... '"+name+"'");

		NameComponent nc[] = null;
		// A blank context means the name is bound directly in the root context, so a one-component
		// name is built; otherwise the name is context then name.
		if(cxt==null || cxt.trim().equals("")) {
			nc = new NameComponent[1];
			nc[0] = getNC(name);
        }
        else {
			nc = new NameComponent[2];
			nc[0] = getNC(cxt);
			nc[1] = getNC(name);
        }
		return nc;
    }


	private NameComponent getNC(String name) {
		n2bbLog.debug("name... '"+name+"'");

		// "id.kind" is split into id and kind
		int i = name.indexOf(".");
		// A name starting with a dot (i == 0) or without a dot keeps the whole string as the id,
		// with an empty kind.
		if(i > 0) {
			n2bbLog.debug("name id... '"+name.substring(0, i)+"'");
			n2bbLog.debug("name kind... '"+name.substring(i+1)+"'");
			return new NameComponent(name.substring(0, i), name.substring(i+1));
        }
        else {
			return new NameComponent(name, "");
        }
    }
}
