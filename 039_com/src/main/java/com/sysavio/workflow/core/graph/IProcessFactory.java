package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;

import java.util.Map;

import org.jbpm.graph.def.ProcessDefinition;

/**
 * Builds workflow process instances from a definition and a map of initial variables. Instances
 * from create() are not yet RUNNING and must still be started; start() puts both the process and
 * its token into RUNNING and links it to the parent token. Exec uses start() with the current
 * token as parent.
 */
public interface IProcessFactory {
	
	/**
	 * Ceates a new workflow process instance with specified priority and 
	 * initializes variables defined by parameters Map. Does not put the
	 * process in RUNNING state until it is started.
	 * @param def process definition
	 * @param priority process priority
	 * @param parameters map with variables to initialize the process with
	 * @return intialized workflow process instance
	 */
	WorkflowProcess create(ProcessDefinition def, ProcessPriority priority, Map<String, Object> parameters);
	
	/**
	 * As {@link #create(ProcessDefinition, ProcessPriority, Map)}, for the work order of the given
	 * create id.
	 */
	WorkflowProcess create(String createId, ProcessDefinition def, ProcessPriority priority, Map<String, Object> parameters);
	
	/**
	 * Creates a new workflow process instance with specified parent token and
	 * initializes variables defines by parameters Map. Does not put the
	 * process in the RUNNING state until it is started.
	 * @param parentToken parent process token 
	 * @param def process definition
	 * @param parameters map with variables to initialize the process with
	 * @return intialized workflow process instance
	 */	
	WorkflowProcess create(CustomToken parentToken, ProcessDefinition def, Map<String, Object> parameters);
	
	/**
	 * Starts a process instance, associates the process with the parent token
	 * specified and initializes variables defined by the parameters map. Puts
	 * the process, as well as the token, into RUNNING state.
	 * @param parentToken parent token or null for root processes
	 * @param def process def
	 * @param parameters init parameters
	 * @return started process instance
	 */
	WorkflowProcess start(CustomToken parentToken, ProcessDefinition def, Map<String, Object> parameters);
	
	/**
	 * As {@link #start(CustomToken, ProcessDefinition, Map)}; inLocalNode runs the child process
	 * on this cluster member.
	 */
	WorkflowProcess start(boolean inLocalNode, CustomToken parentToken, ProcessDefinition def, Map<String, Object> parameters);
	
}
