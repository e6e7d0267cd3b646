/*
 * Holds one field of a task form, built from a jBPM variable access: its label, variable name,
 * current value, read/write/required flags, data type and default values. The constructors fill
 * these fields, and the getters serve them as booleans or as strings. The value has two text
 * forms, one for display and one for the XML element that asXML builds. Parameters sort by label,
 * with array-style indexes padded so that they compare in numeric order.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.util.DateFormatter;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jbpm.context.def.VariableAccess;

public class TaskFormParameter implements Serializable, Comparable<TaskFormParameter> {
	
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
	
	public TaskFormParameter() {
		
	}
	
	/**
	 * The access must really be a TaskVariable, or the cast throws a ClassCastException before any
	 * field is set. The label comes from the mapped name, while the name comes from the variable
	 * name.
	 */
	public TaskFormParameter(VariableAccess variableAccess, Object value) {
		// in the jBPM, the VariableAccess object can only be the TaskVariable, so make a type cast.
		TaskVariable taskVar = TaskVariable.class.cast(variableAccess);
		
		label = variableAccess.getMappedName();
		name = variableAccess.getVariableName();
		paramValue = value;
		isReadable = variableAccess.isReadable();
		isWritable = variableAccess.isWritable();
		isRequired  = variableAccess.isRequired();
		type = taskVar.getDatatype().toString();
		
		//the initial value is stored as a multi-value string separated by ","
		if(taskVar.getInitialValue()!=null){
			// An initial value of "a, ,b" gives {"a", null, "b"}, because trimToNull turns blank
			// entries into null.
			defaultValues = taskVar.getInitialValue().split(",");
			for(int i=0;i<defaultValues.length;i++){
				defaultValues[i] = StringUtils.trimToNull(defaultValues[i]);
			}
		}
		// defaultValues is never null after this constructor, so callers can loop over it without
		// a null check.
		if(defaultValues==null){
			defaultValues = new String[0];
		}
	}
	
	public TaskFormParameter(VariableAccess taskVariable) {
		this(taskVariable,TaskVariable.class.cast(taskVariable).initialValueWithQuietMode());
	}

	/**
	 * Only these fields are copied, so the copy keeps the defaults for type and multivalued (null
	 * and false). The defaultValues array is shared with the source, not duplicated.
	 */
	public TaskFormParameter(TaskFormParameter copyObject){
		this.label = copyObject.label;
		this.name = copyObject.name;
		this.paramValue = copyObject.paramValue;
		this.isReadable = copyObject.isReadable;
		this.isWritable = copyObject.isWritable;
		this.isRequired = copyObject.isRequired;
		this.defaultValues= copyObject.defaultValues;
	}

	@Override
	public String toString(){
		return "(" + this.label
			+ "," + this.paramValue + ")";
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

	/**
	 * @return true if the parameter is not writable
	 */
	public boolean isReadOnly() {
		return !isWritable;
	}

	public String getLabel() {
		return label;
	}

	public Object getParamValue() {
		return paramValue;
	}

	/**
	 * Dates go through the short date format. Any other value uses toString, and null shows as an
	 * empty string.
	 */
	public String getDisplayParamValue() {
		if(paramValue == null) {
			return "";
		}
		String value = "";
		
		if(paramValue instanceof Date) {
			value = DateFormatter.toShortDate((Date) paramValue);
		}
		else
		{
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

	/**
	 * A List value is joined with commas, and an empty list gives null. Any other value is cast to
	 * String, so a null value returns null.
	 */
	public String getListValue(){
		if(paramValue instanceof List<?>){
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>)paramValue;
			if(list.isEmpty()) return null;
			return StringUtils.join(list, ",");
		}
		return (String)paramValue;
	}
	
	public String asXML(){
		StringBuilder b = new StringBuilder(200);
		
		b.append("<element")
		.append(" name=\"").append(label).append("\"")
		.append(" type=\"").append(type).append("\"")
		.append(" variable=\"").append(name).append("\"")
		.append(" value=\"").append(StringEscapeUtils.escapeXml(getStringFormatValue())).append("\"")
		.append(">")
		.append("</element>");
		
		return b.toString();
	}

	private String getStringFormatValue() {
		if(paramValue==null) return "";
		// Dates here use the standard display-time format, unlike the short form in
		// getDisplayParamValue.
		return (paramValue instanceof Date) ? DateFormatter.toStandardDisplayTime((Date)paramValue) : Objects.toString(paramValue, "");
	}

	@Override
	public int compareTo(TaskFormParameter o) {
		// If either label starts with "_", both labels are compared as they are, with no index
		// padding.
		boolean includeInternalVariable = getLabel().startsWith("_") || o.getLabel().startsWith("_");
		if(includeInternalVariable) return getLabel().compareToIgnoreCase(o.getLabel());
		String c1 = getComparableLabel(getLabel());
		String c2 = getComparableLabel(o.getLabel());
		return c1.compareToIgnoreCase(c2);
	}

	/**
	 * The kept substring includes the "[". For example, "item[5]" becomes "item00[5]" and
	 * "item[12]" becomes "item0[12]". Since '0' sorts before '[', item 5 orders before item 12.
	 */
	private String getComparableLabel(String label) {
		String value = label;
		boolean isArray = label.endsWith("]") && label.contains("[");
		if(isArray) {
			value = label.substring(label.indexOf("["), label.length()-1);
			value = StringUtils.leftPad(value, 4, "0");
			return label.substring(0,label.indexOf("[")) + value + "]";
		}
		return label;
	}
	

}
