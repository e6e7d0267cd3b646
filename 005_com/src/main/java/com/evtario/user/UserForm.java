/*
 * Struts form bean for adding or editing one user, filled from request parameters by the setters.
 * Most getters turn null into "" and trim the value, so validate can call equals and length on any
 * field without a null check. Validate collects every failed rule, keyed by property name, rather
 * than stopping at the first. The actionType value decides whether the page is in edit mode, which
 * in turn picks the submit action and the role label.
 */
package com.evtario.user;

import com.evtario.util.N2bbEmail;
import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.N2bbUtility;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * UserForm is the Form Bean for the Edit/Add user page.
 *
 */
public final class UserForm extends ActionForm {
    private Log n2bbLog = LogFactory.getLog("n2bbLog");
	
	/**
	 * Starts as "add"; only "edit" or "update" make isEdit true. The reset method does not clear
	 * this field, so it keeps its value.
	 */
	private String actionType = "add";
    private String userName = null;
    /**
     * Gates every password rule in validate; while false, password and confirmPassword are not
     * checked at all.
     */
    private boolean changePassword = false;	// false = use existing password, true = set new password
    private String password = null;
    private String confirmPassword = null;
    private String firstName = null;
    private String lastName = null;
    private String roleName = null;
    private String status = null;
    private String email = null;
    private String phoneArea = null;
    private String phoneFirst = null;
    private String phoneLast = null;
    private String extn = null;
    private String employeeId = null;
    private String department = null;
    private String location = null;
    
    public String getActionType() {
    	return actionType;
    }
    
    public void setActionType(String actionType) {
    	this.actionType = actionType;
    }

	/**
	 *  reset - all properties to their default values.
	 *
	 * @param mapping The mapping used to select this instance
	 * @param request The servlet request we are processing
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	    userName = null;
	    // Struts does not send a parameter for an unchecked checkbox, so if the bean is reused, a
	    // true left from an earlier request would survive without this reset.
	    changePassword = false;
	    password = null;
	    confirmPassword = null;
	    firstName = null;
	    lastName = null;
	    roleName = null;
	    email = null;
	    phoneArea = null;
	    phoneFirst = null;
	    phoneLast = null;
	    extn = null;
	    status = null;
	    employeeId = null;
	    department = null;
	    location = null;
	}


	/**
	 * Validate the properties that have been set from this HTTP request, and return an <code>ActionErrors</code> object that encapsulates any validation errors that have been found. If no errors are found, return <code>null</code> or an <code>ActionErrors</code> object with no recorded error messages.
	 *
	 * @param mapping The mapping used to select this instance
	 * @param request The servlet request we are processing
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {	
		ActionErrors errors = new ActionErrors();
		// Checks are independent, so one field can collect several errors. For example, userName
		// "" gets the required error and also the length error, since 0 < 3.
		try {
			if (getFirstName().equals("")) {
				errors.add("firstName", new ActionError("error.user.firstNameRequired"));
			}
			// validate the maximum size of the first name
			if (getFirstName().length() > 60) {
				errors.add("firstName", new ActionError("error.user.firstNameTooLong"));
			}
			
			if (getLastName().equals("")) {
				errors.add("lastName", new ActionError("error.user.lastNameRequired"));
			}
			// validate the maximum size of the last name
			if (getLastName().length() > 60) {
				errors.add("lastName", new ActionError("error.user.lastNameTooLong"));
			}
			
			if (getUserName().equals("")) {
				errors.add("userName", new ActionError("error.user.userNameRequired"));
			}
            if (!N2bbUtility.isLoginName(getUserName())) {
                errors.add("userName", new ActionError("error.user.userNameInvalid"));
            }
            // validate the min size of the user name
            // also check the max size
            if (getUserName().length() < 3 || getUserName().length() > 96) {
                errors.add("userName", new ActionError("error.user.userNameLength"));
            }
			
			if (getRoleName().equals("")) {
				errors.add("roleName", new ActionError("error.user.roleNameRequired"));
			}
					
			// An empty password adds both the required and the length error, because 0 < 6.
			// Password and confirmation are compared exactly as typed, with no trimming.
			if (getChangePassword()) {
	 			if (getPassword().equals("")) {
					errors.add("password", new ActionError("error.user.passwordRequired"));
				} 
	 			// validate the min size of the password
	 			// also check the max size
	 			if (getPassword().length() < 6 || getPassword().length() > 16) {
	                errors.add("password", new ActionError("error.user.passwordLength"));
	            }
	            // This is an exact, case-sensitive match. For example, password "jsmith12" with
	            // userName "jsmith12" is rejected, but "JSmith12" is not.
	            if (getPassword().equals(getUserName())) {
	                errors.add("password", new ActionError("error.user.passwordUserName"));
	            }
				if (getConfirmPassword().equals("")) {
					errors.add("confirmPassword", new ActionError("error.user.confirmPasswordRequired"));
				} 
				if (!getPassword().equals(getConfirmPassword())) {
					errors.add("confirmPassword", new ActionError("error.user.confirmPasswordPassword"));
				} 
			}

			// A non-blank address is checked by building an N2bbEmail from it. A rejection by
			// N2bbException supplies its own message key, and any other exception adds a generic
			// validation error.
			if (getEmail().equals("")) {
				errors.add("email", new ActionError("error.user.emailRequired"));
			} else {
				// if the email is not blank, then it should be a valid format
				n2bbLog.debug("email... '" + getEmail() + "'");
                try {
                    new N2bbEmail(getEmail());
                } catch (N2bbException e) {
                    n2bbLog.debug("email n2bb exception - message... " + e.getMessage());
                    errors.add("email", new ActionError(e.getErrorCode()));
                } catch (Exception e) {
                    n2bbLog.error("email exception - message... " + e.getMessage(), e);
                    errors.add("email", new ActionError("error.email.validationFailed"));
                }
			}
			
			if (getEmployeeId().equals("")) {
				errors.add("employeeId", new ActionError("error.user.employeeIdRequired"));
			}
			
			if (getEmployeeId().length() > 50) {
			    errors.add("employeeId", new ActionError("error.user.employeeIdTooLong"));
			}
			
			if (getDepartment().equals("")) {
				errors.add("department", new ActionError("error.user.departmentRequired"));
			}
			
			if (getDepartment().length() > 50) {
			    errors.add("department", new ActionError("error.user.departmentTooLong"));
			}
			
			if (getLocation().equals("")) {
				errors.add("location", new ActionError("error.user.locationRequired"));
			}
			
			if (getLocation().length() > 50) {
			    errors.add("location", new ActionError("error.user.locationTooLong"));
			}

            // The three parts are each trimmed by their getters and then joined. An all-empty
            // phone passes, since phone is optional. Otherwise the joined value must be all digits
            // and at least 10 characters long: "555"+"123"+"4567" gives 10 digits and passes,
            // while "555"+""+"1234" gives 7 and is too short. No upper limit is enforced, and extn
            // is not validated.
            String phone = getPhoneArea() + getPhoneFirst() + getPhoneLast();
            phone = phone.trim();
            if(!phone.equals("")) {
                if (!N2bbUtility.isDigits(phone)) {
                    errors.add("phone", new ActionError("error.user.phoneInvalid"));
                }
                if (phone.length() < 10) {
                    errors.add("phone", new ActionError("error.user.phoneTooShort"));
                }
            }
		} catch(Exception e) {
			// Any unexpected exception adds a single global error on top of whatever per-field
			// errors were already collected.
			errors.add(ActionErrors.GLOBAL_ERROR,new ActionError("error.other.validation"));
			n2bbLog.error("exception - message... " + e.getMessage(), e);
		}
		return errors;
	}

    public boolean isAdminUser() {
        // The match ignores case, so "Admin" and "ADMIN" count too. It reads the raw field, so a
        // name with surrounding spaces does not match.
        if (userName != null && userName.equalsIgnoreCase("admin")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isEdit() {
		// The null check keeps a null actionType from throwing; null is treated as not editing.
		if (actionType != null && (actionType.equals("edit") || actionType.equals("update"))) {
			return true;
		} else {
			return false;
		}
    }
    
	public String getSubmitAction() {
		// "update" in edit mode, otherwise "save". It shares the isEdit test with getSaveRole, so
		// the two always agree.
		return isEdit() ? "update" : "save";
	}
	
	public String getSaveRole() {
		return isEdit() ? "Modify Roles" : "Create Roles";
	}

    // getters
    public String getUserName() {
        // Unlike most other getters, this one does not trim, so validation sees the user name
        // exactly as it was submitted.
        return (userName == null ? "" : userName);
    }
    public boolean getChangePassword() {
        return changePassword;
    }
    public String getPassword() {
        // Not trimmed, so leading or trailing spaces are part of the password and count toward its
        // 6 to 16 character limit.
        return (password == null ? "" : password);
    }
    public String getConfirmPassword() {
        return (confirmPassword == null ? "" : confirmPassword);
    }
    public String getFirstName() {
        return (firstName == null ? "" : firstName.trim());
    }
    public String getLastName() {
        return (lastName == null ? "" : lastName.trim());
    }
    public String getRoleName() {
        return (roleName == null ? "" : roleName.trim());
    }
	public String getStatus() {
		return (status == null ? "" : status.trim());
	}
	public String getEmail() {
        return (email == null ? "" : email.trim());
    }
    public String getPhoneArea() {
        return (phoneArea == null ? "" : phoneArea.trim());
    }
    public String getPhoneFirst() {
        return (phoneFirst == null ? "" : phoneFirst.trim());
    }
    public String getPhoneLast() {
        return (phoneLast == null ? "" : phoneLast.trim());
    }
    
    // setters
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public void setChangePassword(boolean changePassword) {
        this.changePassword = changePassword;
    }
    public void setPassword(String password) {
		this.password = password;
    }
    public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
    }
    public void setFirstName(String firstName) {
        // Trims when storing as well as in the getter. The argument must be non-null here, unlike
        // the setters that store their value as-is.
        this.firstName = firstName.trim();
    }
    public void setLastName(String lastName) {
        this.lastName = lastName.trim();
    }
    public void setRoleName(String roleName) {
        // Stored as given; trimming only happens when getRoleName reads it.
        this.roleName = roleName;
    }
	public void setStatus(String status) {
		this.status = status;
	}
	public void setEmail(String email) {
        this.email = email;
    }
    public void setPhoneArea(String phoneArea) {
        this.phoneArea = phoneArea;
    }
    public void setPhoneFirst(String phoneFirst) {
        this.phoneFirst = phoneFirst;
    }
    public void setPhoneLast(String phoneLast) {
        this.phoneLast = phoneLast;
    }

    public String getDepartment() {
        return (department == null ? "" : department.trim());
    }

    public void setDepartment(String department) {
        this.department = department;
    }
    
    public String getEmployeeId() {
        return (employeeId == null ? "" : employeeId.trim());
    }
    
    public void setEmployeeId(String employeeId) {
        // Stored as given; getEmployeeId trims it before the required check and the 50-character
        // limit are applied.
        this.employeeId = employeeId;
    }

    public String getExtn() {
        return (extn == null ? "" : extn.trim());
    }

    public void setExtn(String extn) {
        // Held for display and saving only; validate never checks the extension.
        this.extn = extn;
    }

    public String getLocation() {
        return (location == null ? "" : location.trim());
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
