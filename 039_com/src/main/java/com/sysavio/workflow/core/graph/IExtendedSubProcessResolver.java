package com.sysavio.workflow.core.graph;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.node.SubProcessResolver;

/**
 * 
 * Extended resolver to resolve sub processes without requiring XML content
 * for the sub-process definition.
 */
public interface IExtendedSubProcessResolver extends SubProcessResolver {

	/**
	 * Returns the sub-process definition matching the name specified.
	 * @param name sub-process name
	 * @return sub-process definition or null if not found
	 */
	ProcessDefinition findSubProcess(String name);
			
}
