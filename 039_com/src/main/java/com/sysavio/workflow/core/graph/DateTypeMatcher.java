package com.sysavio.workflow.core.graph;

import java.util.Date;

import org.jbpm.context.exe.JbpmTypeMatcher;

/**
 * Explicitly defines matcher for the java.util.Date type, it is otherwise unavailable
 * due to absence of database type for it. Without this matcher however
 * the process variable cannot contain a Date type.
 * 
 * This matcher will match all java.util.Date types and sub-types.
 */
public class DateTypeMatcher implements JbpmTypeMatcher {
	
	private static final long serialVersionUID = -7444244116722537972L;

	@Override
	public boolean matches(Object value) {
		// A null value never matches.
		return value instanceof Date;
	}

}
