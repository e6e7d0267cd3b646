/*
 * Holds the fields of a SAN storage drive form and checks them in the Struts validate hook.
 * validate looks up the SANManagement service to reject a name already used by a different drive.
 * It then checks the name and path patterns, requires a non-blank description, and requires two
 * thresholds that are whole numbers from 1 to 100, adding one message for each failed check. Any
 * exception stops the checks and adds a single global message to those already collected.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.sanmanager.SANManagement;
import com.sysavio.workflow.sanmanager.entities.SANDrive;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Form class for the storage drive
 */
public class StorageForm extends BaseForm
{

    private static final long serialVersionUID = -506663717939069498L;
    private static final Logger logger = Logger.getLogger(StorageForm.class);
    private String action = "";
    
    public String getAction()
    {
        return action;
    }

    public void setAction( String action )
    {
        this.action = action;
    }
    
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        
    	try {
    		ServiceRegistry registry = ServiceRegistry.getDefault();
    		SANManagement sanmanager = (SANManagement) registry.lookup(SANManagement.class);
    	    
    		SANDrive sandrive = sanmanager.findSANDriveByName(name);
      	    
        	// A drive with the same name counts as a duplicate only when its id differs from this
        	// form's id, so saving an existing drive under its own name passes; with a null id, as
        	// for a new drive, any match is a duplicate.
        	if(sandrive != null&& !String.valueOf(sandrive.getId()).equals(id))
        		errors.add("Name",new ActionMessage("drive.name.exist"));
        	
            // matches() succeeds only when the whole value matches the pattern.
            if(!Pattern.compile( NAME_EXPR ).matcher( getName()).matches())      		
           		errors.add("Name", new ActionMessage("drive.name"));  
            
            if(!Pattern.compile( PATH_EXPR ).matcher( getPath()).find())        		
            	errors.add("Path", new ActionMessage("drive.path"));
    	    
            // The description defaults to "", but if it was set to null, trim throws here and the
            // catch below turns that into the global message.
            if(getDescription().trim().equals(""))
        		errors.add("Description", new ActionMessage("drive.description"));
        	
            // Each threshold is checked on its own; for example, "50" passes, while "0", "101",
            // "5a" or "" each add an error.
            if(getWarningThreshold().equals("") || !areDigits(getWarningThreshold()))
        		errors.add("Warningthreshold", new ActionMessage("drive.warningthreshold"));
        	
            if(getErrorThreshold().equals("") || !areDigits(getErrorThreshold()))
        		errors.add("Errorthreshold", new ActionMessage("drive.errorthreshold"));        
    	            		
        } catch (Exception e) {
        	// Errors added before the exception stay in the returned set alongside this global
        	// message.
        	errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("storage.validate"));
    		logger.error(e.getMessage(), e);
    	}
     	return errors;
    }
	
    private String id;
    private String name;
    private String path;
    private String warningThreshold;
    private String errorThreshold;
    private String description = "";
    /**
     * NAME_EXPR is applied with matches(), as a full match. PATH_EXPR is applied with find(), so
     * an absolute path such as /mnt/san passes.
     */
    private static final String NAME_EXPR = "[a-zA-Z]+[a-zA-Z0-9_.+-]*";
    private static final String PATH_EXPR = "[a-zA-Z]+[a-zA-Z0-9_.-\\\\/]*";
	
	public String getErrorThreshold() {
		return errorThreshold;
	}
	public void setErrorThreshold(String errorThreshold) {
		this.errorThreshold = errorThreshold;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getWarningThreshold() {
		return warningThreshold;
	}
	public void setWarningThreshold(String warningThreshold) {
		this.warningThreshold = warningThreshold;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	// true if num consists of digits only and lies between 1 and 100
	private boolean areDigits(String num) {
		if(num.length()==0) return false;
		char[] numchar = num.toCharArray();
        for(int i =0;i<numchar.length;i++){
        	if(!Character.isDigit(numchar[i])) return false;
        }
        // A digit string too long for an int, such as eleven nines, passes the loop above but
        // makes parseInt throw NumberFormatException, which reaches the catch in validate.
        Integer digits = Integer.parseInt(num);
        if(digits>100 || digits<1) return false;
        return true;
	}
    
     
}
