/*
 * Holds one task form field, taken from a jBPM variable access that is also a task variable. It
 * serves the field to views as display strings, a comma-joined list value or one XML element. The
 * main constructor copies the access flags and datatype, and splits the variable's initial value
 * into trimmed default values. The copy constructor and setters let callers reuse a parameter or
 * fill it in.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.TaskVariable;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jbpm.context.def.VariableAccess;

public class TaskFormParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String label=null;
	protected String name=null;
	protected Object paramValue=null;
	protected boolean isReadable=true;
	protected boolean isWritable=true;
	protected boolean isRequired=true;
	protected String[] defaultValues=null;
	protected String type=null;
	protected boolean multivalued=false;

    public TaskFormParameter() {
	}

    public TaskFormParameter(VariableAccess variableAccess, Object value) {

        // The access must also be a TaskVariable, or this cast throws ClassCastException before
        // any field is set.
        TaskVariable taskVar = TaskVariable.class.cast(variableAccess);

        this.label = variableAccess.getMappedName();
        this.name = variableAccess.getVariableName();
        this.paramValue = value;

        this.isReadable = variableAccess.isReadable();
        this.isWritable = variableAccess.isWritable();
        this.isRequired = variableAccess.isRequired();
        this.type = taskVar.getDatatype().toString();
        if (taskVar.getInitialValue() != null) {
        	// For example, an initial value "a, b ,c" gives defaults ["a", "b", "c"]. With no
        	// initial value the array is empty, so objects built by this constructor never hold
        	// null defaults.
        	this.defaultValues = taskVar.getInitialValue().split(","); 
            for(int i=0; i<defaultValues.length; i++){
                defaultValues[i] = defaultValues[i].trim();
            }
        }
        
        if(this.defaultValues==null){
        	defaultValues = new String [0];
        }
    }

    public TaskFormParameter(VariableAccess variableAccess) {
        // The same cast applies here; the parameter value is taken from the task variable's
        // initialValue().
        this(variableAccess, ((TaskVariable)TaskVariable.class.cast(variableAccess)).initialValue());
    }

	public TaskFormParameter(TaskFormParameter parameter) {
		this.label = parameter.label;
		this.name = parameter.name;
		this.paramValue = parameter.paramValue;
		this.isReadable = parameter.isReadable;
		this.isWritable = parameter.isWritable;
		this.isRequired = parameter.isRequired;
		// The default-value array is shared, not cloned, and type and multivalued are not copied,
		// so the copy has type null and multivalued false.
		this.defaultValues = parameter.defaultValues;
	}

	@Override
	public String toString() {
		return "(" + label + "," + paramValue + ")";
	}

	public String getName() {
		return name;
	}

	public boolean isReadable() {
		return isReadable;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public boolean isWritable() {
		return isWritable;
	}

	public boolean isReadOnly() {
		return !isWritable;
	}

	public String getLabel() {
		return label;
	}

	public Object getParamValue() {
		return paramValue;
	}
	
	public String getDisplayParamValue() {
		String value = "";
		if (paramValue == null) {
			return value;
		}
		if (paramValue instanceof java.util.Date) {
			value = CommonUtils.formatDate((Date)paramValue);
		} else {
			value = paramValue.toString();
		}
		return value;
	}

	public void setParamValue(Object paramValue) {
		this.paramValue = paramValue;
	}

	public String getType() {
		return type;
	}

	/**
	 * Text forms of the flags, "true" or "false", for callers that need strings.
	 */
	public String getIsWritable() {
		return String.valueOf(isWritable);
	}

	public String getIsRequired() {
		return String.valueOf(isRequired);
	}

	public boolean isMultivalued() {
		return multivalued;
	}

	public void setMultivalued(boolean multivalued) {
		this.multivalued = multivalued;
	}

	public String[] getDefaultValues() {
		return defaultValues;
	}

	@SuppressWarnings("unchecked")
	public String getListValue() {
		// A list is joined with commas and no spaces: ["x", "y"] gives "x,y", and an empty list
		// gives null. Any other value is cast to String, so a non-String value throws
		// ClassCastException.
		if(paramValue instanceof List) {
			List<String> list = (List<String>)paramValue;
			if(list==null || list.isEmpty()) {
				return null;
			}
			
			String value="";
			for(Iterator<String> i=list.iterator(); i.hasNext(); ) {
				String s=i.next();
				if(i.hasNext()) {
					value+=(s + ","); 
				} else {
					value+=s; 
				}
			}
			return value;
		} 
		return (String)paramValue;
	}
	
	public Object asXML() {
	    
	    StringBuilder b = new StringBuilder();
	    b.append("<element");
	    b.append(" name=\"");
	    b.append(StringEscapeUtils.escapeXml(this.label));
	    b.append("\" type=\"");
	    b.append(this.type);
	    b.append("\" variable=\"");
	    b.append(StringEscapeUtils.escapeXml(this.name));
	    b.append("\" value=\"");
	    // String.valueOf turns a null value into the text "null" before escaping.
	    b.append(StringEscapeUtils.escapeXml(String.valueOf(this.paramValue)));
	    b.append("\">");
	    b.append("</element>");
	    return b.toString();
	}
}
