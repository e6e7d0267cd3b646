package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.TableConfigHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Form bean to display list of queued user task.  
 */
public class QueuedUserTasksForm extends PaginationAndSortingForm {
	 // -------------------------------------------------------------------
	  //  Class Data
	  // -------------------------------------------------------------------
	  private static final long serialVersionUID = -4525357698732469281L;

	/**
	 * Key used to look up this screen's table layout in the table config file.
	 */
	private static final String TABLE_ID = "QueuedUserTasksTable" ;
	  // --------------------------------------------------------
	  // Instance variables 
	  private boolean             sendEmailNotification ;      
	  private List<ResourceGroup> resourceGroups       = new ArrayList<ResourceGroup>(); 
	  /**
	   * Null until a group is chosen. selectedResourceGroupId holds the submitted id, and the two
	   * are set independently of each other.
	   */
	  private ResourceGroup       selectedResourceGroup = null; 
	  private String              selectedResourceGroupId ;
	  private Table               table ;
	  private List<QueuedUserTask>queuedUserTasks      = new ArrayList<QueuedUserTask>() ;
	  /**
	   * Holds the ids of the checked tasks. It has no empty default and stays null until the
	   * request binds it.
	   */
	  private String[]            selectedTasks ;       
	  private boolean             allSelected;
	  
	   private List<Resource> users = new ArrayList<Resource>();
	   private String selectedUser;
	   /**
	    * currentUser and selectedUser are plain strings, separate from the Resource entries held
	    * in users.
	    */
	   private String currentUser;
	  
	  /**
	   * Loads the queued-tasks table layout once, at construction, keyed by TABLE_ID from the
	   * shared table config file. setTable is overridable, so a subclass override runs before that
	   * subclass's own field initializers.
	   */
	  public QueuedUserTasksForm() {
		  setTable(TABLE_ID, TableConfigHelper.getTableConfigFile());
	  }
	  // ------------------------------------------------------
	  // Access methods 
	  /**
	   * 
	   * @return table display for queued tasks screen
	   */
	  public Table getTable() {
		  return table ;
	  }  
	 

	  /**
	   * This method is called on construction in order to 
	   * retrieve the actual table description from repository.
	   * @id is the table id, the key for its retrieval
	   * @configFile is the repository reference
	   */
	  protected void setTable( String id, File configFile ) {
		      table = TableConfig.getInstance().getTable(id, configFile);
	  }
	/**
	 * @return the sendEmailNotification
	 */
	public boolean isSendEmailNotification() {
		return sendEmailNotification;
	}
	/**
	 * @param sendEmailNotification the sendEmailNotification to set
	 */
	public void setSendEmailNotification(boolean sendEmailNotification) {
		this.sendEmailNotification = sendEmailNotification;
	} 
	
	/**
	 * Access to entire list of resource groups
	 * @return the resourceGroups
	 */
	public List<ResourceGroup> getResourceGroups() {
		return resourceGroups;
	}
	/**
	 * @param resourceGroups the resourceGroups to set
	 */
	public void setResourceGroups(List<ResourceGroup> resourceGroups) {
		this.resourceGroups = resourceGroups;
	}
	
	/**
	 * Access to selected resource group (if requested) 
	 * @return : the selectedResourceGroup  
	 */
	public ResourceGroup getSelectedResourceGroup() {
		return selectedResourceGroup;
	}
	/**
	 * @param selectedResourceGroup the selectedResourceGroup to set
	 */
	public void setSelectedResourceGroup(ResourceGroup selectedResourceGroup) {
		this.selectedResourceGroup = selectedResourceGroup;
	}
	/**
	 * @return the selectedResourceGroupId 
	 */
	public String getSelectedResourceGroupId() {
		return selectedResourceGroupId;
	}
	/**
	 * @param selectedResourceGroupId the selectedResourceGroupId to set
	 */
	public void setSelectedResourceGroupId(String selectedResourceGroupId) {
		this.selectedResourceGroupId = selectedResourceGroupId;
	}
	/**
	 * Exposes queuedUserTasks under the bean property name "tasks", so pages bind to "tasks"
	 * rather than to the field name.
	 */
	public List<QueuedUserTask> getTasks() {
		return queuedUserTasks ;
	}
	/**
	 * @param tasks the tasks to set
	 */
	public void setTasks(List<QueuedUserTask> tasks) {
		this.queuedUserTasks = tasks;
	}
	/**
	 * @return the actually selected queued tasks, from the list displayed
	 */
	public String[] getSelectedTasks() {
		return selectedTasks;
	}
	/**
	 * @param selectedTasks the selectedTasks to set  
	 */
	public void setSelectedTasks(String[] selectedTasks) {
		this.selectedTasks = selectedTasks;
	}
	/**
	 * @return the users
	 */
	public List<Resource> getUsers() {
		return users;
	}
	/**
	 * @param users the users to set
	 */
	public void setUsers(List<Resource> users) {
		this.users = users;
	}
	/**
	 * @return the selectedUser
	 */
	public String getSelectedUser() {
		return selectedUser;
	}
	/**
	 * @param selectedUser the selectedUser to set
	 */
	public void setSelectedUser(String selectedUser) {
		this.selectedUser = selectedUser;
	}

	/**
	 * @return the select All
	 */
	public boolean isSelectAll() {
		// The bean property is "selectAll" while the field is allSelected, so pages bind to
		// "selectAll".
		return allSelected;
	}

	/**
	 * @param allSelected the select All flag to set
	 */
	public void setSelectAll(boolean allSelected) {
		this.allSelected = allSelected;
	}
	/**
	 * @return the currentUser
	 */
	public String getCurrentUser() 
	{
		return currentUser;
	}
	/**
	 * @param currentUser the currentUser to set
	 */
	public void setCurrentUser(String currentUser) 
	{
		this.currentUser = currentUser;
	}
	
}
