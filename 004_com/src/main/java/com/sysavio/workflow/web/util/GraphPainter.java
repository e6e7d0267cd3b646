package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.graph.Graph;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskForm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;

/**
 * Finds branches and loops in a workflow graph and hands them to BranchAndLoopNodePainter. The
 * graph is kept in a field during paint, so one instance should paint one graph at a time.
 */
public class GraphPainter {
	private Graph graph;

	public void paint(Graph graph, List<WorkOrderTaskForm> forms) {
		this.graph = graph;

		searchForLoopTraversal(new BranchAndLoopNodePainter(forms));
	}

	@SuppressWarnings("unchecked")
	private void searchForLoopTraversal(BranchAndLoopNodePainter painter) {
		// start with the root nodes
		Queue<Node> roots = graph.getRoots();

		// traversed map keeps track of the nodes that are all ready travered
		Map<Node, Boolean> traversed = new HashMap<Node, Boolean>();

		// A structure to hold all the branching and loop node and its
		// reachables.
		// it holds reachable mean immidate reachable nodes
		// for example; if there are 3 nodes a, b and c. suppose graph is
		// connected equentially.
		// so in the Map the immidate reachable for a is [b], for b is [c] but
		// ideally c is reachable from a.
		Map<Node, List<Node>> reachables = new HashMap<Node, List<Node>>();

		// build all reachables starting from roots
		for (Node root : roots) {
			// All roots share one traversed map, so a node reachable from several roots is visited
			// and painted once.
			buildAdjacencyMap(root, traversed, reachables, painter);
		}

		// re order the task form list
		painter.reorderTheForms(reachables);
		// popualate the adjacency matrix with all the nodes and the reachables
		// this matrix holds all the nodes on both x and y axes
		painter.populateAdjacencyMatrix(reachables);
		// calculates the longest path between two reachable nodes
		painter.findLongestPaths();

		// After building the reachables Map, Traverse the reachable Map
		for (Node node : reachables.keySet()) {
			// Each fork gets a fresh traversed map, so nodes seen while searching from an earlier
			// fork do not hide loops from this one.
			traversed = new HashMap<Node, Boolean>();
			// a node with two reachable nodes is a fork,
			// means path branches here
			List<Node> reachableNodeListPerNode = reachables.get(node);
			if (reachableNodeListPerNode.size() == 2) {
				String loopName = "";
				// search for loops
				iterateThroughNodes(node, traversed, reachables, painter,
						loopName);
			}
		}
	}

	private void buildAdjacencyMap(
			Node node,
			Map<Node, Boolean> traversed,
			Map<Node, List<Node>> reachables,
			BranchAndLoopNodePainter painter) {

		// Marking the node before recursing is what stops the recursion on cycles.
		traversed.put(node, Boolean.TRUE);
		painter.visit(node);

		// if node does not have a super state, treat it just like a node else
		// check further for its super state details
		if (node.getSuperState() == null){
			// check through its nodes and populate in reachables
			List<Node> reachableNodeListPerNode = null;
			if (reachables.containsKey(node) == false) {
				// create a new list for the particular key
				reachableNodeListPerNode = new ArrayList<Node>();
			} else {
				reachableNodeListPerNode = reachables.get(node);
			}

			Collection<Transition> transitions = node.getLeavingTransitions();
			// The entry is stored before the null check so a node without leaving transitions
			// still gets an empty list.
			reachables.put(node, reachableNodeListPerNode);
			if(transitions == null){return;}
			for (Transition t : transitions) {
				Node destination = t.getTo();
				if (destination.getSuperState() != null){
					// Targets inside a super state are recorded as the super state, so each super
					// state stands as one node in the map.
					reachableNodeListPerNode.add(destination.getSuperState());
				}else{
					reachableNodeListPerNode.add(destination);
				}

				// if this node is already traversed, skip

				Boolean visited = traversed.get(destination);
				if (visited != null && visited.equals(Boolean.TRUE)) {
					continue;
				}

				buildAdjacencyMap(destination, traversed, reachables, painter);
			}
		}else{
			// get the super state
			Node superState = node.getSuperState();
			Collection<Transition> transitions = node.getLeavingTransitions();
			if(transitions == null){return;}
			
			List<Node> reachableNodeListPerNode = null;
			if (reachables.containsKey(superState) == false) {
				// create a new list for the particular key
				reachableNodeListPerNode = new ArrayList<Node>();
			} else {
				reachableNodeListPerNode = reachables.get(superState);
			}
			
			for (Transition t : transitions) {
				Node destination = t.getTo();
				if (destination.getSuperState() != null){
					// Transitions between nodes of the same super state, compared by name, add no
					// edge.
					if (!destination.getSuperState().getName().equals(superState.getName())){
						reachableNodeListPerNode.add(destination.getSuperState());
					}
				}else {
					if (!reachableNodeListPerNode.contains(destination)){
						reachableNodeListPerNode.add(destination);
					}
				}
				
				// A super state gets an entry only once one of its inner nodes has a leaving
				// transition.
				reachables.put(superState, reachableNodeListPerNode);
				
				// if this node is already traversed, skip
				Boolean visited = traversed.get(destination);
				if (visited != null && visited.equals(Boolean.TRUE)) {
					continue;
				}

				buildAdjacencyMap(destination, traversed, reachables, painter);
			}
		}
	}

	private void iterateThroughNodes(
			Node node, 
			Map<Node, Boolean> traversed,
			Map<Node, List<Node>> reachables,
			BranchAndLoopNodePainter painter,
			String loopName)
	{
		traversed.put(node, Boolean.TRUE);

		// check through its nodes and populate in reachables
		List<Node> reachableNodeListPerNode = reachables.get(node);
		if (reachableNodeListPerNode != null) {
			for (Node destination : reachableNodeListPerNode) {
				String transitionName = getTransitionName(node, destination);
				// Each destination extends the caller's path name, not a sibling's. For example,
				// "" becomes ",t1" and then ",t1,t2" down one branch.
				String localLoopName = new String(loopName);
				if (transitionName != null && !transitionName.equals("")) {
					localLoopName += "," + transitionName;
				}
				// if this node is already traversed, skip
				Boolean visited = traversed.get(destination);
				// traversed is never cleared on return, so this may be a node reached by an
				// earlier branch. checkForLoop records a loop only if a path leads back to node.
				if (visited != null && visited.equals(Boolean.TRUE)) {
					// we have a loop
					List<Node> loopNodes = new ArrayList<Node>();
					checkForLoop(node, destination,
							traversed, painter, reachables,localLoopName, loopNodes);
					continue;
				}

				iterateThroughNodes(destination, traversed, reachables,
						painter,localLoopName);
			}
		}
	}

	/***
	 *This recursive function is check for the loops using the nodes
	 */
	private void checkForLoop(
			Node node,
			Node destination,
			Map<Node, Boolean> traversed,
			BranchAndLoopNodePainter painter,
			Map<Node, List<Node>> reachables,
			String loopNames,
			List<Node> loopNodes
			) {
		// Each call copies the path so sibling searches don't share it. For node a, destination b
		// and edges b to c and c to a, the paths grow [b], [b,c], [b,c,a], and [b,c,a] is
		// recorded.
		List<Node> loopNodeCopy = new ArrayList<Node>();
		loopNodeCopy.addAll(loopNodes);
		loopNodeCopy.add(destination);
        // as long as we come back to the same node, it is a loop
		if (node.getId() != destination.getId()) {
			List<Node> reachableNodeListPerNode = reachables.get(destination);
			if (reachableNodeListPerNode != null) {
				for (Node nodeIter : reachableNodeListPerNode) {

					// if this node is already traversed as a loop, skip
					if (loopNodeCopy.contains(nodeIter)) {
						continue;
					}

					checkForLoop(node, nodeIter,
							traversed, painter, reachables,loopNames,loopNodeCopy);
				}
			}
		}else{
			painter.addLoopInfo(loopNames, loopNodeCopy);
		}
	}

	@SuppressWarnings("unchecked")
	private String getTransitionName(Node source, Node destination) {
		// Looks first in the source's leaving transitions. Only when the source has none does it
		// match destination's arriving transitions that come from a node inside source. Returns
		// null when nothing matches.
		String result = null;

		Collection<Transition> transitions=source.getLeavingTransitions();
		
		if (transitions != null && transitions.size() > 0 ) {
			for (Transition t : transitions) {
				Node iterNode = t.getTo();
				if (destination.getId() == iterNode.getId()) {
					result = t.getName();
					break;
				}
			}
		} else {
			Collection<Transition> arrivingTransitions = destination.getArrivingTransitions();
			if (arrivingTransitions != null) {
				for (Transition t : arrivingTransitions) {
					Node iterNode = t.getFrom().getSuperState();
					if (iterNode != null && iterNode.getId() == source.getId()) {
						result = t.getName();
						break;
					}
				}
			}
		}
		return result;
	}	
}
