package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.exe.Transitions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.JbpmConfiguration;
import org.jbpm.context.def.VariableAccess;
import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.SubProcessResolver;
import org.jbpm.jpdl.xml.JpdlXmlReader;
import org.jbpm.jpdl.xml.Problem;

/**
 * 
 * This node class extends the functionality of ProcessState
 * to perform asynchronous execution. It does not block
 * the parent process from continuing its execution.
 * 
 */

public class Exec extends ProcessState {

	private static final long serialVersionUID = -5608286665493465148L;
	private static final Logger LOGGER = Logger.getLogger(Exec.class);

	public Exec() {
	}

	/**
	 * Get all variable accesses defined in this execution node.
	 * @return set of variable access settings for this node
	 */
	public Set<?> getVariableAccesses() {
		// Returns the field itself, not a copy, so changes made through it alter what execute()
		// copies to the child.
		return variableAccesses;
	}
	
	/* (non-Javadoc)
	 * @see org.jbpm.graph.node.ProcessState#getDefaultLeavingTransition()
	 */
	@Override
	public Transition getDefaultLeavingTransition() {
		// A design-time transition is preferred; the jBPM default is used only when none can be
		// built.
		Transition leaving = Transitions.createDefaultLeavingTransition(this);
		
		if (leaving != null)
			return leaving;
		else
			return super.getDefaultLeavingTransition();
	}	

	/* (non-Javadoc)
	 * @see org.jbpm.graph.node.ProcessState#read(org.dom4j.Element, org.jbpm.jpdl.xml.JpdlXmlReader)
	 */
	@SuppressWarnings("unchecked")
	public void read(Element element, JpdlXmlReader reader) {
		Element e = element.element("sub-process");
		
		SubProcessResolver subProcessResolver = 
			(SubProcessResolver)JbpmConfiguration.Configs.getObject("jbpm.sub.process.resolver");
		
		// A template that cannot be resolved is reported to the reader as an error problem instead
		// of thrown, and its variable accesses are then not read.
		subProcessDefinition = subProcessResolver.findSubProcess(e);
		
		if (subProcessDefinition == null) {
			String name = e.attributeValue("name");
			Problem problem = 
				new Problem(Problem.LEVEL_ERROR, "Template " + name + " not found");
			problem.setResource(name);
			reader.addProblem(problem);
		} else {
			variableAccesses = new HashSet(reader.readVariableAccesses(element));
		}		
	}	
	
	/* (non-Javadoc)
	 * @see org.jbpm.graph.node.ProcessState#enter(org.jbpm.graph.exe.ExecutionContext)
	 */
	public void enter(ExecutionContext context) {
		CustomToken token = (CustomToken)context.getToken();
		// Acquired on every entry, including re-entry; leave() is where it is released.
		token.acquire();
		
		// A token that already has a sub-process instance is re-entering; returning here keeps
		// super.enter from launching a second child.
		if (token.getSubProcessInstance() != null) {
			return;
		}
		
		LOGGER.info(token + " (" + name + ")");
		
		super.enter(context);
	}

	/* (non-Javadoc)
	 * @see org.jbpm.graph.node.ProcessState#execute(org.jbpm.graph.exe.ExecutionContext)
	 */
	public void execute(ExecutionContext context) {
		CustomToken token = (CustomToken)context.getToken();
		LOGGER.info(token + " (" + name + ")");
		
		Map parameters = new HashMap();
		
		WorkflowProcess wp = (WorkflowProcess)token.getProcessInstance();
		
		// Parent variables are read under the process lock so the copy isn't mixed with writes
		// from other tokens of the same process.
		wp.lock();
		
		try {			
			for (Iterator i = variableAccesses.iterator(); i.hasNext();) {
				VariableAccess variable = (VariableAccess)i.next();
				
				if (variable.isReadable()) {
					Object value = context.getVariable(variable.getVariableName());
					LOGGER.debug(token + ", copying " + variable.getVariableName() + ", " + value + " to child");
					// Stored under the mapped name, so the child sees the value under its own
					// variable name.
					parameters.put(variable.getMappedName(), value);
				}
			}
		} finally {
			wp.unlock();
		}
		
		// Same configuration key as in read(), but the object must also implement
		// IExtendedSubProcessResolver or this cast throws ClassCastException.
		IExtendedSubProcessResolver extendedSubProcessResolver = 
			(IExtendedSubProcessResolver)JbpmConfiguration.Configs.getObject("jbpm.sub.process.resolver");	
		//to get subprocess definition here we need its name, subProcessDefinition as such is not necessarily up to date
		subProcessDefinition = extendedSubProcessResolver.findSubProcess(subProcessDefinition.getName());
		
		// Runs after the mapped copy, so explicitly mapped values win over same-named required
		// start variables; after the lookup, so they are the current template's.
		addMissingVariables(context, parameters);
		
		try {
			IProcessFactory factory = 
				(IProcessFactory)JbpmConfiguration.Configs.getObject("jbpm.process.factory");
			
			// launch new process, with the current token as the parent
			factory.start(token, subProcessDefinition, parameters);
			
			// Fired only when start() returned without throwing.
			fireEvent("subprocess-created", context);
		} catch (Throwable t) {
			// Any Throwable from the launch, Errors included, goes to the node's exception
			// handlers; if raiseException throws DelegationException, the token is failed
			// directly.
			try {
				raiseException(t, context);
			} catch (DelegationException e) {
				
				LOGGER.warn(token + ", no exception handler defined for template - "
	 				+ this.getProcessDefinition().getName());
				
				token.fail(e);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.jbpm.graph.node.ProcessState#leave(org.jbpm.graph.exe.ExecutionContext, org.jbpm.graph.def.Transition)
	 */
	public void leave(ExecutionContext context, Transition transition) {
		CustomToken token = (CustomToken)context.getToken();
		LOGGER.info(token + " (" + name + ")");
		token.release();
		// super.leave reads the child instance from the context, so it is copied there first.
		context.setSubProcessInstance(token.getSubProcessInstance());
		// The transition argument is not used; this node always leaves on its default leaving
		// transition.
		super.leave(context, getDefaultLeavingTransition());
	}

	/**
	 * Adds required start-task variables of the child template that variable accesses did not
	 * supply, reading each from this token under the same name. Optional variables and null values
	 * are never added. Assumes the sub-process definition is a WorkflowTemplate.
	 */
	protected void addMissingVariables(ExecutionContext context, Map parameters) {
		WorkflowTemplate template = (WorkflowTemplate)subProcessDefinition;
		
		for (TaskVariable variable : template.getStartTaskVariables()) {
			String name = variable.getVariableName();
			
			if (!variable.isRequired())
				continue;
			
			if (parameters.get(name) != null) {
				//already defined via variable accesses, skip it
				continue;
			}
			
			Object value = context.getVariable(name);
			
			// do not set null variables
			if (value != null) {
				LOGGER.debug(context.getToken() + ", copying " + name + ", " + value + " to child");
				parameters.put(name, value);				
			}
		}
		
	}
	
}
