/*
 * Backs a user-task listing. It holds groups of tasks, the sets of template names, task names and
 * resources offered for filtering, the filter values chosen, and the table layout loaded from the
 * table configuration. The grouping default is read once per class load from the UI resource
 * bundle and falls back to false on any failure. Each new form copies that default into grouped,
 * which a form can then override. Groups given to setUserTaskGroups are kept sorted by name.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.web.actions.UserTasksAction;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.TableConfigHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

public class UserTasksForm extends BaseForm
{
    private static final Logger logger = Logger.getLogger(UserTasksAction.class);
    private static final String GROUPED = "userTasks.grouped";
    private static final boolean DEFAULT_GROUPING = false;
    private static final String TABLE_NAME = "UserTasksTable";
    /**
     * Shared by all instances and set only by the static block below, so every form starts with
     * the same grouping default.
     */
    private static boolean configuredGrouping;
    private Collection<UserTaskGroup> userTaskGroups;
    private Set<Resource> resourceList = new HashSet<Resource>();
    private Collection<String> templateNames = new HashSet<String>();
    private Collection<String> taskNames = new HashSet<String>();
    private String templateName;
    private String taskName;
    private String resource = null;
    private boolean grouped = configuredGrouping;
    private String groupKey;
    private Table table;

    static {
    	try {
            ResourceBundle bundle = CommonUtils.getApplicationUIResourceBundle();
            // parseBoolean gives false for anything but "true" in any case, so only a missing key
            // or a failure to get the bundle reaches the catch.
            configuredGrouping = Boolean.parseBoolean(bundle.getString(GROUPED));
		} catch(final Exception e) {
		    logger.error("Exception in setting userTasks.grouped property. Setting grouping to: " + DEFAULT_GROUPING, e);
		    configuredGrouping = DEFAULT_GROUPING;
		}
    }

    public UserTasksForm()
    {
        this.templateName = "";
        this.taskName = "";
        // The layout is looked up by table name in the shared table config file each time a form
        // is built.
        this.table = TableConfig.getInstance().getTable(TABLE_NAME, TableConfigHelper.getTableConfigFile());
    }

    public Collection<UserTaskGroup> getUserTaskGroups()
    {
        return userTaskGroups;
    }

    public void setUserTaskGroups(Collection<UserTaskGroup> userTaskGroups)
    {
        this.userTaskGroups = insertionSort(userTaskGroups);
    }

    /**
     * Builds a new sorted list by inserting each group before the first already-placed group whose
     * name is greater than or equal to its own. Equal names end up in reverse arrival order: names
     * B1, A, B2 give [B1], then [A, B1], then [A, B2, B1]. The collection and every group name
     * must be non-null, because compare calls compareTo on the names.
     */
    private List<UserTaskGroup> insertionSort(Collection<UserTaskGroup> userTaskGroups)
    {
        List<UserTaskGroup> sortedGroupsList = new LinkedList<UserTaskGroup>();
        for (UserTaskGroup groupInGivenCollection : userTaskGroups)
        {
            boolean added = false;
            for (int i = 0; i < sortedGroupsList.size(); i++)
            {
                UserTaskGroup groupInSortedList = sortedGroupsList.get(i);
                int comparisonValue = compare(groupInGivenCollection, groupInSortedList);
                if (comparisonValue <= 0)
                {
                    sortedGroupsList.add(i, groupInGivenCollection);
                    added = true;
                    break;
                }
            }
            if (!added)
            {
                sortedGroupsList.add(groupInGivenCollection);
            }
        }
        return sortedGroupsList;
    }

    /**
     * compareTo orders by UTF-16 code units and is case-sensitive, so "Zeta" sorts before "alpha".
     */
    private int compare(UserTaskGroup g1, UserTaskGroup g2)
    {
        return g1.getName().compareTo(g2.getName());
    }

    public Set<Resource> getResourceList()
    {
        return resourceList;
    }

    public void setResourceList(Set<Resource> resourceList)
    {
        this.resourceList = resourceList;
    }

    public String getResource()
    {
        return resource;
    }

    public void setResource(String resource)
    {
        this.resource = resource;
    }

    public Collection<String> getTaskNames()
    {
        return taskNames;
    }

    public void setTaskNames(Collection<String> taskNames)
    {
        this.taskNames = taskNames;
    }

    public void addTaskName(String taskName)
    {
        // Recreates the collection if setTaskNames left it null. The default is a HashSet that
        // drops duplicates, while this replacement is an ArrayList that keeps them.
        if(taskNames == null)
        {
            taskNames = new ArrayList<String>();
        }
        taskNames.add(taskName);
    }

    public Collection<String> getTemplateNames()
    {
        return templateNames;
    }

    public void setTemplateNames(Collection<String> templateNames)
    {
        this.templateNames = templateNames;
    }

    public void addTemplateName(String templateName)
    {
        // Same lazy rule as addTaskName: the default HashSet drops duplicate names, the ArrayList
        // replacement keeps them.
        if(templateNames == null)
        {
            templateNames = new ArrayList<String>();
        }
        templateNames.add(templateName);
    }

    public String getTaskName()
    {
        return taskName;
    }

    public void setTaskName(String taskName)
    {
        this.taskName = taskName;
    }

    public String getTemplateName()
    {
        return templateName;
    }

    public void setTemplateName(String templateName)
    {
        this.templateName = templateName;
    }

    public boolean isGrouped()
    {
        return grouped;
    }

    public void setGrouped(boolean grouped)
    {
        this.grouped = grouped;
    }

    public String getGroupKey()
    {
        return groupKey;
    }

    public void setGroupKey(String groupKey)
    {
        this.groupKey = groupKey;
    }

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}
}
