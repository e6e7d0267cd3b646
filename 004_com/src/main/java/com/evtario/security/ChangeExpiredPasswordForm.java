package com.evtario.security;

/**
 * The form of the expired-password page: the password rules of {@link ChangePwdForm}, and the
 * user name re-entered by the user, which must match the logged-in user.
 */
public class ChangeExpiredPasswordForm extends ChangePwdForm {

	private String username = null;

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
