package com.sysavio.workflow.web.formbeans;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.web.actions.UserTasksAction;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.TableConfigLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Form bean for user tasks.
 * 
 */
public class UserTasksForm extends BaseForm {
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(UserTasksAction.class));
    private static final String GROUPED = "userTasks.grouped";
    private static final boolean DEFAULT_GROUPING = false;
    private static final String TABLE_NAME = "UserTasksTable";
    /**
     * Read once, when the class loads. Only a value of "true", in any case, turns grouping on. A
     * missing bundle or key falls back to DEFAULT_GROUPING.
     */
    private static boolean configuredGrouping;

    private Collection<UserTaskGroup> userTaskGroups;
    /**
     * These start as sets, which drop duplicates. If a collection is set to null, the add methods
     * replace it with a list that keeps duplicates.
     */
    private Collection<Resource> resourceList = new HashSet<Resource>();
    private Collection<String> templateNames = new HashSet<String>();
    private Collection<String> taskNames = new HashSet<String>();
    private String templateName;
    private String taskName;
    private String resource = null;
    /**
     * Every new form starts from the configured default. setGrouped changes only this instance.
     */
    private boolean grouped = configuredGrouping;
    private String groupKey;
    private Table table;
    private boolean sendEmailNotification;
    private boolean allSelected;

    static {
        try {
            ResourceBundle bundle = CommonUtils.getApplicationUIResourceBundle();
            configuredGrouping = Boolean.parseBoolean(bundle.getString(GROUPED));
        } catch (Exception e) {
            logger.error("Exception in setting " + GROUPED + " property. Setting grouping to: " + DEFAULT_GROUPING, e);
            configuredGrouping = DEFAULT_GROUPING;
        }
    }

    public UserTasksForm() {
        // Filters start as "" for template and task name, but resource starts as null.
        templateName = "";
        taskName = "";
        // Each new form loads its own table configuration by name.
        table = TableConfigLoader.getConfigTable(TABLE_NAME);
    }

    public Collection<UserTaskGroup> getUserTaskGroups() {
        return userTaskGroups;
    }

    /**
     * Returns the first group whose id equals the given id. A null id, or groups never set, gives
     * null.
     */
    public UserTaskGroup findUserTaskGroup(String id) {
        if (this.userTaskGroups == null || id == null)
            return null;

        for (UserTaskGroup group : this.userTaskGroups) {
            if (id.equals(group.getId()))
                return group;
        }
        return null;
    }

    /*
     * Stores the groups sorted by name
     */
    public void setUserTaskGroups(Collection<UserTaskGroup> userTaskGroups) {
        // The argument must not be null. A sorted copy is stored, not the given collection.
        this.userTaskGroups = insertionSort(userTaskGroups);
    }

    /*
     * Use insertion sort to sort the UserTaskGroups collection
     */
    private List<UserTaskGroup> insertionSort(Collection<UserTaskGroup> userTaskGroups) {
        // Each group is inserted before the first sorted group whose name is not smaller. Groups
        // with equal names therefore come out in reverse input order: b, a, a' becomes a', a, b.
        List<UserTaskGroup> sortedGroupsList = new LinkedList<UserTaskGroup>();

        for (UserTaskGroup groupInGivenCollection : userTaskGroups) {
            boolean added = false;

            for (int i = 0; i < sortedGroupsList.size(); i++) {
                UserTaskGroup groupInSortedList = sortedGroupsList.get(i);
                int comparisonValue = compare(groupInGivenCollection, groupInSortedList);

                if (comparisonValue <= 0) {
                    sortedGroupsList.add(i, groupInGivenCollection);
                    added = true;

                    break;
                }
            }

            if (!added) {
                sortedGroupsList.add(groupInGivenCollection);
            }
        }

        return sortedGroupsList;
    }

    /*
     * Helper method used by insertionSort
     */
    private int compare(UserTaskGroup g1, UserTaskGroup g2) {
        // String.compareTo is case-sensitive, so "B" sorts before "a". A null name throws.
        return g1.getName().compareTo(g2.getName());
    }

    /**
     * @return Returns the resourceList.
     */
    public Collection<Resource> getResourceList() {
        return resourceList;
    }

    /**
     * @param resourceList
     *            The resourceList to set.
     */
    public void setResourceList(Collection<Resource> resourceList) {
        this.resourceList = resourceList;
    }

    /**
     * @return Returns the resource.
     */
    public String getResource() {
        return resource;
    }

    /**
     * @param resource
     *            The resource to set.
     */
    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * @return Returns the taskNames.
     */
    public Collection<String> getTaskNames() {
        return taskNames;
    }

    /**
     * @param taskNames
     *            The taskNames to set.
     */
    public void setTaskNames(Collection<String> taskNames) {
        this.taskNames = taskNames;
    }

    /**
     * @param taskName
     *            existing value to add
     */
    public void addTaskName(String taskName) {
        if (taskNames == null) {
            taskNames = new ArrayList<String>();
        }
        taskNames.add(taskName);
    }

    /**
     * @return Returns the templateNames.
     */
    public Collection<String> getTemplateNames() {
        return templateNames;
    }

    /**
     * @param templateNames
     *            The templateNames to set.
     */
    public void setTemplateNames(Collection<String> templateNames) {
        this.templateNames = templateNames;
    }

    /**
     * @param templateName
     *            existing value to add
     */
    public void addTemplateName(String templateName) {
        if (templateNames == null) {
            templateNames = new ArrayList<String>();
        }
        templateNames.add(templateName);
    }

    /**
     * @return Returns the taskName.
     */
    public String getTaskName() {
        return taskName;
    }

    /**
     * @param taskName
     *            The taskName to set.
     */
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * @return Returns the templateName.
     */
    public String getTemplateName() {
        return templateName;
    }

    /**
     * @param templateName
     *            The templateName to set.
     */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /**
     * @return the grouped
     */
    public boolean isGrouped() {
        return grouped;
    }

    /**
     * @param grouped
     *            the grouped to set
     */
    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    /**
     * @return the groupKey
     */
    public String getGroupKey() {
        return groupKey;
    }

    /**
     * @param groupKey
     *            the groupKey to set
     */
    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }
    
	/**
	 * @return the table
	 */
	public Table getTable() {
		return table;
	}

	/**
	 * @param table the table to set
	 */
	public void setTable(Table table) {
		this.table = table;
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
	 * @return the allSelected
	 */
	public boolean isAllSelected() {
		return allSelected;
	}

	/**
	 * @param allSelected the allSelected to set
	 */
	public void setAllSelected(boolean allSelected) {
		this.allSelected = allSelected;
	}
}
