/*
 * Handles the page a user reaches with a chpass_ principal after logging in with an expired
 * password. Without the save action, it queues the passwordExpired error and puts the real
 * username in the form before showing enterPassword. On save with a matching username, it changes
 * the password through SecurityManager and replaces the session with one holding the new username
 * and password. It then redirects to the page NotAuthorizedAction recorded, or goes home. A
 * username mismatch ends the session and goes home.
 */
package com.evtario.security;

import com.evtario.action.AbstractAction;
import com.sysavio.workflow.web.util.N2bbException;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeExpiredPasswordAction extends AbstractAction {

	public static final String CHPASS_PREFIX = "chpass_";
	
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

		Principal principal = request.getUserPrincipal();
		// Removes the first seven characters, the length of the chpass_ prefix that the realm
		// adds.
		String username = principal.getName().substring(CHPASS_PREFIX.length());
		
		ChangeExpiredPasswordForm editForm = (ChangeExpiredPasswordForm) form;
		
		if ( editForm.getAction().equals("save") ) {
			if ( (editForm.getUsername() != null) && username.equals( editForm.getUsername() ) ) {
				try {
					SecurityManager.getInstance().changeExpiredPassword(username, editForm.getPassword());
				} catch (IdenticalPasswordException e) {
					editForm.setPassword("");
					editForm.setConfirmPassword("");
					throw new N2bbException("error.userManager.passwordNotChanged");
				}
				
				HttpSession session = request.getSession();
				// originalURI is read before invalidate, because the old session and its
				// attributes are discarded.
				String originalURI = (String)session.getAttribute("originalURI");
				
				// start a fresh session holding the new credentials
				request.getSession().invalidate();

				session = request.getSession();
				session.setAttribute("username", username);
				session.setAttribute("password", editForm.getPassword());
				
				if ( originalURI != null ) {
					response.sendRedirect( response.encodeRedirectURL(originalURI) );
					return null;
				}
				return mapping.findForward("home");
			} else {
				request.getSession().invalidate();
				return mapping.findForward("home");
			}
			
		} else {
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.login.passwordExpired"));
	
			saveErrors(request, errors);
	
			editForm.setUsername(username);
		}

		return mapping.findForward("enterPassword");
	}

}
