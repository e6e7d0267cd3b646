/*
 * Holds the fields of a storage drive entry and checks them in validate. validate looks up any
 * existing drive with the same name through the service registry, then tests the name, path,
 * description and both thresholds against fixed rules, adding one message for each failed field.
 * Any exception raised during the checks, such as one caused by a null field, is reported as a
 * single global message.
 */
package com.sysavio.workflow.web.formbeans;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.sanmanager.SANManagement;
import com.sysavio.workflow.sanmanager.entities.SANDrive;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class StorageForm extends BaseForm {
	    
		private static final long serialVersionUID = -506663717939069498L;
		
		private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(StorageForm.class));
		private String action="";
		private String id ;
		private String name;
		private String path;
		private String warningThreshold;
		private String errorThreshold;
		private String description="";
		/**
		 * The name must start with a letter, followed by letters, digits and _ . + -; it is
		 * matched against the whole name.
		 */
		private static final String NAME_EXPR = "[a-zA-Z]+[a-zA-Z0-9_.+-]*";
		private static final String PATH_EXPR = "[a-zA-Z]+[a-zA-Z0-9_.-\\\\/]*";
		
		public StorageForm() {
		}


		/**
		 * @return Returns the action.
		 */
		public String getAction() {
			return action;
		}

		/**
		 * @param action The action to set.
		 */
		public void setAction(String action) {
			this.action = action;
		}
		
		public ActionErrors validate(ActionMapping mapping,HttpServletRequest request) {
			
			ActionErrors errors=new ActionErrors();
			
			try{
				ServiceRegistry registry=ServiceRegistry.getDefault();
				SANManagement sanmanager = registry.lookup(SANManagement.class);
				SANDrive sandrive = sanmanager.findSANDriveByName(name);
				
				// Rejects a name already used by another drive; when a drive is edited, the found
				// id equals the form id, so drive "disk1" with id 5 and form id "5" passes.
				if (sandrive != null && !String.valueOf(sandrive.getId()).equals(id)) {
					errors.add("Name",new ActionMessage("drive.name.exist"));
				}
				
				// A null name makes the matcher call throw, and the catch block turns that into
				// the global message.
				if(!Pattern.compile(NAME_EXPR).matcher(getName()).matches()) {
					errors.add("Name",new ActionMessage("drive.name"));
				}
				// Uses find, so the path only needs a matching run somewhere in it rather than
				// across the whole string.
				if(!Pattern.compile(PATH_EXPR).matcher(getPath()).find()) {
					errors.add("Path",new ActionMessage("drive.path"));
				}
				if(getDescription().trim().equals("")) {
					errors.add("Description",new ActionMessage("drive.description"));
				}
				// An empty value and a non-numeric or out-of-range value both produce the same
				// threshold message; areDigits also rejects empty input.
				if(getWarningThreshold().equals("") || !areDigits(getWarningThreshold())) {
					errors.add("Warningthreshold",new ActionMessage("drive.warningthreshold"));
				}
				if(getErrorThreshold().equals("") || !areDigits(getErrorThreshold())) {
					errors.add("Errorthreshold",new ActionMessage("drive.errorthreshold"));
				}
				
			} catch(Exception e) {
				// Any per-field messages added before the exception stay in errors alongside this
				// global one.
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionMessage("storage.validate"));				
				logger.error(e.getMessage(),e);
			}
			
			return errors;
		}

		public String getErrorThreshold(){
			return errorThreshold;
		}

		public void setErrorThreshold(String errorThreshold){
			this.errorThreshold = errorThreshold;
		}
		
		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}


		/**
		 * @param id the id to set
		 */
		public void setId(String id) {
			this.id = id;
		}


		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}


		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}


		/**
		 * @return the path
		 */
		public String getPath() {
			return path;
		}


		/**
		 * @param path the path to set
		 */
		public void setPath(String path) {
			this.path = path;
		}


		/**
		 * @return the warningThreshold
		 */
		public String getWarningThreshold() {
			return warningThreshold;
		}


		/**
		 * @param warningThreshold the warningThreshold to set
		 */
		public void setWarningThreshold(String warningThreshold) {
			this.warningThreshold = warningThreshold;
		}


		/**
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}


		/**
		 * @param description the description to set
		 */
		public void setDescription(String description) {
			this.description = description;
		}
		
		private boolean areDigits(String num) {

			if(num.length() == 0)
				return false;

        char[] numchar = num.toCharArray();
        for (int i = 0; i < numchar.length; i++) {
            if (!Character.isDigit(numchar[i]))
                return false;
        }

        // Accepts only 1 to 100 inclusive, so "0" and "101" fail; a digit string too long for int
        // makes parseInt throw, and validate reports that as the global message.
        Integer digits = Integer.parseInt(num);
        if (digits <= 100 && digits >= 1)
        	return true;

        return false;
	}

}
