/*
 * Extends jBPM's variable access mapping with a Datatype and with flag checks that look for the
 * literals "woKey", "showInUI" and "attachment" in the inherited access object via hasAccess.
 */
package com.sysavio.workflow.core;

import org.jbpm.context.def.VariableAccess;

public class TaskVariable extends VariableAccess {

	private static final long serialVersionUID = -3920818381338217077L;

	public static final String ACCESS_LITERAL_WOKEY = "woKey";
	public static final String ACCESS_LITERAL_SHOW_IN_UI = "showInUI";

	private static final String ACCESS_ATTACHMENT = "attachment";

	private Datatype datatype;

	public TaskVariable() {
	}

	public TaskVariable(String variableName, String access, String mappedName, Datatype datatype) {
		super(variableName, access, mappedName);
		this.datatype = datatype;
	}

	public Datatype getDatatype() {
		return datatype;
	}

	/**
	 * The attachment literal is private, so callers can test this flag but cannot name it through
	 * a public constant.
	 */
	public boolean isAttachment() {
		return this.access.hasAccess(TaskVariable.ACCESS_ATTACHMENT);
	}

	public boolean isWOKey() {
		return access.hasAccess(TaskVariable.ACCESS_LITERAL_WOKEY);
	}

	public boolean isShowInUI() {
		return access.hasAccess(TaskVariable.ACCESS_LITERAL_SHOW_IN_UI);
	}
}
