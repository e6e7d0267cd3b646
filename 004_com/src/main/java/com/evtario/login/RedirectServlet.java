/*
 * Handles POSTs by copying the container's session ID into a cookie named SSOSESSIONID and
 * redirecting the browser to a fixed page.
 */
package com.evtario.login;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Sets the SSO session cookie and redirects the request.
 */

public class RedirectServlet extends HttpServlet 
{
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException 
	{
		System.out.println("I am here");
		HttpSession session = request.getSession();
		// getSession creates a session if none exists, so an ID is always available.
		String strSessionId = session.getId();
		
		Cookie ssoCookie = new Cookie("SSOSESSIONID",strSessionId);
		// Path "/" makes the browser send the cookie with requests to every path on the host, not
		// just this web app.
		ssoCookie.setPath("/");
		response.addCookie(ssoCookie);
		
		System.out.println("Added cookie to response");
		String strRedirect = "/testflow/index.jsp";
		response.sendRedirect(strRedirect);
	}
	
	 /**
	  * Static and synchronized on the class; it sets the context attribute "user-name" to a fixed
	  * value.
	  */
	 public static synchronized void storeDataInContext(ServletContext context, String sessionid,
			Vector userroles) 
	 {
		 System.out.println("before setting into context");
		 context.setAttribute("user-name", "user1");
	 }

}
