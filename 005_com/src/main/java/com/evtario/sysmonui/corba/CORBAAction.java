/*
 * Serves a Struts request that shows the CORBA naming service tree and can first remove selected
 * bindings from it. perform reads the action parameter and runs delete when it is "delete". In
 * every case it then calls list, which asks CORBAManager for the name-service XML and stores it in
 * the session under ContextXML for the view. Problems are collected as ActionErrors rather than
 * thrown and saved on the request, and the "success" forward is returned whatever happened.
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

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.omg.CosNaming.NameComponent;

public final class CORBAAction extends N2bbAction {

    public ActionForward perform(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
     throws IOException, ServletException {

        String defaultAction = "corbaMaintenance";

        HttpSession session = request.getSession();
        String action = request.getParameter("action");

        // A missing or empty action falls back to corbaMaintenance, which, like any value other
        // than delete, only lists.
        if (action == null || action.equals("")) {
            action = defaultAction;
        }

        n2bbLog.debug("action... " + action);

        ActionErrors errors = new ActionErrors();
        try {
            if (action.equals("delete")) {
                // Deleting before listing means the XML stored in the session already leaves out
                // the bindings just removed.
                delete(errors, request);
                list(errors, session);
            }
            else {
                list(errors, session);
            }
        }
        catch(Exception e) {
            // Only exceptions that escape delete and list reach here, since both catch their own;
            // the page still forwards to success with a generic error.
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
            n2bbLog.error(e.getMessage(), e);
        }
        saveErrors(request, errors);
        return mapping.findForward("success");
    }

    private void list(ActionErrors errors, HttpSession session) {
        n2bbLog.debug("enter");
        try {
            CORBAManager mm = new CORBAManager();
            Source contextXML = mm.getContextXML();
            // Stored in the session rather than the request, so the tree stays available until the
            // next list replaces it.
            session.setAttribute("ContextXML", contextXML);
            n2bbLog.debug("contextXML... " + contextXML);
        }
        catch(N2bbException e) {
            n2bbLog.error("could not retreive XML - message... " + e.getMessage(), e);
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.corbaAction.listBindings"));
            // The N2bbException carries its own message key, which is added as a second error
            // after the generic listing error.
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
        }
        catch(Exception e) {
            n2bbLog.error("could not retreive XML - message... " + e.getMessage(), e);
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.corbaAction.listBindings"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
        }
    }

    private void delete(ActionErrors errors, HttpServletRequest request) {
        n2bbLog.debug("enter");
        try {
            String[] contextAndName = request.getParameterValues("contextAndName");
            // No contextAndName values means nothing was selected, and the method returns without
            // adding errors.
            if( contextAndName == null )
                return;

            for( int i = 0; i < contextAndName.length; ++i ) {
                // Only N2bbException is caught for each value, so a failure on one selection lets
                // the others still run. Any other exception, such as a value without '::' that
                // makes parts[1] out of range, leaves the loop and is reported by the outer
                // handler.
                try {
                    // each value has the form "<context>::<name>"
                    String[] parts = contextAndName[i].split("::");

                    // For example "::Svc.kind" splits into an empty context and "Svc.kind", giving
                    // one component, while "ctx::Svc" gives two components with the context first.
                    NameComponent[] nc = getNameComponent(parts[0], parts[1]);

                    OrbManager.getInstance().deleteBinding(nc);

                }
                catch (N2bbException e ) {
                    errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.corbaAction.delete"));
                    errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
                    n2bbLog.error("failed to delete - message... " + e.getMessage(), e);
                }
            }

        }
        catch(Exception e) {
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.corbaAction.delete"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
            n2bbLog.error(e.getMessage(), e);
        }

    }

    /**
     * Builds the CosNaming path for a binding. A null or blank context gives a one-element name
     * for a binding directly under the root; otherwise the path is the context followed by the
     * name, each split by getNC.
     */
    private NameComponent[] getNameComponent(String cxt, String name) {

        n2bbLog.debug("cxt... '" + cxt + "'");
        n2bbLog.debug("name... '" + name + "'");

        NameComponent[] nc = (NameComponent[])null;

        if( cxt == null || cxt.trim().equals("") ) {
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

    /**
     * Splits at the first dot into id and kind: "Svc.kind" gives id "Svc" and kind "kind", and
     * "a.b.c" gives id "a" and kind "b.c". A name with no dot, or with its first dot at index 0
     * such as ".x", becomes the whole id with an empty kind.
     */
    private NameComponent getNC(String name) {

        n2bbLog.debug("name... '" + name + "'");

        int i = name.indexOf(".");

        if( i > 0 ) {
            n2bbLog.debug("name id... '" + name.substring(0, i) + "'");
            n2bbLog.debug("name kind... '" + name.substring(i+1) + "'");
            return new NameComponent(name.substring(0, i), name.substring(i+1));
        }

        return new NameComponent(name, "");
    }
}
