/*
 * Form bean for one workflow process instance, shown as a work order. Most getters read straight
 * from the WorkflowProcess passed to setProcess, so that call must come before any of them.
 * getParameters and getInternalParameters split the process's context variables in two. The first
 * holds the variables declared on the start task, and the second holds every other variable, with
 * each list sorted by label. The other properties carry the priority choice, notes and a duration
 * that getDuration formats for display.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.util.DateFormatter;
import com.sysavio.workflow.web.api.UiVariable;
import com.sysavio.workflow.web.util.ProcessVariableProvider;
import com.sysavio.workflow.web.util.TaskFormParameter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.jbpm.graph.exe.Token;

public class WorkOrderForm extends BaseForm {

    private static final long serialVersionUID = -3330630882508991353L;

    private WorkflowProcess process;

    private long id;

    private Date duration;

    private String priority = "";

    private List<ProcessPriority> priorityList = null;

    private String displayedNotes;

    private String newNotes;

    public long getId() {

        return id;
    }

    public void setId(long id) {

        this.id = id;
    }

    /**
     * Returns 0 when the process has no super process token, meaning it was not started as a
     * subprocess. Otherwise it returns the id of the parent process instance.
     */
    public long getParentPID(){

        Token token = process.getSuperProcessToken();
        return token == null ? 0 : token.getProcessInstance().getId();
    }

    public WorkflowProcess getProcess() {

        return this.process;
    }

    public void setProcess(WorkflowProcess process) {

        this.process = process;
    }

    /**
     * Whole hours come from the total milliseconds, so they can pass 24. Minutes and seconds are
     * read from a UTC calendar, which keeps any local offset out of them. For example, 90061000 ms
     * gives 25 hours, and the calendar lands on 01:01:01, giving "25h:1m:1s". Values are not
     * zero-padded, and duration must be set first.
     */
    public String getDuration() {

        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTime(duration);
        long hours = duration.getTime() / 3600000L;
        String value = hours + "h:" + c.get(Calendar.MINUTE) + "m:" + c.get(Calendar.SECOND) + "s";

        return value;
    }

    public void setDuration(Date duration) {

        this.duration = duration;
    }

    public String getProcessDefinitionName() {

        return this.process.getProcessDefinition().getFullName();
    }

    public String getEnd() {

        return DateFormatter.toStandardDisplayTime(this.process.getEnd());
    }

    /**
     * @return the parameters
     */
    public Collection<TaskFormParameter> getParameters() {

        // Returns a new sorted list on each call. An empty list comes back when the context holds
        // no variables map.
        List<TaskFormParameter> parameters = new ArrayList<TaskFormParameter>();
        @SuppressWarnings("unchecked")
        Map<String,Object> variables = this.process.getContextInstance().getVariables();
        if (null == variables) return parameters;
        // Each context variable is matched against every start task variable by name. If two start
        // task variables share a name, the value is added once for each.
        for (String name : variables.keySet()) {

            for (TaskVariable v : getStartTaskVariables()) {

                if (v.getVariableName().equals(name)) {

                    parameters.add(new TaskFormParameter(v, variables.get(name)));
                }
            }
        }
        // Sorts by label with case ignored, so "alpha" and "Beta" come out in alphabetical order
        // whatever their case.
        Collections.sort(parameters, new Comparator<TaskFormParameter>() {

            @Override
            public int compare(TaskFormParameter o1, TaskFormParameter o2) {

                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }
        });

        return parameters;
    }

    /**
     * @return the parameters
     */
    public Collection<TaskFormParameter> getInternalParameters() {

        List<TaskFormParameter> parameters = new ArrayList<TaskFormParameter>();
        @SuppressWarnings("unchecked")
        Map<String,Object> variables = this.process.getContextInstance().getVariables();
        if (null == variables) return parameters;
        // A variable counts as dynamic unless some start task variable has the same name. The
        // break stops at the first match.
        for (String name : variables.keySet()) {

            boolean dynamic = true;

            for (TaskVariable v : getStartTaskVariables()) {

                if (v.getVariableName().equals(name)) {

                    dynamic = false;
                    break;
                }
            }

            if (dynamic) {

                // Dynamic variables have no declared definition, so a TaskVariable is built from
                // the name, the "read" value and the STRING datatype to fit TaskFormParameter.
                TaskVariable variable = new TaskVariable(name, "read", name, Datatype.STRING);
                parameters.add(new TaskFormParameter(variable, variables.get(name)));
            }
        }

        Collections.sort(parameters, new Comparator<TaskFormParameter>() {

            @Override
            public int compare(TaskFormParameter o1, TaskFormParameter o2) {

                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }
        });

        return parameters;
    }

    /**
     * @return the priority
     */
    public String getPriority() {

        return priority;
    }

    /**
     * Both status getters read from the root token and call toString, so a process without a root
     * token or status fails here.
     */
    public String getRequestedStatus() {

        return this.process.getRootToken().getRequestedStatus().toString();
    }

    public String getStart() {

        return DateFormatter.toStandardDisplayTime(this.process.getStart());
    }

    public String getStatus() {

        return this.process.getRootToken().getStatus().toString();
    }

    /**
     * @param priority
     *            the priority to set
     */
    public void setPriority(String priority) {

        this.priority = priority;
    }

    /**
     * @return the priorityList
     */
    public List<ProcessPriority> getPriorityList() {

        return priorityList;
    }

    /**
     * @param priorityList
     *            the priorityList to set
     */
    public void setPriorityList(List<ProcessPriority> priorityList) {

        this.priorityList = priorityList;
    }

    public String getDisplayedNotes() {
        return displayedNotes;
    }

    public void setDisplayedNotes(String displayedNotes) {
        this.displayedNotes = displayedNotes;
    }

    public String getNewNotes() {
        return newNotes;
    }

    public void setNewNotes(String newNotes) {
        this.newNotes = newNotes;
    }

    /**
     * @return the process variables formatted for display.
     */
    public Collection<UiVariable> getVariables(){

        // A new provider is built on each call, so the result reflects the process as it is at
        // that moment.
        return new ProcessVariableProvider(process).getVariables();
    }

    private Collection<TaskVariable> getStartTaskVariables(){

        return process.getProcessDefinition().getStartTaskVariables();
    }
}
