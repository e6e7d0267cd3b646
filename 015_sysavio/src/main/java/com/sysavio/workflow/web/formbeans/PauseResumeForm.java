/*
 * Form bean carrying one authentication flag that starts as true; reset does nothing, so the flag
 * keeps whatever value was last set.
 */
package com.sysavio.workflow.web.formbeans;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import org.apache.log4j.Logger;

public class PauseResumeForm extends BaseForm {
	private static final long serialVersionUID = 1L;
	private static final Logger log = new TitleWoContextLogger(Logger.getLogger(PauseResumeForm.class));

	private boolean authentication = true;
	
	public PauseResumeForm() {
	}
	
	/**
	 * @return Returns the authentication.
	 */
	public boolean getAuthentication() {
		return authentication;
	}
	
	/**
	 * @param authentication The authentication to set.
	 */
	public void setAuthentication(boolean authentication) {
		this.authentication = authentication;
	}
	
	public void reset() {
	}
	
}
