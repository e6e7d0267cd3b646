/*
 * Runs a child process as one node of a parent workflow and moves variables across the boundary in
 * both directions. execute creates the child from the current token, hands it the parent's
 * transient variables and each readable mapped variable, then signals it to start. When the node
 * is left, leave copies each writable mapped variable back into the parent under the token that
 * launched the child. read configures the node from its XML element, and it must run before
 * execute because it sets both the sub-process definition and the variable mappings.
 */
package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;

import java.util.HashSet;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.JbpmConfiguration;
import org.jbpm.context.def.VariableAccess;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.SubProcessResolver;
import org.jbpm.jpdl.xml.JpdlXmlReader;

public class Exec extends ProcessState {
	
	private static final long serialVersionUID = -5608286665493465148L;
	private static final Logger logger = Logger.getLogger(Exec.class);

	public void execute(ExecutionContext context) {
		
		CustomToken token = (CustomToken)context.getToken();
		logger.info(token + " (" + name + ")");
		
		// The child is created from the parent token so that token becomes the child's
		// super-process token, which leave later relies on.
		WorkflowProcess child = (WorkflowProcess)token.createSubProcessInstance(subProcessDefinition);
		
		ContextInstance contextInstance = context.getContextInstance();
		ContextInstance subContextInstance = child.getContextInstance();
		subContextInstance.setTransientVariables(contextInstance.getTransientVariables());
		
		for (VariableAccess variable: variableAccesses) {
			
			if (variable.isReadable()) {
				// The value is read in the token's own scope and stored in the child under the
				// mapped name, so parent "x" mapped to "y" arrives as child "y".
				Object value = contextInstance.getVariable(variable.getVariableName(), token);
				subContextInstance.setVariable(variable.getMappedName(), value);
			}
		}

		child.signal();
	}

	public void leave(ExecutionContext context, Transition transition) {
		
		WorkflowProcess child = (WorkflowProcess)context.getSubProcessInstance();
		// The launching token is recovered from the child, so writes go back to the scope that
		// started it.
		CustomToken token = (CustomToken)child.getSuperProcessToken();
		logger.info(token + " (" + name + ")");
		
		ContextInstance contextInstance = context.getContextInstance();
		ContextInstance subContextInstance = child.getContextInstance();
		
		for (VariableAccess variable: variableAccesses) {
			
			if (variable.isWritable()) {
				Object value = subContextInstance.getVariable(variable.getMappedName());
				contextInstance.setVariable(variable.getVariableName(), value, token);
			}
		}

		// The transition argument is not used; the node always departs by its default leaving
		// transition.
		super.leave(context, getDefaultLeavingTransition());
	}
	
	public void read(Element element, JpdlXmlReader reader) {
		
		// The resolver comes from the jBPM configuration entry, so the sub-process lookup depends
		// on how that entry is set up.
		SubProcessResolver resolver = (SubProcessResolver)JbpmConfiguration.Configs.getObject("jbpm.sub.process.resolver");
		Element e = element.element("sub-process");
		subProcessDefinition = resolver.findSubProcess(e);
		variableAccesses = new HashSet<VariableAccess>(reader.readVariableAccesses(element));
	}
}
