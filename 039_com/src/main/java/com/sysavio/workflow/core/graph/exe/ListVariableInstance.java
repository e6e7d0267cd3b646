/*
 * Stores a list variable as one process variable per item, named name[0], name[1] and so on, in
 * the token's variable map, instead of as one value. The static helpers tell whether an expression
 * such as items[2] addresses such a list, find its instance and resolve the index, which may
 * itself be a variable name holding an Integer. getObject rebuilds the list from the item
 * variables sorted by index. setObject removes all item variables and writes them again from the
 * new list.
 */
package com.sysavio.workflow.core.graph.exe;

import com.google.common.collect.Lists;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.util.VariableValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.TokenVariableMap;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.graph.exe.Token;

public class ListVariableInstance extends VariableInstance {

	private static final long serialVersionUID = 5567529337015616053L;
	private static Logger LOG = Logger.getLogger(ListVariableInstance.class);
	
	protected final String value = "LIST";
	
	public static final String START_TOKEN = "[";
	public static final String END_TOKEN = "]";
	public static final String EMPTY_LIST = START_TOKEN + END_TOKEN;
	public static final String SEPARATOR = ",";

	@Override
	public boolean isStorable(Object value) {
		return value instanceof List;
	}
	
	public static boolean check(ExecutionContext context, String expression) {
		VariableValidator.notNull(expression, "List expression is null.");
		// A name with neither bracket is a plain variable; a name with any bracket goes on to
		// notBrokenListExpression.
		if (!expression.contains(START_TOKEN) && !expression.contains(END_TOKEN)) 
			return false;
		VariableValidator.notBrokenListExpression(expression);
		String prefix = expression.substring(0, expression.indexOf(START_TOKEN));
		// For items[2] the prefix is items; the result is true only when items is stored in the
		// token map as a ListVariableInstance.
		return getVariableInstance(context, prefix) instanceof ListVariableInstance;
	}
	
	public static ListVariableInstance getListVariableInstance(ExecutionContext context, String expression) {
		if (!check(context, expression))
			throw new IllegalArgumentException("Invalid list expression: " + expression);
		String variableName = expression.substring(0, expression.indexOf(START_TOKEN));
		VariableInstance v = getVariableInstance(context, variableName);
		return v instanceof ListVariableInstance ? (ListVariableInstance) v : null;
	}
	
	public static Integer index(ExecutionContext context, String expression) {
		if (!check(context, expression)) 
			throw new IllegalArgumentException("Invalid list expression: " + expression);
		// Uses the token's variable map, so a bracketed variable name resolves against the token's
		// current values.
		ContextInstance ci = context.getToken().getProcessInstance().getContextInstance();
		return index(ci.getTokenVariableMap(context.getToken()), expression);	
	}
	
	public Object get(int index) {
		List<?> list = getListObject();
		// Reads rebuild the whole list through getObject on every call.
		VariableValidator.notOutRange(index, list, name);
		return list.get(index);
	}
	
	@SuppressWarnings("unchecked")
	private List<?> getListObject() {
		return (List<?>) getObject();
	}
	
	@SuppressWarnings("unchecked")
	public void set(int index, Object value) {
		VariableValidator.notOutRange(index, getListObject(), name);
		List<String> list = (List<String>) getObject();
		// Items are stored as strings: the value's toString replaces the item, then the whole list
		// is written back through setObject.
		list.set(index, value.toString());
		setObject(list);
	}
	
	protected Object getObject() {
		// TreeMap orders by numeric index, so items[10] follows items[9], not items[1]; if two
		// names resolve to the same index, the last one read wins.
		SortedMap<Integer, String> sorted = new TreeMap<Integer, String>();
		ContextInstance ci = token.getProcessInstance().getContextInstance();
		if (ci == null) {
		    // No context instance for this token
		    LOG.warn("Null context instance from token: "  + token);
		    // With no context instance, the list reads as empty.
		    return Lists.newArrayList();
		}
		TokenVariableMap map = ci.getTokenVariableMap(token); 
		// Get variables
		List<VariableInstance> copyOfVariableInstanceList = 
				WorkflowProcess.getContextVariables(map);
		for (VariableInstance variable: copyOfVariableInstanceList) {
			// Matches on the prefix name[, so a variable named items2 is not taken as an item of
			// items.
			if (variable.getName().startsWith(name + START_TOKEN)) {
				Integer index = index(map, variable.getName());
				// A null item value becomes an empty string.
				String val = Objects.toString(variable.getValue(), "");
				sorted.put(index, val);
			}
		}
		// Gaps in the indices close up: only items[0] and items[3] give a two-item list.
		return new ArrayList<String>(sorted.values());
	}
	
	protected void setObject(Object value) {
		VariableValidator.notNull(value, "List " + name + " cannot be null");
		ContextInstance ci = token.getProcessInstance().getContextInstance();

		// Removing and re-adding under the lock on the context instance keeps other code that
		// locks it from seeing a half-written list.
		synchronized (ci) {
			removeListVariables(ci);
			List<?> list = (List<?>) value;
			// A list [a, b] writes name[0]=a and name[1]=b; old extra items were already removed,
			// so a shorter list leaves no stale tail.
			for(int i = 0; i < list.size(); i++) 
				ci.setVariable(name + START_TOKEN + i + END_TOKEN, list.get(i), token);
		}
		// Clears the cached value so the next read rebuilds from the item variables.
		this.valueCache = null;
		this.isValueCached = false;
	}

	private void removeListVariables(ContextInstance ci) {
		TokenVariableMap map = ci.getTokenVariableMap(token);
		if(map != null && map.getVariableInstances() != null) {
			Map<String,VariableInstance> variables = map.getVariableInstances();
			for(Iterator<VariableInstance> i = variables.values().iterator(); i.hasNext();) {
				VariableInstance variable = i.next();
				if (variable.getName().startsWith(name + START_TOKEN))
					i.remove();
			}
		}
	}

	private static VariableInstance getVariableInstance(ExecutionContext context, String name) {
		Token token = context.getToken();
		ContextInstance ci = token.getProcessInstance().getContextInstance();
		TokenVariableMap map = ci.getTokenVariableMap(token);
		return map != null ? map.getVariableInstance(name) : null;
	}

	private static Integer index(TokenVariableMap tokenVariableMap,
			String name) {
		int start = name.indexOf(START_TOKEN);
		int end = name.indexOf(END_TOKEN);
		String s = name.substring(start + 1, end);
		// If the text between the brackets names a variable holding an Integer, that value is
		// used: items[i] with i=3 means index 3. Otherwise the text is parsed, so a non-numeric,
		// non-Integer name throws NumberFormatException.
		Object value = tokenVariableMap.getVariable(s);	
		return value instanceof Integer ? //Reevaluate typed index 
				(Integer) value : Integer.valueOf(s);
	}

	
	
}
