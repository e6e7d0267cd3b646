/*
 * Exposes one workflow process instance to the web layer as a form bean. Nearly every getter reads
 * through the WorkflowProcess given to setProcess, so setProcess must come first or those getters
 * throw NullPointerException. getParameters and getInternalParameters split the process context
 * variables by whether a start-task variable of the same name is declared, and each list is sorted
 * by label with case ignored. Duration, priority, priority list and text are plain values that the
 * caller fills in.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.web.api.UiVariable;
import com.sysavio.workflow.web.util.CommonUtils;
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

    /**
     * Backs the parent id, name, times, statuses, parameters and variables read by the getters
     * below; it must be non-null before any of them is called.
     */
    private WorkflowProcess process;
    private long id;
    private Date duration;
    private String priority = ""; //$NON-NLS-1$
    private List<ProcessPriority> priorityList = null;
    private String text;
    

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentPID() {
		// A null super-process token means the process has no parent, and 0 is returned in that
		// case; otherwise the parent process instance id is returned.
		Token token = this.process.getSuperProcessToken();
        return token == null ? 0l : token.getProcessInstance().getId();
	}

    public WorkflowProcess getProcess() {
        return process;
    }

    public void setProcess(WorkflowProcess process) {
        this.process = process;
    }

    /**
     * Hours come from the whole millisecond value and are not wrapped at 24, so 93,784,000 ms
     * gives 26 hours. Minutes and seconds are read as calendar fields of the same Date in UTC. The
     * duration must be set first, because Calendar.setTime cannot take null.
     */
    public String getDuration() {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTime(duration);
        long hours = duration.getTime()/(1000*60*60);
        // Minutes and seconds are not zero-padded, so 93,784,000 ms becomes "26h:3m:4s".
        String value = hours + "h:" + c.get(Calendar.MINUTE) + "m:" + c.get(Calendar.SECOND) + "s"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        return value;
    }

    public void setDuration(Date duration) {
        this.duration = duration;
    }

    public String getProcessDefinitionName() {
        return this.process.getProcessDefinition().getFullName();
    }

    public String getEnd () {
    	return CommonUtils.formatTime (this.process.getEnd ());
    }

    public Collection <TaskFormParameter> getParameters () {
        List<TaskFormParameter> parameters = new ArrayList<TaskFormParameter> ();
        Map<String, Object> variables = this.process.getContextInstance().getVariables();
        // A null variable map gives an empty list rather than a failure.
        if (variables == null) return parameters;
        // Each context variable is added once for every start-task variable of the same name, so a
        // name declared twice would appear twice, while undeclared names are left for
        // getInternalParameters.
        for( String name : variables.keySet() ) {
        	for( TaskVariable v : this.getStartTaskVariables() ) {
        		if( v.getVariableName().equals( name ) ) {
        			parameters.add( new TaskFormParameter( v, variables.get( name ) ) );
        		}
        	}
        }

        // Labels are compared with case ignored, so "beta" and "Beta" tie and the stable sort
        // keeps their map order; a null label throws NullPointerException.
        Collections.sort( parameters, new Comparator <TaskFormParameter>() {
			@Override
			public int compare(TaskFormParameter o1, TaskFormParameter o2) {
				return o1.getLabel().compareToIgnoreCase( o2.getLabel() );
			}
        } );

        return parameters;
    }

    public Collection <TaskFormParameter> getInternalParameters () {
        List<TaskFormParameter> parameters = new ArrayList<TaskFormParameter> ();
        Map<String, Object> variables = this.process.getContextInstance().getVariables();
        if (variables == null) return parameters;
        for( String name : variables.keySet() ) {
        	// Stays true unless some start-task variable has this name, which marks the variable
        	// as internal to the running process.
        	boolean dynamic = true;
        	for( TaskVariable v : this.getStartTaskVariables() ) {
        		if( v.getVariableName().equals( name ) ) {
        			dynamic = false;
        			break;
        		}
        	}
        	if( dynamic ) {
        		// Undeclared variables have no TaskVariable of their own, so one is built from the
        		// variable name, the mode string "read" and the STRING type, letting them display
        		// like declared ones.
        		TaskVariable variable = new TaskVariable( name, "read", name, Datatype.STRING ); //$NON-NLS-1$
        		parameters.add( new TaskFormParameter( variable, variables.get( name ) ) );
        	}
        }

        Collections.sort( parameters, new Comparator <TaskFormParameter>() {
			@Override
			public int compare(TaskFormParameter o1, TaskFormParameter o2) {
				return o1.getLabel().compareToIgnoreCase( o2.getLabel() );
			}
        } );

        return parameters;
	}

    public String getPriority() {
		return this.priority;
	}

    public String getRequestedStatus() {
        // Both status getters read the root token and return its text through toString, so a null
        // status throws NullPointerException.
        return this.process.getRootToken().getRequestedStatus().toString();
    }

    public String getStart() { return CommonUtils.formatTime (this.process.getStart ()); }

    public String getStatus() {
        return this.process.getRootToken().getStatus().toString();
	}

    public void setPriority (String priority) {
        this.priority = priority;
    }

    public List<ProcessPriority> getPriorityList () {
        return this.priorityList;
    }

    public void setPriorityList (List<ProcessPriority> priorityList) {
        this.priorityList = priorityList;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Collection <UiVariable> getVariables () {
        return new ProcessVariableProvider (this.process).getVariables ();
    }

    /**
     * Looked up again for every context variable inside the loops, so it costs one definition
     * lookup per variable.
     */
    private Collection <TaskVariable> getStartTaskVariables () {
        return this.process.getProcessDefinition().getStartTaskVariables();
    }

}
