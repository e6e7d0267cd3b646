/*
 * Form bean for pausing and resuming, holding a single authentication flag that is true until set
 * otherwise; reset leaves that flag unchanged.
 */
package com.sysavio.workflow.web.formbeans;

import org.apache.log4j.Logger;

public class PauseResumeForm extends BaseForm {
   private static final long serialVersionUID = 1L;
   private static final Logger log = Logger.getLogger(PauseResumeForm.class);
   
   private boolean authentication = true;
  
   public boolean getAuthentication(){
	   return authentication;
   }
   public void setAuthentication (boolean authentication){
	   this.authentication = authentication;
   }
	public void reset() {
	}
}
