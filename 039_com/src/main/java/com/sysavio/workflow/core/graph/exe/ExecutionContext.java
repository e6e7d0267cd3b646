/*
 * Extends the jBPM execution context so that a variable name can address one item of a list
 * variable, written as name[index], and so that any other name that is not a stored variable runs
 * as a BeanShell expression. Reads send list items through ListVariableInstance and everything
 * else through evaluate. Writes validate the value first, then either replace one list item or
 * fall back to the base store. Each thread reuses one interpreter, which evaluate fills with the
 * token's variables and clears again after every call.
 */
package com.sysavio.workflow.core.graph.exe;

import bsh.EvalError;
import bsh.Interpreter;

import com.sysavio.workflow.core.ManualTaskNode;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.util.VariableValidator;

import java.util.List;
import java.util.Map;

import org.jbpm.JbpmException;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.context.exe.variableinstance.ByteArrayInstance;
import org.jbpm.context.exe.variableinstance.UnpersistableInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

@SuppressWarnings("serial")
public class ExecutionContext extends org.jbpm.graph.exe.ExecutionContext {

	/**
	 * One interpreter per thread, so evaluate must unset every name it sets, or values from one
	 * call would stay visible to the next call on the same thread.
	 */
	private static final ThreadLocal<Interpreter> INTERPRETER = new ThreadLocal<Interpreter>(){
		@Override protected Interpreter initialValue() {
	    	return new Interpreter();
	    }
	 };

	public ExecutionContext(Token token) {
		super(token);
	}
	
	public ExecutionContext(org.jbpm.graph.exe.ExecutionContext other ) {
		super(other);
	}
	
	@Override
	public Object getVariable(String name) {
		// For example, items[2], where items is a list variable, reads the third item; a plain
		// name or an expression goes to evaluate.
		return ListVariableInstance.check(this, name) ?
				getListItem(name) : evaluate(name);
	}
	
	@Override
	public void setVariable(String name, Object value) {
		VariableValidator.notEmptyString(name, "Variable name is an empty string");
		if(value != null){
			VariableInstance variable = VariableInstance.createVariableInstance(value);
			// Rejects values that would be stored as unpersistable or byte array instances; each
			// item of a List is also checked with notHugeString.
			VariableValidator.notType(name, variable, UnpersistableInstance.class, ByteArrayInstance.class);
			if (value instanceof List<?>) {
				List<?> list = (List<?>) value;
				for(Object itemValue: list){
					VariableValidator.notHugeString(itemValue, "List Variable "+ name +" item ");
				}
			}
		}
		if (ListVariableInstance.check(this, name)) {
			ListVariableInstance list = 
					ListVariableInstance.getListVariableInstance(this, name);
			int index = ListVariableInstance.index(this, name);
			list.set(index, value);
		} else
			super.setVariable(name, value);
	}
	
	@Override
	public void setTaskInstance(TaskInstance taskInstance) {
		//  Manual task
		super.setTaskInstance(taskInstance);
		// Continues only on a ManualTaskNode whose task instance has a task and a task controller
		// and whose create value is null.
		if(!validManualTask(taskInstance))
			return ;
		List<TaskVariable> variables = taskInstance.
				getTask().getTaskController().getVariableAccesses();
		if (variables == null)
			return ;
		for(TaskVariable variable: variables){
			// The result is discarded; the read runs the same list lookup and index check as
			// getVariable, for each list item the task accesses.
			if(ListVariableInstance.check(this, variable.getVariableName()))
				getListItem(variable.getVariableName());
		}
	}

	/**
	 * <ul>
	 * 	<li>Non-List Variable: Variable Name</li>
	 * 	<li>Standard Variable: Standard Variable </li>
	 * 	<li>Evaluation Variable: Request Expression</li>
	 * </ul>
	 * @param expression - variable name or expression
	 * @return Computed value
	 */
	protected Object evaluate(String expression) {
		VariableValidator.notEmptyValue(expression, "Missing variable name or expression");
		ContextInstance contextInstance = getContextInstance();
		Map<?, ?> variables = contextInstance.getVariables(token);
		// A stored variable is returned directly, so the interpreter only handles names that are
		// not variables, such as a+1.
		if (variables.containsKey(expression))
			return super.getVariable(expression);
		
		final Interpreter i = INTERPRETER.get();
		
		try{
			for (Object key : variables.keySet()) {
				// Every token variable becomes an interpreter variable; keys are cast to String.
				i.set((String) key, variables.get(key));
			}
			i.set("token", token);
			i.set("processInstance", token.getProcessInstance());
			// _rootdir comes from a system property and may be null if it is not set.
			i.set("_rootdir", System.getProperty("com.sysavio.cms.product.dir"));
			return i.eval(expression);
		} catch (Exception error) {
			throw new JbpmException("Error processing expression '"
					+ expression + "'", error);
		} finally {
			// Runs after both success and failure, removing the same names set above so the shared
			// interpreter is left empty.
			try {
				for (Object key : variables.keySet()) {
				  i.unset((String) key);
				}
				i.unset("_rootdir");
				i.unset("token");
				i.unset("processInstance");
			} catch (EvalError e) {
			    throw new JbpmException("Error unsetting Interpreter Variables", e);
			}
		}
	}
	
	private Object getListItem(String name) {
		ListVariableInstance list = 
				ListVariableInstance.getListVariableInstance(this, name);
		int index = ListVariableInstance.index(this, name);
		return list.get(index);
	}

	private boolean validManualTask(TaskInstance ti) {
		if(!(token.getNode() instanceof ManualTaskNode)) 
			return false ;
		return ti != null && ti.getCreate() == null && 
				ti.getTask() != null && ti.getTask().getTaskController() != null;
	}


}
