package com.sysavio.workflow.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.JbpmException;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.jpdl.xml.JpdlXmlReader;

/**
 * A group of nodes in a process.
 * <p/>
 * <p> This allows workflows to be layered without having separate processes
 * for each sub-layer. An end node within a grouping continues to the next
 * usual same-level node.
 * <p/>
 * e.g. Convert -> (GroupNode) [Decrypt -> Segment] -> Notify Mezzanine
 * <p/>
 * <p> The steps is "Decrypt -> Segment" will be placed in a group. At the end
 * of this group, the next node outside the group is executed.
 * </p>
 */
public class NodeGroup extends SuperState implements ResourceGroupAware {

    private static final long serialVersionUID = 1214915925481664560L;
    private Long resourceGroupID;
    /**
     * Stored in place of null so the field always holds a value.
     */
    private final static Long DEFAULT_RESOURCE_GROUP_ID = -1L;
    private static final Logger LOGGER = Logger.getLogger(NodeGroup.class);

	@Override
	public List<Node> getNodes() {
		return super.getNodes();
	}

    /**
     * Resource group.
     *
     * @return resource group ID
     */
    public Long getResourceGroupID() {
        return (DEFAULT_RESOURCE_GROUP_ID.equals(resourceGroupID) ? null : resourceGroupID);
    }

    /**
     * Resource group.
     *
     * @param resourceGroupID a resourceGroupID
     */
    public void setResourceGroupID(Long resourceGroupID) {
        // null is stored as -1 and the getter turns -1 back into null, so setting -1 explicitly
        // also reads back as null.
        this.resourceGroupID = (resourceGroupID == null ? DEFAULT_RESOURCE_GROUP_ID : resourceGroupID);
    }

    public void read(Element element, JpdlXmlReader jpdlReader) {
        // The group's own optional action is read first, then the super-state reads the rest of
        // the element.
        action = jpdlReader.readSingleAction(element);
        super.read(element, jpdlReader);
    }

    /**
     * Fires superstate-enter, records the entry time on the token for the log written in leave,
     * then hands control to the entry node.
     */
    public void enter(ExecutionContext context) {
        LOGGER.info(context.getToken() + " (" + name + ")");
        fireEvent("superstate-enter", context);
        CustomToken token = (CustomToken) context.getToken();
        token.setSuperStateEnter(new Date());
        execute(context);
    }

    /**
     * An empty group, or one whose nodes are all reached only from inside it, fails with
     * JbpmException.
     */
    public void execute(ExecutionContext executionContext) {
        if ((this.nodes != null) && (!this.nodes.isEmpty())) {
            Node startNode = first();
            if (startNode == null) {
                throw new JbpmException(
                        "Super state '" + this.name + "' does not have an entry node " +
                                "(any node with an incoming transition from outside the super-state).");
            }
            LOGGER.debug("First Node of super-state " + this.name + " is " + startNode.getName());
            startNode.enter(executionContext);
        } else {
            throw new JbpmException("Transition enters superstate '" + this +
                    "' and there is no first child-node to delegate to.");
        }
    }

    /**
     * No transition is taken here: this only fires superstate-leave and logs the time spent in the
     * group, and only when an entry time was recorded.
     */
    public void leave(ExecutionContext executionContext) {
        LOGGER.info(executionContext.getToken() + " (" + name + ")");
        fireEvent("superstate-leave", executionContext);
        CustomToken token = (CustomToken) executionContext.getToken();
        if (token.getSuperStateEnter() != null)
            token.addLog(new NodeLog(this, token.getSuperStateEnter(), new Date()));
    }

    /**
     * The first node that has no arriving transitions or is entered from outside this group.
     */
    public Node first() {
        // Nodes are scanned in list order and the first match wins. A node matches when it has no
        // arriving transitions, or when any arriving transition starts outside this group, which
        // includes a node in no super-state or in a nested group.
        Iterator iterator = nodes.iterator();
        do {
            if (!iterator.hasNext())
                break;
            Object obj = iterator.next();
            Node node = (Node) obj;
            if (node.getArrivingTransitions() == null || node.getArrivingTransitions().isEmpty())
                return node;
            Iterator iterator1 = node.getArrivingTransitions().iterator();
            do {
                if (!iterator1.hasNext())
                    break;
                Object obj1 = iterator1.next();
                Transition transition = (Transition) obj1;
                SuperState superstate = transition.getFrom().getSuperState();
                if (superstate == null || !superstate.equals(this))
                    return node;
            } while (true);
        } while (true);
        // Reached only when every arriving transition of every node starts inside this group.
        return null;
    }

    /**
     * True when the node is the one the group is entered by, see {@link #first()}.
     */
    public boolean isFirstNode(Node node) {
        return node != null && node.equals(first());
    }

    /**
     * The first automatic task node with a message, otherwise the last node of the group.
     */
    public Node last() {
    	// With an empty node list the loop ends at once and nodes.get(-1) throws
    	// IndexOutOfBoundsException.
    	Iterator iterator = nodes.iterator();
        Object obj;
        Node node;
        do
        {
            if(!iterator.hasNext())
                return (Node) nodes.get(nodes.size() - 1);
            obj = iterator.next();
            node = (Node)obj;
        } while(!(node instanceof AutomaticTaskNode) || AutomaticTaskNode.class.cast(node).getMessage() == null);
        return node;
    }

    public List<?> getLeavingTransitions() {
        // Collects transitions from every direct child whose target is not directly in this group,
        // including targets in no super-state or in a nested group.
        List list = new ArrayList();
          Iterator iterator = getNodes().iterator();
          do
          {
              if(!iterator.hasNext())
                  break;
              Node node1 = (Node)iterator.next();
              if(node1.getLeavingTransitions() == null)
                  continue;
              Iterator iterator1 = node1.getLeavingTransitions().iterator();
              do
              {
                  if(!iterator1.hasNext())
                      break;
                  Transition transition = (Transition)iterator1.next();
                  if(!equals(transition.getTo().getSuperState()))
                      list.add(transition);
              } while(true);
          } while(true);
        return list;
    }

	@Override
	public Set<?> getArrivingTransitions() {
		// Only transitions into the entry node count, and only those coming from outside this
		// group; this requires first() to find an entry node.
		Set<Transition> set = new HashSet<Transition>();
		Node first = first();
		if (first.getArrivingTransitions() == null) {
			return set;
		}
        for (Object obj : first.getArrivingTransitions()) {
              Transition transition = Transition.class.cast(obj);
              if(!equals(transition.getFrom().getSuperState()))
                  set.add(transition);
          }
		return set;
	}
	
	/**
	 * Uses the same test as last(): a direct child that is an AutomaticTaskNode with a message.
	 */
	public boolean hasAsyncMessages() {
		 for (Node node : getNodes()) {
			 if(node instanceof AutomaticTaskNode){	
				 AutomaticTaskNode tasknode = AutomaticTaskNode.class.cast(node);
				 if (tasknode.getMessage()!=null) {
					 return true;
				 }
			 }
		 }
		return false;		
	}
	
}
