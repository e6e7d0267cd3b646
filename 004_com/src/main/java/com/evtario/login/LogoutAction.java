package com.evtario.login;

import com.evtario.action.N2bbAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class is responsible for logout of a user.
 * After logout the session object gets invalidated
 * and the "success" forward is returned.
 */

public final class LogoutAction extends N2bbAction {

	/**
	 * getSession() creates a session if none exists, so there is always one to invalidate.
	 */
	public ActionForward execute(ActionMapping mapping,
								ActionForm form,
								HttpServletRequest request,
								HttpServletResponse response)
		throws IOException, ServletException {

		n2bbLog.debug("Before logout");
        HttpSession session = request.getSession();
        // Discards every session attribute, including the credentials stored by HomeAction.
        session.invalidate();
        return mapping.findForward("success");
    }
}
