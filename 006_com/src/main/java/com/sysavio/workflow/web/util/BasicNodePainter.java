package com.sysavio.workflow.web.util;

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
 * Basic Node Visitor to collect the forms (of WorkOrder type) which knows which node it is visiting currently.
 * <i>Assumes preorder depth first traversal.</i>
 */
public class BasicNodePainter implements NodeVisitor {
    
    private String name;
    private static final Logger logger = Logger.getLogger(BasicNodePainter.class);
    private List<WorkOrderTaskForm> forms = new ArrayList<WorkOrderTaskForm>();
    private Map<Node,Double> averages;
    
    public BasicNodePainter(List<WorkOrderTaskForm> forms,Map<Node,Double> averages) {
        this.forms = forms;
        name = "";
        this.averages = averages;
    }    
    
    /**
     * Each visited node adds exactly one form, in visit order, tagged with the branch name
     * currently in effect.
     */
    public void visit(Node aNode) {
        
        // a join node ends the current branch
        if (aNode instanceof Join){
            // A join closes the branch, so the join and the nodes after it carry an empty branch
            // name until a node fed by a fork is reached.
            name = "";            
            
        }else{
            // we only want to figure out the branch name when we hit the first node underneath which
            // is a node which figures in the list of leaving nodes of the fork but nothing after that.
            Transition t = getTransitionFromFork(aNode);
            // Deeper nodes in a branch have no arriving fork transition, so they keep the name set
            // by the branch's first node.
            if (t!= null){
                name = t.getName();
            }
        }

        WorkOrderTaskForm form = new WorkOrderTaskForm(aNode,getResourceGroup(aNode));
        form.setBranchName(name);
        // The average stays "-NA-" when the map has no entry for this node.
        form.setAverage("-NA-");
        if (averages.containsKey(aNode)){
            form.setAverage(
                    getValue(averages.get(aNode)));
        }
        forms.add(form);
    }
    
    
   /**
    * Formats a millisecond duration in the coarsest unit that stays below 60, truncating except
    * for fractions and hours. For example, 0.5 gives "0.50 ms", 750 gives "750 ms", 90000 gives "1
    * min" and 5400000 gives "1.50 hr".
    */
   private String getValue(Double adouble){
	   String value;
	   if (adouble < 1){
		   // fraction of a millisecond
		   value =  String.format("%1$,.2f ms",adouble);
	   }else if (adouble < 1000){
		   value =  String.format("%1$d ms",adouble.intValue());
	   }else if ((adouble/1000) < 60){
		   value = String.format("%1$d sec",(int) (adouble/1000));
	   }else if ((adouble/(60*1000)) < 60){
		   value = String.format("%1$d min",(int) (adouble/(60*1000)));
	   }else {
		   value = String.format("%1$,.2f hr",(adouble/(60*60*1000)));
	   }
	   return value;
   }
   

    /**
     * Return the incoming transition from a fork as long as the node visited from DFS is the
     * 1st node in that branch.
     * @param aNode the node currently being visited from the graph.
     */
    private Transition getTransitionFromFork(Node aNode){
        // For a node inside a Loop, the loop's own arriving transitions are checked instead of the
        // node's.
        boolean isNestedLoopNode = aNode.getSuperState() instanceof Loop;
        Node node = isNestedLoopNode ? aNode.getSuperState() : aNode;
        Set<?> theSet = node.getArrivingTransitions();
        if (theSet == null || theSet.isEmpty()){
            return null;
        }
        
        // The first transition coming from a fork wins; if several do, the set's iteration order
        // decides.
        for (Object object: theSet){
            Transition t = (Transition)object;
            if ((t.getFrom() instanceof Fork)){
                return t;
            }
        }
        return  null;
    }

    /**
     * Returns null when the node is not resource-group aware, has no group id, or the lookup
     * fails. A failure is logged and not propagated.
     */
    private String getResourceGroup(Node node) {
        if (!(node instanceof ResourceGroupAware)) {
            return null;
        }
        Long rgId = ResourceGroupAware.class.cast(node).getResourceGroupID();
        if (rgId == null) {
            return null;
        }
        ResourceManagement rm = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
        try {
            return rm.getResourceGroup(rgId).getName();
        } catch (Exception ex) {
            logger.warn("Exception in finding resource group for id: " + rgId, ex);
            return null;
        }
    }
    
}
