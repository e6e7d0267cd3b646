/*
 * Runs a child workflow template as one step of a parent process. Parsing resolves the child
 * definition and the variable mappings. Entering acquires the token and returns early if the token
 * already has a child instance. Execution copies readable parent variables, plus any missing
 * required start variables of the child, into a parameter map and starts the child through a
 * configured process factory. Leaving copies writable child variables back to the parent and then
 * takes the transition. The variableAccesses set by read is used by both execute and leave, so
 * read has to succeed first.
 */
package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.exe.Transitions;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.JbpmConfiguration;
import org.jbpm.context.def.VariableAccess;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.SubProcessResolver;
import org.jbpm.jpdl.xml.JpdlXmlReader;
import org.jbpm.jpdl.xml.Problem;
import org.springframework.util.Assert;

public class Exec extends ProcessState 
{
	
	private static final long serialVersionUID = -5608286665493465148L;
	private final static Logger LOGGER = Logger.getLogger(Exec.class);

	/**
	 * Returns the mappings filled in by read; read does not assign them when the template cannot
	 * be resolved.
	 */
	public Set<?> getVariableAccesses()
	{
		return variableAccesses;
	}

	/**
	 * A transition built by Transitions for this node wins, and the inherited default is used only
	 * when that returns null.
	 */
	public Transition getDefaultLeavingTransition() {
		Transition leaving = Transitions.createDefaultLeavingTransition(this);
		if (leaving != null)
		{
			return leaving;
		}
		return super.getDefaultLeavingTransition();
	}

	/**
	 * The child is resolved from the nested sub-process element. An unresolved template is
	 * reported to the reader as an error Problem naming it, and the variable mappings are then
	 * never read.
	 */
	public void read(Element element, JpdlXmlReader reader) {
	    Element e = element.element("sub-process");
	    SubProcessResolver subProcessResolver = (SubProcessResolver)JbpmConfiguration.Configs.getObject("jbpm.sub.process.resolver");
	    subProcessDefinition = subProcessResolver.findSubProcess(e);
	    if (subProcessDefinition == null) {
	      String name = e.attributeValue("name");
	      Problem problem = new Problem(Problem.LEVEL_ERROR, "Template " + name + " not found");
	      problem.setResource(name);
	      reader.addProblem(problem);
	      return;
	    }
	    // These mappings come from the node element through the jPDL reader. Execute uses the
	    // readable ones and leave uses the writable ones.
	    variableAccesses = new HashSet<VariableAccess>(getReadVariables(element, reader));
	}

	 private List getReadVariables(Element element, JpdlXmlReader reader) {
	    return reader.readVariableAccesses(element);
	 }

	/**
	 * The token is acquired before the re-entry check, so an early return still leaves it held
	 * until leave releases it.
	 */
	public void enter(ExecutionContext context) 
	{
		CustomToken token = (CustomToken)context.getToken();
		token.acquire();
		if (token.getSubProcessInstance() != null) //already been entered
		{
			LOGGER.debug(" Entering subprocess for execution, but it has been created, quitting now, subprocess status is "+token.getSubProcessInstance().toString());
			return;
		}
		LOGGER.info(token+" ("+name+")");
		super.enter(context);
	}

	public void execute(ExecutionContext context)
	{
		CustomToken token = (CustomToken)context.getToken();
		LOGGER.info(token+" ("+name+")");
		
		// The child definition is looked up again by name at execution time, replacing the one
		// resolved while parsing, before its required start variables are read.
		IExtendedSubProcessResolver extendedSubProcessResolver = (IExtendedSubProcessResolver)JbpmConfiguration.Configs.getObject("jbpm.sub.process.resolver");
		String subProcessName = subProcessDefinition.getName();
		subProcessDefinition = extendedSubProcessResolver.findSubProcess(subProcessName);
		Assert.notNull(subProcessDefinition, "Cannot find child Template<" + subProcessName + ">");

		// The process lock guards only the building of the parameters, and the finally block frees
		// it even when a lookup throws. The child is started after the lock is released.
		token.getProcessInstance().lock();
		Map<String, Object> parameters = new HashMap<String, Object>();
		try
		{
			synchronized (context.getContextInstance()) {
				for (Iterator it=variableAccesses.iterator(); it.hasNext();) {
					VariableAccess variable = (VariableAccess)it.next();
					if (variable.isReadable()) {
						Object value = context.getVariable(variable.getVariableName());
						LOGGER.debug(token+", copying "+variable.getVariableName()+", "+value+" to child");
						// The value is stored under the mapped name. For example, an access with
						// name amount and mapped name total passes the parent's amount to the
						// child as total. Null values are stored as well.
						parameters.put(variable.getMappedName(), value);
					}
				}
				// Runs inside the same lock and monitor, so the required start variables are
				// filled from the same parent state.
				addMissingVariables(context, parameters);
			}
		}
		finally
		{
			token.getProcessInstance().unlock();
		}

		// Any Throwable from starting the child or firing the created event goes to
		// raiseException. When that throws DelegationException, the token is failed instead.
		try
		{
			getProcessFactory().start(true, token, subProcessDefinition, parameters);
            fireEvent(Event.EVENTTYPE_SUBPROCESS_CREATED, context);
		}
		catch (Throwable t)
		{
    		try
    		{
    			raiseException(t, context);
    		}
    		catch (DelegationException e)
    		{
    			LOGGER.warn(token+", no exception handler defined for template - "+getProcessDefinition().getName());
    			token.fail(e);
    		}
		}
	}

	private IProcessFactory getProcessFactory() {
    	// The factory is fetched from the configuration on every call, not cached.
    	return (IProcessFactory)JbpmConfiguration.Configs.getObject("jbpm.process.factory");
	}

	/**
	 * Releases the token acquired in enter and hands the child instance to the context before
	 * writable variables are copied back. It then fires events, logs, and takes the transition.
	 */
	public void leave(ExecutionContext context, Transition transition)
	{
		CustomToken token = (CustomToken)context.getToken();
		LOGGER.info(token+" ("+name+")");
		token.release();
		context.setSubProcessInstance(token.getSubProcessInstance());
		WorkflowProcess subProcessInstance = token.getSubProcessInstance();
		ContextInstance subContextInstance = subProcessInstance.getContextInstance();
		CustomToken superProcessToken = subProcessInstance.getSuperProcessToken();
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Copying "+subProcessInstance.inspectVariablesInfo(context.getContextInstance()));
		}
		
		Map<String, Object> toCopies = new HashMap<String,Object>();
		synchronized(subContextInstance) {
			LOGGER.debug("trying to copy  sub process  " + subProcessInstance + "->  vars to super process" + superProcessToken );
			// Null or empty mappings skip the copy-back completely.
			if (variableAccesses != null && !variableAccesses.isEmpty()) {
	            for (Iterator<?> iter = variableAccesses.iterator();iter.hasNext();) {
	                VariableAccess variableAccess = (VariableAccess) iter.next();
	                if (variableAccess.isWritable()) {
	                    String mappedName = variableAccess.getMappedName();
	                    String variableName = variableAccess.getVariableName();
	                    Object value = subContextInstance.getVariable(mappedName);
	                    LOGGER.debug("copying sub process  " + subProcessInstance + "->  var '" + mappedName + "' to super process" + superProcessToken + " -> var '" + variableName + "': "+value);
	                    // Null child values are skipped, so the parent keeps whatever it held
	                    // before under that name.
	                    if (value != null) {
	                    	toCopies.put(variableName, value);
	                    }
	                }
	            }
			}
		}
		// Values are collected under the child context monitor and written under the parent one,
		// so the two monitors are never held at the same time.
		if(!toCopies.isEmpty()){
			ContextInstance superContextInstance = context.getContextInstance();
			synchronized (superContextInstance) {
				for (String key : toCopies.keySet()) {
					superContextInstance.setVariable(key, toCopies.get(key), superProcessToken);
				}
			}
		}
		// The order is: end event, clear the child link, reset the node and transition, leave
		// event, log, then take the transition.
		fireEvent(Event.EVENTTYPE_SUBPROCESS_END, context);
		superProcessToken.setSubProcessInstance(null);
		token.setNode(this);
        context.setTransition(transition);
        fireEvent(Event.EVENTTYPE_NODE_LEAVE, context);
        // The log is written only when an entry time was recorded. It carries the child id plus
        // the entry and leave times.
        if(token.getNodeEnter() != null){
	        token.addLog(new ExtendedNodeLog(subProcessInstance.getId(), this, token.getNodeEnter(), new Date()));
        }
        context.setTransitionSource(this);
		transition.take(context);
	}
	
	/**
	 * Adds each required start variable of the child template that no mapping supplied with a
	 * non-null value, copied under its own name. For example, a required orderId that is unmapped
	 * but set in the parent is passed on. Values that are null in the parent stay absent.
	 */
	protected void addMissingVariables(ExecutionContext context, Map<String, Object> parameters)
	{
		WorkflowTemplate template = (WorkflowTemplate)subProcessDefinition; 
    	for (TaskVariable variable: template.getStartTaskVariables())
    	{
    		String name = variable.getVariableName();
    		if(variable.isRequired() && parameters.get(name) == null){
    			Object value = context.getVariable(name);
        		if(value != null){
        			LOGGER.debug(context.getToken()+", copying "+name+", "+value+" to child");
        			parameters.put(name, value);
        		}
    		}
    	}
	}
}
