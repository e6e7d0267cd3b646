/*
 * A jBPM VariableAccess extended with a Datatype and an optional initial value held as a string.
 * The string is converted to the datatype only when initialValue() is called. The access string is
 * also checked for the extra words attachment, woKey and showInUI.
 */
package com.sysavio.workflow.core;

import org.jbpm.context.def.VariableAccess;

/**
 * Task variables defined in a jPDL task.
 * 
 */
public class TaskVariable extends VariableAccess {

    private static final long serialVersionUID = -3920818381338217077L;

    public final static String ACCESS_LITERAL_WOKEY = "woKey";
    public final static String ACCESS_LITERAL_SHOW_IN_UI = "showInUI";
    private final static String ACCESS_ATTACHMENT = "attachment";

    /**
     * Chooses the conversion in initialValue(); the no-argument constructor leaves it null.
     */
    private Datatype datatype;
    private String initialValue;

    public TaskVariable() {
    }

    public TaskVariable(final String token, final String access, final String variable, final Datatype datatype) {
        super(token, access, variable);
        this.datatype = datatype;
    }
    
    /**
     * Declares TypeConversionException but converts nothing, so a value that cannot be converted
     * only shows up later, in initialValue().
     */
    public TaskVariable(final String token, final String access, final String variable, final Datatype datatype,
    		String initialValue) throws TypeConversionException {
        super(token, access, variable);
        this.datatype = datatype;
        this.initialValue = initialValue;
    }

    public Datatype getDatatype() {
        return datatype;
    }

    public boolean hasValue() {
        if (initialValue != null) {
            return true;
        }
        return false;
    }

    public Object initialValue() {
    	// No initial value yields null without touching the converter or the datatype.
    	if (initialValue == null) {
    		return null;
    	}
    	try {
    		// A new DatatypeConverter is made and the string is converted again on every call.
    		return new DatatypeConverter().convert(initialValue, datatype);
    	} catch (TypeConversionException e) {
    		// The initial value is not expected to be unconvertible.
    		throw new Error();
    	}
    }
    
    public String getInitialValue() {
    	return initialValue;
    }    

    public void setInitialValue(String initialValue) {
		this.initialValue = initialValue;
	}

    public boolean isAttachment() {
        // True when the access string given at construction contains the attachment word.
        return access.hasAccess(ACCESS_ATTACHMENT);
    }

    @Deprecated
    public boolean isWOKey() {
        return access.hasAccess(ACCESS_LITERAL_WOKEY);
    }

    @Deprecated
    public boolean isShowInUI() {
        return access.hasAccess(ACCESS_LITERAL_SHOW_IN_UI);
    }

    public String toString() {
        // For example, "Name amount, type <datatype>, required, value 5"; the required and value
        // parts are left out when they don't apply.
        return "Name " + variableName + ", " +
                "type " + datatype +
                (isRequired() ? ", required" : "") +
                (initialValue != null ? ", value " + initialValue : "");
    }
}
