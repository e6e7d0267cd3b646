/*
 * Finds the current user: the container's principal if it is set, otherwise a principal named by
 * the USER session attribute, otherwise null.
 */
package com.sysavio.workflow.web.util;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class to find the currently logged in principal
 */
public final class PrincipalFinder {

	private static final String USER = "USER";
	
	public static Principal current(final HttpServletRequest request){
		Principal principal = request.getUserPrincipal();
		if (principal == null){
			// getSession() creates a session when none exists yet.
			final String name = (String)request.getSession().getAttribute(USER);
			if (name != null){
				principal = new Principal(){
					@Override
					public String getName() {
						return name;
					}
					
				};
			}
		}
		return principal;
	}
	
}
