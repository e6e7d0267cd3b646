package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.TaskVariable;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jbpm.context.def.VariableAccess;

/**
 * This is to support a variety of workflow parameter types.
 * 
 */
public class TaskFormParameter implements Serializable {

    /** Serial */
    private static final long serialVersionUID = 1L;

    protected String label = null;

    protected String name = null;

    protected Object paramValue = null;

    protected String[] defaultValues = null;

    protected boolean isReadable = true;

    protected boolean isWritable = true;

    protected boolean isRequired = true;

    protected String type = null;

    protected boolean multivalued = false;

    /** Constructor */
    public TaskFormParameter() {
        super();
    }

    /**
     * Construct a task form parameter.
     */
    public TaskFormParameter(VariableAccess variableAccess, Object value) {

        // Throws ClassCastException unless the VariableAccess is a TaskVariable.
        TaskVariable taskVar = TaskVariable.class.cast(variableAccess);
        this.label = variableAccess.getMappedName();
        this.name = variableAccess.getVariableName();
        this.paramValue = value;
        isReadable = variableAccess.isReadable();
        isWritable = variableAccess.isWritable();
        isRequired = variableAccess.isRequired();
        type = taskVar.getDatatype().toString();

        // Entries are split on commas and trimmed: " a, b ,c" gives {"a","b","c"}. Trailing empty
        // entries are dropped, so "a,b," gives {"a","b"}. An empty string gives {""}.
        if (taskVar.getInitialValue() != null) {
            defaultValues = taskVar.getInitialValue().split(",");
            for (int i = 0; i < defaultValues.length; i++) {
                defaultValues[i] = defaultValues[i].trim();
            }
        }
        // After this constructor defaultValues is never null.
        if (defaultValues == null) {
            defaultValues = new String[0];
        }
    }

    /**
     * Construct a task form parameter with the given variable access value.
     */
    public TaskFormParameter(VariableAccess variableAccess) {

        // The displayed value starts as the variable's initial value.
        this(variableAccess, TaskVariable.class.cast(variableAccess).initialValue());
    }
    
    /** Constructor
     * @param other
     */
    public TaskFormParameter(TaskFormParameter other) {
        // type is left null and multivalued false. The defaultValues array is shared with the
        // source, not copied.
        this.label = other.label;
        this.name = other.name;
        this.paramValue = other.paramValue;
        this.isReadable = other.isReadable;
        this.isWritable = other.isWritable;
        this.isRequired = other.isRequired;
        this.defaultValues = other.defaultValues;
    }
    
    @Override
    public String toString() {
        return "(" + label + "," + paramValue + ")";
    }

    /** Returns the variable name for this paramenter.
     * @return
     */
    public String getName() {
        return name;
    }
    
    /** Returns the read status for this parameter.
     * @return
     */
    public boolean isReadable() {
        return isReadable;
    }
    
    /** Returns the required status for this parameter.
     * @return
     */
    public boolean isRequired() {
        return isRequired;
    }

    /**
     * Returns the writable setting for this parameter.
     * 
     * @return
     */
    public boolean isWritable() {
        return isWritable;
    }

    /**
     * Convenience method for the flipside of isWritable.
     * 
     * @return
     */
    public boolean isReadOnly() {
        return !isWritable;
    }

    /**
     * Returns the parameter label.
     * 
     * @return
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Returns the parameter value.
     * 
     * @return
     */
    public Object getParamValue() {
        return this.paramValue;
    }

    /**
     * Returns the parameter value for display.
     * 
     * @return
     */
    public String getDisplayParamValue() {
        String value = "";

        // A null value displays as an empty string. Dates go through CommonUtils.formatDate and
        // everything else through toString.
        if (paramValue == null) {
            return value;
        }

        if (paramValue instanceof Date) {
            value = CommonUtils.formatDate((Date) paramValue);

        } else {
            value = paramValue.toString();

        }
        return value;
    }

    /**
     * Sets the parameter value.
     * 
     * @param paramValue
     */
    public void setParamValue(Object paramValue) {
        this.paramValue = paramValue;
    }

    /**
     * Returns the variable datatype for this task form parameter.
     * 
     * @return
     */
    public String getType() {
        return type;
    }

    /**
     * Returns a string representation of true or false for 'isWritable'.
     * 
     * @return
     */
    public String getIsWritable() {
        return String.valueOf(isWritable);
    }

    /**
     * Returns a string representation of true or false for 'isRequired'.
     * 
     * @return
     */
    public String getIsRequired() {
        return String.valueOf(isRequired);
    }

    /**
     * Returns true if this parameter is multivalued (is a list item) false otherwise.
     * 
     * @return
     */
    public boolean isMultivalued() {
        return multivalued;
    }

    /**
     * Sets the multivalued status of this parameter.
     * 
     * @param multivalued
     */
    public void setMultivalued(boolean multivalued) {
        this.multivalued = multivalued;
    }

    /**
     * Returns the default values.
     * 
     * @return
     */
    public String[] getDefaultValues() {
        return defaultValues;
    }

    /**
     * Returns the values of the list as a comma-separated string.
     * 
     * @return
     */
    public String getListValue() {
        // Lists are joined with commas and no spaces: ["a","b"] gives "a,b". An empty list gives
        // null. Any other value is cast to String, so null gives null and a non-String non-List
        // throws ClassCastException.
        if (paramValue instanceof List) {
            @SuppressWarnings("unchecked")
            List<String> list = (List<String>) paramValue;
            if ((list == null) || list.isEmpty()) {
                return null;
            }
            String value = "";
            for (Iterator<String> i = list.iterator(); i.hasNext();) {
                String s = i.next();

                if (i.hasNext()) {
                    value += s + ",";
                } else {
                    value += s;
                }
            }
            return value;
        } else {
            return (String) paramValue;
        }
    }
    
    /** Returns an XML representation of this object.
     * 
     * @return String the XML
     */
    public Object asXML() {
        StringBuilder b = new StringBuilder();
        // The label goes into the name attribute and the variable name into the variable
        // attribute.
        b.append("<element");
        b.append(" name=\"");
        b.append(escapeXml(label));
        b.append("\" type=\"");
        b.append(escapeXml(type));
        b.append("\" variable=\"");
        b.append(escapeXml(name));
        b.append("\" value=\"");
        b.append(escapeXml(paramValue));
        b.append("\"></element>");
        return b.toString();
    }

    /**
     * Escapes a value for use inside an XML attribute.
     */
    private static String escapeXml(Object value) {
        // Null becomes the literal text "null". Example: a<b & "c" becomes a&lt;b &amp;
        // &quot;c&quot;.
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }
}
