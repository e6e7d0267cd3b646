/*
 * Wraps a jBPM execution context as a read-only snapshot. The node is fixed when the snapshot is
 * built, and on task nodes the task named "undo" is selected. The context instance is replaced by
 * an inner copy that keeps the variables only when the token is on a TaskNode, and it ignores
 * every write.
 */
package com.sysavio.workflow.core.graph.exe;

import com.sysavio.workflow.core.VariableHashMap;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.TaskNode;

public class ExecutionContextSnapshot extends ExecutionContext {

  /**
   * Field initializers run after super(other) returns, so this reads the token the superclass
   * constructor has just set.
   */
  protected Node node = token.getNode();
  protected ContextInstance contextInstance;

  static final Logger LOGGER = Logger.getLogger(ExecutionContextSnapshot.class);

  public ExecutionContextSnapshot(org.jbpm.graph.exe.ExecutionContext other) {
    super(other);

    if (node instanceof TaskNode) {
      // Only task nodes get their "undo" task set here; other nodes leave the task untouched.
      this.setTask(((TaskNode) node).getTask("undo"));
    }

    this.contextInstance = new ImmutableContextInstance(other.getContextInstance());
  }

  @Override
  public Node getNode() {
    return this.node;
  }

  @Override
  public ContextInstance getContextInstance() {
    return this.contextInstance;
  }

  private final class ImmutableContextInstance extends ContextInstance {

    private static final long serialVersionUID = 1L;

    private Map<?, ?> variables = Collections.emptyMap();
    private Map<?, ?> transientVariables = Collections.emptyMap();

    /**
     * Both maps stay the shared empty maps unless the source map is non-null and the token is on a
     * TaskNode. Copies go through VariableHashMap, so null values are kept as the sentinel and
     * read back as null.
     */
    ImmutableContextInstance(ContextInstance instance) {
      if (instance.getVariables(ExecutionContextSnapshot.this.token) != null) {
        if (shouldCopy()) {
          variables = new VariableHashMap((Map) instance.getVariables(ExecutionContextSnapshot.this.token));
        }
      }
      if (instance.getTransientVariables() != null) {
        if (shouldCopy()) {
          transientVariables = new VariableHashMap((Map) instance.getTransientVariables());
        }
      }
    }

    @Override
    public Map<?, ?> getTransientVariables() {
      return this.transientVariables;
    }

    public Object getTransientVariable(String name) {
      return this.transientVariables.get(name);
    }

    @Override
    public Object getVariable(String name) {
      return this.variables.get(name);
    }

    public Object getVariable(String name, Token token) {
      // Lookups are valid only for the snapshot's own token; any other token throws rather than
      // returning its values.
      if (token != ExecutionContextSnapshot.this.token) {
        throw new RuntimeException();
      }
      return this.getVariable(name);
    }

    @Override
    public Map<?, ?> getVariables(Token token) {
      return this.variables;
    }

    /**
     * Every mutator from here down is a no-op, so writes through the snapshot are dropped silently
     * and never reach the source context.
     */
    public void createVariable(String name, Object value) {
    }

    public void createVariable(String name, Object value, Token token) {
    }

    public void addVariables(Map variables) {
    }

    public void addVariables(Map variables, Token token) {
    }

    @Override
    public void setVariable(String name, Object value) {
    }

    @Override
    public void setVariable(String name, Object value, Token token) {
    }

    @Override
    public void deleteVariable(String name) {
    }

    public void deleteVariable(String name, Token token) {
    }

    @Override
    public void setTransientVariable(String name, Object value) {
    }

    public void setTransientVariables(Map transientVariables) {
    }

    public void deleteTransientVariable(String name) {
    }

    /**
     * Tests the token's current node, not the node field captured at construction.
     */
    private boolean shouldCopy() {
      return ExecutionContextSnapshot.this.token.getNode() instanceof TaskNode;
    }

  }
}
