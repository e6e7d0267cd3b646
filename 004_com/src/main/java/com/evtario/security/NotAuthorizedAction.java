package com.evtario.security;

import com.evtario.action.AbstractAction;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NotAuthorizedAction extends AbstractAction {

	/**
	 * Perform any action logic.
	 * 
	 * @param mapping
	 *            The ActionMapping in context
	 * @param form
	 *            The ActionForm in context
	 * @param request
	 *            The HttpServletRequest in context
	 * @param response
	 *            The HttpServletResponse in context
	 */
	protected ActionForward executeAction(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		if ( request.getUserPrincipal() != null 
				&& request.getUserPrincipal().getName().startsWith(ChangeExpiredPasswordAction.CHPASS_PREFIX) ) {

			String originalURI = null;
			if (request instanceof ServletRequestWrapper) {
				ServletRequest servletRequest = ((ServletRequestWrapper)request).getRequest();

				if ( servletRequest instanceof HttpServletRequest )
					originalURI = ((HttpServletRequest)servletRequest).getRequestURI();
			}

			// remember the requested page unless it is the expired-password page itself
			if ( (originalURI != null) && (originalURI.indexOf("ExpiredPassword") == -1) ) {
				request.getSession().setAttribute("originalURI", originalURI);
			}
			return mapping.findForward("changeExpiredPassword");
		} else {
			return mapping.findForward("notAuthorized");
		}

	}

}
