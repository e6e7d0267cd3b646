/*
 * Extends a jBPM process definition with protection keys, a creation date, access to the start
 * task's variables and two graph walks. Both walks start from the roots that getRoots collects,
 * share one visited map across all roots so each node is visited once, and pass every reached node
 * to the visitor; depth-first recurses along leaving transitions, breadth-first uses a queue.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.core.graph.Graph;
import com.sysavio.workflow.core.graph.NodeVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.StartState;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.def.TaskController;

public class WorkflowTemplate extends ProcessDefinition implements Graph
{
    private static final long serialVersionUID = 5496751233335662922L;
    private Set<ProtectionKey> protectionKeys = new HashSet<ProtectionKey>();
    private Date createDate;
    
    public Date getCreateDate()
    {
        return createDate;
    }

    public void setCreateDate(Date createDate)
    {
        this.createDate = createDate;
    }

    public Set<ProtectionKey> getProtectionKeys()
    {
        return protectionKeys;
    }

    public void setProtectionKeys(Set<ProtectionKey> protectionKeys)
    {
        this.protectionKeys = protectionKeys;
    }
    
    public void addProtectionKey(ProtectionKey protectionKey)
    {
        protectionKeys.add(protectionKey);
    }
    
    
    @SuppressWarnings("unchecked")
    public Collection<TaskVariable> getStartTaskVariables()
    {
        Task startTask = getTaskMgmtDefinition().getStartTask();
        
        Collection<TaskVariable> vars = new ArrayList<TaskVariable>(); 
        
        // With no start task or no controller the result is an empty list; otherwise it is the
        // controller's variable accesses, which the unchecked cast assumes are TaskVariable
        // objects.
        if (startTask != null)
        {
            TaskController startTaskController = startTask.getTaskController();
            if (startTaskController != null)
                vars = startTaskController.getVariableAccesses();
        }
        
        return vars;
    }
    
    public void depthFirstTraversal(NodeVisitor visitor)
    {
        Queue<Node> roots = getRoots();
        
        // Shared by every root, so a node reached from an earlier root is skipped later; the map
        // only ever holds true.
        Map<Node, Boolean> traversed = new HashMap<Node, Boolean>();

        for (Node root : roots)
        {
            depthFirstTraversal(root, traversed, visitor);
        }
    }

    
    @SuppressWarnings("unchecked")
    private void depthFirstTraversal(Node node, Map<Node, Boolean> traversed, NodeVisitor visitor)
    {
        // Marking before visiting stops cycles from recursing forever; recursion depth grows with
        // the longest unvisited path.
        traversed.put(node, true);
        visitor.visit(node);
       
        Collection<Transition> transitions = node.getLeavingTransitions();
        
        for (Transition t : transitions)
        {
            Node destination = t.getTo();
            
            Boolean visited = traversed.get(destination);
            
            // Example: start to A to B plus an orphan C leading to B visits start, A, B, then C,
            // with B not repeated.
            if (visited == null || visited != true)
                depthFirstTraversal(destination, traversed, visitor);
        }
    }
    
    
    @SuppressWarnings("unchecked")
    public void breadthFirstTraversal(NodeVisitor visitor)
    {
        Queue<Node> roots = getRoots();
        
        Map<Node, Boolean> traversed = new HashMap<Node, Boolean>();
        
        Queue<Node> queue = new LinkedList<Node>();
       
        for (Node root : roots)
        {
            traversed.put(root, true);
            queue.add(root);
            
            while (queue.size() > 0)
            {        
                Node node = queue.remove();
                visitor.visit(node);

                for (Transition transition : (Collection<Transition>)node.getLeavingTransitions())
                {
                    Node destination = transition.getTo();
                    
                    Boolean visited = traversed.get(destination);
                    
                    if (visited == null || visited != true)
                    {
                        // Marking on enqueue rather than on removal keeps a node with several
                        // incoming transitions from entering the queue twice.
                        traversed.put(destination, true);
                        queue.add(destination);
                    }
                }
            }
        }
    }


    @SuppressWarnings("unchecked")
    public Queue<Node> getRoots()
    {
        Queue<Node> roots = new LinkedList<Node>();
      
        // The start state always comes first, followed by each other node that has no arriving
        // transitions, in the order of the nodes collection.
        roots.add(getStartState());
        
        for (Node node : (Collection<Node>)nodes)
        {
            // Start states are skipped here so the start state is not queued twice even when
            // nothing arrives at it.
            if (node instanceof StartState)
                continue;
            
            Collection<Transition> transitions = node.getArrivingTransitions();
            
            if (transitions == null || transitions.isEmpty())
                roots.add(node);
        }
      
        return roots;
    }
}
