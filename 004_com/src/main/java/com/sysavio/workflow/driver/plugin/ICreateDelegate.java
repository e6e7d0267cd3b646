/*
 * A hook that receives a process template and the parameters for a new process, and may throw
 * DriverException.
 */
package com.sysavio.workflow.driver.plugin;

import com.sysavio.workflow.driver.DriverException;

import java.util.Map;

import org.jbpm.graph.def.ProcessDefinition;

public interface ICreateDelegate 
{
	void create(ProcessDefinition template, Map<String, Object> parameters) throws DriverException;
}
