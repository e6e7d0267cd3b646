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

/**
 * Provide a new basic list data structure for workflow process instance variable
 */
public class ListVariableInstance extends VariableInstance {

  private static final long serialVersionUID = 5567529337015616053L;
  private static Logger LOG = Logger.getLogger(ListVariableInstance.class);

  protected final String value = "LIST";

  public static final String START_TOKEN = "[";
  public static final String END_TOKEN = "]";
  public static final String EMPTY_LIST = "[]";
  public static final String SEPARATOR = ",";

  public boolean isStorable(Object value) {
    return (value instanceof List);
  }

  /**
   * Check whether the variable name is list expression: following the rule as
   * the array in some programming languages like array[0].
   * 
   * @param context
   * @param expression list expression
   * @return true if the variable is list expression
   */
  public static boolean check(ExecutionContext context, String expression) {
    VariableValidator.notNull(expression, "List expression is null.");

    // expression does not have list keyword.
    if (!expression.contains(START_TOKEN) && !expression.contains(END_TOKEN)) {
      return false;
    }
    // make sure the expression has both of START_TOKEN and END_TOKEN
    VariableValidator.notBrokenListExpression(expression);

    // The text before the first '[' is the list variable name, e.g. 'values' for 'values[0]'.
    String prefix = expression.substring(0, expression.indexOf(START_TOKEN));
    return getVariableInstance(context, prefix) instanceof ListVariableInstance;
  }

  /**
   * Get the list variable instance.
   * 
   * @param context process context
   * @param expression list expression
   * @return list variable instance
   */
  public static ListVariableInstance getListVariableInstance(ExecutionContext context, String expression) {
    if (!check(context, expression)) {
      throw new IllegalArgumentException("Invalid list expression: " + expression);
    }

    String variableName = expression.substring(0, expression.indexOf(START_TOKEN));
    VariableInstance v = getVariableInstance(context, variableName);
    return v instanceof ListVariableInstance ? (ListVariableInstance) v : null;
  }

  /**
   * Parse the list expression to get the index of List.
   * 
   * @param context process context
   * @param expression list expression of process variables
   * @return index in list expression
   */
  public static Integer index(ExecutionContext context, String expression) {
    if (!check(context, expression)) {
      throw new IllegalArgumentException("Invalid list expression: " + expression);
    }

    ContextInstance ci = context.getToken().getProcessInstance().getContextInstance();

    return index(ci.getTokenVariableMap(context.getToken()), expression);
  }

  /**
   * Get the list element at the given position. The list is built from the
   * process variables represented like values[0], values[1], ordered by index.
   * 
   * @param index element index
   * @return element value
   */
  public Object get(int index) {
    List<?> list = getListObject();
    VariableValidator.notOutRange(index, list, name);
    return list.get(index);
  }

  private List<?> getListObject() {
    return (List<?>) getObject();
  }

  /**
   * Elements are stored as strings, so a null value throws here. The whole list is then rewritten,
   * e.g. set(1, "x") on [a,b,c] rewrites values[0] to values[2].
   */
  public void set(int index, Object value) {
    VariableValidator.notOutRange(index, getListObject(), name);

    List<String> list = (List<String>) getObject();
    list.set(index, value.toString());

    setObject(list);
  }

  /**
   * Get the list Object. Parse the variable instances of process context, then
   * get the values as a list.
   */
  @Override
  protected Object getObject() {
    // sorted by index numbers
    SortedMap<Integer, String> sorted = new TreeMap<Integer, String>();

    // Returns an empty list when the process has no context instance.
    ContextInstance ci = token.getProcessInstance().getContextInstance();
    if (ci == null) {
      LOG.warn("Null context instance from token: " + token);
      return Lists.newArrayList();
    }

    TokenVariableMap map = ci.getTokenVariableMap(token);

    // added to make a shallow copy to avoid concurrent modification
    List<VariableInstance> copyOfVariableInstanceList = WorkflowProcess.getContextVariables(map);

    for (VariableInstance variable : copyOfVariableInstanceList) {
      if (variable.getName().startsWith(name + START_TOKEN)) {
        // The TreeMap orders elements by index and drops gaps, e.g. values[3]='b' and
        // values[0]='a' give [a,b]. If two names resolve to the same index, the last one seen
        // wins.
        Integer index = index(map, variable.getName());
        // A null element value becomes an empty string.
        String val = Objects.toString(variable.getValue(), "");
        sorted.put(index, val);
      }
    }

    // The list is rebuilt on every call, so edits to it are stored only through setObject.
    return new ArrayList<String>(sorted.values());
  }

  /**
   * Store the list value into the process context. Existing element variables of
   * this list are removed, then each element is stored as a separate variable
   * named like the list expression, e.g. values[0], values[1].
   */
  @Override
  protected void setObject(Object value) {
    VariableValidator.notNull(value, "List " + name + " cannot be null");

    ContextInstance ci = token.getProcessInstance().getContextInstance();
    // The context lock keeps this removal and re-adding from interleaving with another setObject
    // on the same context.
    synchronized (ci) {
      // Removing first means a shorter list leaves no stale entries: [a,b,c] replaced by [x]
      // leaves only values[0].
      removeListVariables(ci);

      List<?> list = (List<?>) value;
      for (int i = 0; i < list.size(); i++)

      // Example: List value key 'A' => values[0]='A';
      ci.setVariable(name + START_TOKEN + i + END_TOKEN, list.get(i), token);
    }
    // Clearing the cache makes the next read rebuild the list from the context.
    this.valueCache = null;
    this.isValueCached = false;
  }

  private void removeListVariables(ContextInstance ci) {
    TokenVariableMap map = ci.getTokenVariableMap(token);
    if (map != null && map.getVariableInstances() != null) {
      Map<String, VariableInstance> variables = map.getVariableInstances();

      // remove variables which satisfy the list expression.
      Iterator<VariableInstance> i = variables.values().iterator();
      while (i.hasNext()) {
        VariableInstance variable = i.next();
        // The prefix includes '[' so that a list named 'val' does not remove 'values[0]'.
        if (variable.getName().startsWith(name + START_TOKEN)) {
          i.remove();
        }
      }
    }
  }

  /**
   * Get variable instance by name.
   * 
   * @param context process context
   * @param name variable name
   * @return variable instance
   */
  private static VariableInstance getVariableInstance(ExecutionContext context, String name) {
    Token token = context.getToken();
    ContextInstance ci = token.getProcessInstance().getContextInstance();
    TokenVariableMap map = ci.getTokenVariableMap(token);
    return map != null ? map.getVariableInstance(name) : null;
  }

  /**
   * Parse the expression to get the list index number. The text between the
   * brackets is either a process variable holding an Integer index or a literal
   * index number, e.g. 'values[origin]' or 'values[0]'.
   * 
   * @param tokenVariableMap context variables.
   * @param name process variable name
   * @return index in list expression
   */
  private static Integer index(TokenVariableMap tokenVariableMap, String name) {
    // Uses the first '[' and the first ']'.
    int start = name.indexOf(START_TOKEN);
    int end = name.indexOf(END_TOKEN);

    String s = name.substring(start + 1, end);
    Object value = tokenVariableMap.getVariable(s);

    // 'values[i]' uses variable i when it holds an Integer, e.g. i=2 gives 2. Otherwise the text
    // must parse as a number, e.g. 'values[3]' gives 3; anything else throws
    // NumberFormatException.
    return value instanceof Integer ? (Integer) value : Integer.valueOf(s);
  }

}
