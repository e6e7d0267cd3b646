/*
 * Log levels declared from least to most output, and the string LEVEL kept beside them.
 */
package com.sysavio.workflow.core;

public enum LogLevel {
	OFF,
	DEBUG,
	ALL;
	
	public static String LEVEL = "__loglevel__";
}
