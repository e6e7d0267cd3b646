/*
 * Immutable Principal that pairs the user name returned by getName with the single sign-on token
 * given at construction and returned by getOAuthToken.
 */
package com.sysavio.workflow.web.security;

import java.security.Principal;

public class SSOPrincipal implements Principal{
	private String token;
	private String userName;
	
	public SSOPrincipal(String userName, String ssoToken){
		this.userName = userName;
		this.token = ssoToken;
	}
	
	public String getOAuthToken(){
		return this.token;
	}

	/**
	 * @see java.security.Principal#getName()
	 */
	@Override
	public String getName() {
		return this.userName;
	}

}
