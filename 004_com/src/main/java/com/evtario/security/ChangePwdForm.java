package com.evtario.security;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ChangePwdForm extends ActionForm {

	private Log n2bbLog = LogFactory.getLog(ChangePwdForm.class);
	private String action      = "add";
	private String password  = null;
	private String confirmPassword = null;

	public ChangePwdForm(){

	}

	public String getAction(){
		return this.action;
	}

	public String getPassword() {
		return (this.password == null) ? "" : this.password;
	}

	public String getConfirmPassword() {
		return (this.confirmPassword == null) ? "" : this.confirmPassword;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setPassword(String password ) {
		this.password = password;
	}

	public void setConfirmPassword(String confirmPassword ) {
		this.confirmPassword = confirmPassword;
	}

	public ActionErrors validate( ActionMapping mapping, HttpServletRequest request) {

		ActionErrors errors = new ActionErrors();

		try {

			// Make sure that a password is supplied.
			if (getPassword().equals("")) {
				errors.add("password",
						new ActionError("error.user.passwordRequired"));
			}
			
			// Make sure that the password is between 6 and 16 chars in length.
			if (getPassword().length() < 6 || getPassword().length() > 16) {
				errors.add("password",
					new ActionError("error.user.passwordLength"));
			}
			
			// Make sure that the password is not identical to the username.
			if (getPassword().equals(request.getRemoteUser())) {
				errors.add("password",
					new ActionError("error.user.passwordUserName"));
			} 


			// Make sure that a confirmed password is supplied.
			if (getConfirmPassword().equals("")) {
				errors.add("confirmPassword", new ActionError(
						"error.user.confirmPasswordRequired"));
			}

			// Make sure that the password and confirmed password are the same.
			if (!getPassword().equals(getConfirmPassword())) {
				errors.add("confirmPassword", new ActionError(
						"error.user.confirmPasswordPassword"));
			}
		} catch (Exception e) {
			errors.add("org.apache.struts.action.GLOBAL_ERROR",
					new ActionError("error.other.validation"));
			n2bbLog.error(e.getMessage(), e);
		}

		return errors;
	}
}
