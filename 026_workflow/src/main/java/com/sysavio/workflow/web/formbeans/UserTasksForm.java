/*
 * Backs the user tasks page: the filter values, the template and task names offered as choices,
 * the task groups, a grouping flag and the "UserTasksTable" definition. The default grouping is
 * read once, when the class loads, from the UI resource bundle key "userTasks.grouped" and falls
 * back to false on any exception. Each new form copies that default into its own flag.
 * setUserTaskGroups stores a new list sorted by group name, and findUserTaskGroup searches that
 * list by id.
 */
package com.sysavio.workflow.web.formbeans;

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
 * User tasks list form. Contains full list of tasks
 */
public class UserTasksForm extends BaseForm {

    /**
     * The logger is obtained for UserTasksAction, not this class, so its messages appear under
     * that logger's name.
     */
    private static final Logger logger =
            Logger.getLogger(UserTasksAction.class);

    private static final String GROUPED = "userTasks.grouped";

    private static final boolean DEFAULT_GROUPING = false;
    
    private static final String TABLE_NAME = "UserTasksTable";

    private static boolean configuredGrouping;
    
    static {
        try {
            ResourceBundle bundle = CommonUtils.getApplicationUIResourceBundle();
            // Boolean.parseBoolean gives true only for "true" in any case, and any other text
            // gives false. A missing key throws MissingResourceException, which the catch below
            // handles.
            configuredGrouping = Boolean.parseBoolean(bundle.getString(GROUPED));
        } catch (Exception e) {
            logger.error(
                    "Exception in setting userTasks.grouped property. Setting "
                            + "grouping to: " + DEFAULT_GROUPING, e);
            configuredGrouping = DEFAULT_GROUPING;
        }
    }
    
    private Collection<UserTaskGroup> userTaskGroups;

    /**
     * These three default to HashSets, so duplicates collapse and order is not kept; the setters
     * can replace them with any collection.
     */
    private Collection<Resource> resourceList = new HashSet<Resource>();

    private Collection<String> templateNames = new HashSet<String>();

    private Collection<String> taskNames = new HashSet<String>();

    private String templateName;

    private String taskName;

    private String resource = null;

    /**
     * Copied from the static value when the form is created; setGrouped changes only this form.
     */
    private boolean grouped = configuredGrouping;

    private String groupKey;

    private Table table;
    
    private boolean sendEmailNotification;
    
    private boolean allSelected;

    public UserTasksForm() {
        // templateName and taskName start empty rather than null; resource stays null until it is
        // set.
        this.templateName = "";
        this.taskName = "";
        
        this.table = TableConfigLoader.getConfigTable(TABLE_NAME);
    }

    /**
     * @return the userTaskGroups
     */
    public Collection<UserTaskGroup> getUserTaskGroups() {
        return userTaskGroups;
    }

    /**
     * A linear scan that returns the first group whose id equals the argument. A null id, an unset
     * group list or no match all give null.
     */
    public UserTaskGroup findUserTaskGroup(String id) {
        if (userTaskGroups != null && id != null) {
            for (UserTaskGroup group : userTaskGroups) {
                if (id.equals(group.getId())) {
                    return group;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * @param userTaskGroups
     *            the userTaskGroups to set
     */
    public void setUserTaskGroups(Collection<UserTaskGroup> userTaskGroups) {
        // user task groups are sorted by name in ascending order

        this.userTaskGroups = insertionSort(userTaskGroups);
    }

    /**
     * Places each incoming group before the first group already in the list whose name is greater
     * than or equal to its own. For example, input C, A, B builds [C], then [A, C], then [A, B,
     * C].
     */
    private List<UserTaskGroup> insertionSort(
            Collection<UserTaskGroup> userTaskGroups) {
        List<UserTaskGroup> sortedGroupsList = new LinkedList<UserTaskGroup>();
        for (UserTaskGroup groupInGivenCollection : userTaskGroups) {
            boolean added = false;
            for (int i = 0; i < sortedGroupsList.size(); i++) {
                UserTaskGroup groupInSortedList = sortedGroupsList.get(i);

                int comparisonValue =
                        compare(groupInGivenCollection, groupInSortedList);
                // Using <= means a group is inserted ahead of groups with an equal name, so groups
                // sharing a name end up in reverse input order.
                if (comparisonValue <= 0) {
                    sortedGroupsList.add(i, groupInGivenCollection);
                    added = true;
                    break;
                }
            }
            // A group whose name is greater than every name already in the list goes at the end.
            if (!added) {
                sortedGroupsList.add(groupInGivenCollection);
            }
        }
        return sortedGroupsList;
    }

    private int compare(UserTaskGroup g1, UserTaskGroup g2) {
        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones, and a
        // null name throws NullPointerException.
        return g1.getName().compareTo(g2.getName());
    }

    public Collection<Resource> getResourceList() {
        return resourceList;
    }

    public void setResourceList(Collection<Resource> resourceList) {
        this.resourceList = resourceList;
    }

    public String getResource() {
        return this.resource;
    }

    public void setResource(String resourceId) {
        this.resource = resourceId;
    }

    public Collection<String> getTaskNames() {
        return taskNames;
    }

    public void setTaskNames(Collection<String> taskNames) {
        this.taskNames = taskNames;
    }

    /**
     * If the set was replaced by null, this creates an ArrayList, which keeps duplicates, unlike
     * the default HashSet.
     */
    public void addTaskName(String taskName) {
        if (this.taskNames == null) {
            this.taskNames = new ArrayList<String>();
        }
        this.taskNames.add(taskName);
    }

    public Collection<String> getTemplateNames() {
        return templateNames;
    }

    public void setTemplateNames(Collection<String> templateNames) {
        this.templateNames = templateNames;
    }

    /**
     * Same null handling as addTaskName: the replacement ArrayList keeps duplicate template names.
     */
    public void addTemplateName(String templateName) {
        if (this.templateNames == null) {
            this.templateNames = new ArrayList<String>();
        }
        this.templateNames.add(templateName);
    }

    /**
     * @return the task
     */
    public String getTaskName() {
        return taskName;
    }

    /**
     * @param task
     *            the task to set
     */
    public void setTaskName(String task) {
        this.taskName = task;
    }

    /**
     * @return the template
     */
    public String getTemplateName() {
        return templateName;
    }

    /**
     * @param templateName
     *            the template to set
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

    public Table getTable() {
        return table;
    }
    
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
