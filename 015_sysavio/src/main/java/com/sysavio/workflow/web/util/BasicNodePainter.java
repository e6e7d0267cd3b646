/*
 * Builds one WorkOrderTaskForm per visited graph node and appends it to the caller's list, so the
 * list ends up in visit order. Each form gets a branch name, the node's resource group name and a
 * readable average duration. The branch name is kept in a field that survives between visits. It
 * is cleared at a Join and replaced when the node is entered from a Fork. Any other node inherits
 * the name of the branch visited before it, so the result depends on the order in which nodes are
 * visited.
 */
package com.sysavio.workflow.web.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.graph.Loop;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;

/**
 * Implementation of the NodeVisitor interface to help with adding Node(s) to a list of forms.  
 */
public class BasicNodePainter implements NodeVisitor
{

  /**
   * Branch label carried from one visit to the next; it is only changed by a Join or a Fork-fed
   * node, so nodes further down a branch reuse it.
   */
  private String name;
  private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(BasicNodePainter.class));
    
  private List<WorkOrderTaskForm> forms = new ArrayList<WorkOrderTaskForm>();
  private Map<Node, Double> averages;
  
  /**
   * Constructor for the class.
   * 
   * @param forms the forms to use for adding nodes.
   * @param averages the average durations per node.
   */
  public BasicNodePainter(final List<WorkOrderTaskForm> forms, final Map<Node, Double> averages)
  {
    // The caller's list itself is kept, so forms added by visit appear in the caller's collection.
    this.forms = forms;
    this.name = "";
    this.averages = averages;
  }

  /**
   * Visitor implementation for the node (based on the type of the node, may simply change it name, re-add to the list.
   *  
   * @param node the node to visit. 
   */
  public void visit(final Node node)
  {
    if (node instanceof Join)
    {
      name = "";
    }
    else
    {
      // A null result leaves the previous branch name in place rather than clearing it.
      Transition transition = getTransitionFromFork(node);
      if (transition != null)
      {
        name = transition.getName();
      }
    }
    WorkOrderTaskForm form = new WorkOrderTaskForm(node, getResourceGroup(node));
    form.setBranchName(name);
    // Nodes with no entry in the averages map keep the "-NA-" placeholder.
    form.setAverage("-NA-");
    if (averages.containsKey(node))
    {
      form.setAverage(getValue(averages.get(node)));
    }
    forms.add(form);
  }

  /**
   * Treats the value as milliseconds and picks the largest unit that keeps it under the next
   * threshold; intValue truncates. For example, 0.5 gives "0.50 ms", 1500 gives 1.5 sec then "1
   * sec", and 7200000 gives 7200 sec, then 120 min, then "2.00 hr".
   */
  private String getValue(Double average)
  {
    if (average < 1) {
      return String.format("%1$,.2f ms", average);
    } else if (average < 1000) {
      return String.format("%1$d ms", average.intValue());
    }
    average = average/1000.0;
    if (average < 60) {
      return String.format("%1$d sec", average.intValue());
    }
    average = average/60.0;
    if (average < 60) {
      return String.format("%1$d min", average.intValue());
    }
    average = average/60.0;
    return String.format("%1$,.2f hr", average);
  }

  private Transition getTransitionFromFork(Node node) {
    Node owner = node;
    // For a node nested in a Loop, the transitions arriving at the loop are examined instead, so
    // the loop's first node takes the branch name of the fork feeding the loop.
    if (node.getSuperState() instanceof Loop) {
      owner = node.getSuperState();
    }
    Set<?> set = owner.getArrivingTransitions();
    if ((set == null) || set.isEmpty()) {
      return null;
    }
    for (Object arriving : set)
    {
      Transition transition = (Transition)arriving;
      // The first arriving transition whose source is a Fork wins, in the set's iteration order;
      // transitions from other node types are ignored.
      if (transition.getFrom() != null && transition.getFrom() instanceof Fork)
      {
        return transition;
      }
    }
    return null;
  }

  private String getResourceGroup(Node node) {

    // Nodes that are not ResourceGroupAware, or that have no group id, get a null group name.
    if (!(node instanceof ResourceGroupAware)) {
      return null;
    }

    Long id = ResourceGroupAware.class.cast(node).getResourceGroupID();
    if (id == null) {
      return null;
    }

    // The ResourceManagement service is looked up on every call; any failure in the lookup-by-id
    // chain is logged and yields null instead of aborting the visit.
    ResourceManagement rm = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
    try {
      return rm.getResourceGroup(id).getName();
    }
    catch (Exception e) {
      logger.warn("Exception in finding resource group for id: " + id, e);
      return null;
    }
  }
  
}
