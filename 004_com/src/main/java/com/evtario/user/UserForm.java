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
 * User form - bean. Implementation of <strong>ActionForm </strong> that
 * validates the user input of the user form.
 */
public final class UserForm extends ActionForm {

	private Log n2bbLog = LogFactory.getLog("n2bbLog");

	/**
	 * Defaults to add, so a new form submits save. Setting edit or update switches it to update.
	 */
	private String actionType = "add";
	// data entry fields.

	private String userName = null;

	private boolean changePassword = false;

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
	 * Reset bean properties to their default state, as needed.
	 * 
	 * @param mapping
	 *            The mapping used to select this instance
	 * @param request
	 *            The servlet request we are processing
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {

		// Every input field returns to null or false. actionType is left as it is.
		userName = null;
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
	 * Validate the properties that have been set from this HTTP request, and
	 * return an <code>ActionErrors</code> object that encapsulates any
	 * validation errors that have been found. If no errors are found, the
	 * returned <code>ActionErrors</code> object has no recorded error messages.
	 * 
	 * @param mapping
	 *            The mapping used to select this instance
	 * @param request
	 *            The servlet request we are processing
	 */

	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

		ActionErrors errors = new ActionErrors();

		// The getters never return null, so no check below needs a null guard. An unexpected
		// exception adds one global error and skips the remaining checks.
		try {
			// first name -- required
			if (getFirstName().equals("")) {
				errors.add("firstName", new ActionError("error.user.firstNameRequired"));
			}

			// first name -- length
			if (getFirstName().length() > 60) {
				errors.add("firstName", new ActionError("error.user.firstNameTooLong"));
			}

			// last name -- required
			if (getLastName().equals("")) {
				errors.add("lastName", new ActionError("error.user.lastNameRequired"));
			}

			// last name -- length
			if (getLastName().length() > 60) {
				errors.add("lastName", new ActionError("error.user.lastNameTooLong"));
			}

			// user name -- required user name.
			if (getUserName().equals("")) {
				errors.add("userName", new ActionError("error.user.userNameRequired"));
			}

			// user name -- valid login name.
			if (!N2bbUtility.isLoginName(getUserName())) {
				errors.add("userName", new ActionError("error.user.userNameInvalid"));
			}

			// user name -- length, min 3, max 96
			if (getUserName().length() < 3 || getUserName().length() > 96)
				errors.add("userName", new ActionError("error.user.userNameLength"));

			// user role name -- required user role name
			if (getRoleName().equals("")) {
				errors.add("roleName", new ActionError("error.user.roleNameRequired"));
			}

			// if change password...
			if (getChangePassword()) {
				// password -- required
				if (getPassword().equals("")) {
					errors.add("password", new ActionError("error.user.passwordRequired"));
				}

				// password -- length --min 6, max 16
				if (getPassword().length() < 6 || getPassword().length() > 16)
					errors.add("password", new ActionError("error.user.passwordLength"));

				//make sure password is not same as user name.
				if (getPassword().equals(getUserName()))
					errors.add("password", new ActionError("error.user.passwordUserName"));

				// confirm password -- required
				if (getConfirmPassword().equals("")) {
					errors.add("confirmPassword", new ActionError("error.user.confirmPasswordRequired"));
				}

				// confirm password -- == password
				if (!getPassword().equals(getConfirmPassword())) {
					errors.add("confirmPassword", new ActionError("error.user.confirmPasswordPassword"));
				}
			}

			// email -- required
			if (getEmail().equals("")) {
				errors.add("email", new ActionError("error.user.emailRequired"));
			} else {
				// email -- property
				n2bbLog.debug("email... '" + getEmail() + "'");
				try {
					// Constructing N2bbEmail is the check and the object is discarded. Its error
					// code is reported on the email field.
					new N2bbEmail(getEmail());
				} catch (N2bbException e) {
					n2bbLog.debug("email n2bb exception - message... " + e.getMessage());
					errors.add("email", new ActionError(e.getErrorCode()));
				} catch (Exception e) {
					n2bbLog.error("email exception - message... " + e.getMessage(), e);
					errors.add("email", new ActionError("error.email.validationFailed"));
				}
			}
			
			// Employee Id -- required
			if (getEmployeeId().equals("")) {
				errors.add("employeeId", new ActionError("error.user.employeeIdRequired"));
			}

			// Employee Id -- length
			if (getEmployeeId().length() > 50) {
				errors.add("employeeId", new ActionError("error.user.employeeIdTooLong"));
			}
			
			// Department -- required
			if (getDepartment().equals("")) {
				errors.add("department", new ActionError("error.user.departmentRequired"));
			}

			// Department -- length
			if (getDepartment().length() > 50) {
				errors.add("department", new ActionError("error.user.departmentTooLong"));
			}
			
			// Location -- required
			if (getLocation().equals("")) {
				errors.add("location", new ActionError("error.user.locationRequired"));
			}

			// Location -- length
			if (getLocation().length() > 50) {
				errors.add("location", new ActionError("error.user.locationTooLong"));
			}

			// phone -- optional; if given, digits only and at least 10 long.
			String phone = (getPhoneArea() + getPhoneFirst() + getPhoneLast()).trim();

			if (!phone.equals("")) {
				if (!N2bbUtility.isDigits(phone)) {
					errors.add("phone", new ActionError("error.user.phoneInvalid"));
				}

				if (phone.length() < 10)
					errors.add("phone", new ActionError("error.user.phoneTooShort"));
			}

		} catch (Exception e) {
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.other.validation"));
			n2bbLog.error("exception - message... " + e.getMessage(), e);
		}

		return errors;
	}

	public boolean isAdminUser() {
		// Case-insensitive, like the admin skip in ModifyUsersAction.
		return (this.userName != null) && this.userName.equalsIgnoreCase("admin");
	}

	public boolean isEdit() {
		// Both edit and update count as editing, so a form posted with update keeps submitting
		// update.
		return (actionType != null) && (actionType.equals("edit") || actionType.equals("update"));
	}

	public String getSubmitAction() {
		return isEdit() ? "update" : "save";
	}

	public String getSaveRole() {
		return isEdit() ? "Modify Roles" : "Create Roles";
	}

	/**
	 * Unlike most getters this one does not trim, so the user name is validated as entered.
	 */
	public String getUserName() {
		return (this.userName == null) ? "" : this.userName;
	}

	public boolean getChangePassword() {
		return this.changePassword;
	}

	public String getPassword() {
		return (this.password == null) ? "" : this.password;
	}

	public String getConfirmPassword() {
		return (this.confirmPassword == null) ? "" : this.confirmPassword;
	}

	public String getFirstName() {
		return (this.firstName == null) ? "" : this.firstName.trim();
	}

	public String getLastName() {
		return (this.lastName == null) ? "" : this.lastName.trim();
	}

	public String getRoleName() {
		return (this.roleName == null) ? "" : this.roleName.trim();
	}

	public String getStatus() {
		return (this.status == null) ? "" : this.status.trim();
	}

	public String getEmail() {
		return (this.email == null) ? "" : this.email.trim();
	}

	public String getPhoneArea() {
		return (this.phoneArea == null) ? "" : this.phoneArea.trim();
	}

	public String getPhoneFirst() {
		return (this.phoneFirst == null) ? "" : this.phoneFirst.trim();
	}

	public String getPhoneLast() {
		return (this.phoneLast == null) ? "" : this.phoneLast.trim();
	}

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
		// Trims on set, so a null argument throws NullPointerException. The other setters store
		// null as given.
		this.firstName = firstName.trim();
	}

	public void setLastName(String lastName) {
		this.lastName = lastName.trim();
	}

	public void setRoleName(String roleName) {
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
		return (this.department == null) ? "" : this.department.trim();
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getEmployeeId() {
		return (this.employeeId == null) ? "" : this.employeeId.trim();
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	public String getExtn() {
		return (this.extn == null) ? "" : this.extn.trim();
	}

	public void setExtn(String extn) {
		this.extn = extn;
	}

	public String getLocation() {
		return (this.location == null) ? "" : this.location.trim();
	}

	public void setLocation(String location) {
		this.location = location;
	}

}
