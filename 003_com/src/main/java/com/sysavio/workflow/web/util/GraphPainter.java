package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.graph.Graph;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskForm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;

/**
 * Paints branch and loop nodes of a graph. The graph is kept in a field for each paint call, so
 * one instance should not paint two graphs at once.
 */
public class GraphPainter {
	private Graph graph;
	
	public void paint(Graph g, List<WorkOrderTaskForm> formList) {
		this.graph = g;
		searchForLoopTraversal(new BranchAndLoopNodePainter(formList));
	}
	
	/**
	 * Does a traversal on the graph from all its roots.
	 * Uses BranchAndLoopNodePainter to do the necessary painting of graph branch and loop nodes.  

	 */
	private void searchForLoopTraversal(BranchAndLoopNodePainter painter) {
		Queue<Node> roots = graph.getRoots(); 
		
		// Shared across all roots, so a node reachable from several roots is visited and painted
		// only once.
		Map<Node,Boolean> traversed = new HashMap<Node, Boolean>();
		// Keys are top-level nodes. A node inside a super state is folded into its super state,
		// both as key and as target.
		Map<Node,List<Node>> adjacencyMap = new HashMap<Node, List<Node>>();
		
		// Traverses through the list of nodes to create the reachable map and color the nodes
		for (Node node : roots) {
			// The map must be complete before the reorder, matrix and loop steps below, which all
			// read it.
			buildAdjacencyMap (node, traversed, adjacencyMap, painter);
		}
		// Reorder the forms appearing in the UI in the appropriate order
		painter.reorderTheForms(adjacencyMap);
		// Create an adjacency matrix to compute longest path information  
		painter.populateAdjacencyMatrix(adjacencyMap);
		painter.findLongestPaths();
		
		// Traverses through the list of nodes to find the loops terminating at each node
		
		for (Node node : adjacencyMap.keySet()) {
			// A fresh map for each pivot, so every pivot's search can reach every node again.
			traversed = new HashMap<Node,Boolean>();
			List<Node> reachableNodeListPerNode = adjacencyMap.get(node);
			// A pivot node must have two branches originating from it
			// So, only consider nodes that have 2 children
			if (reachableNodeListPerNode.size() == 2) {
				// Transition names are appended with a leading comma, e.g. "" then ",yes" then
				// ",yes,retry".
				String loopName = "";
				iterateThroughNodes(node, traversed, adjacencyMap, painter, loopName);
			}
		}
	}
	
	/**
	 * Builds the nodes objects reachable from each nodes in the graph.
	 * Also takes note of the color information that is to be added to a node -
	 * based on whether it is a parent of parallel branches or a destination of parallel branches.
	 * 
	 * 
	 */
	private void buildAdjacencyMap (Node node, Map<Node,Boolean> traversed, Map<Node,List<Node>> reachables, BranchAndLoopNodePainter painter) {
		// Marked before recursing, so a cycle stops at its first revisit.
		traversed.put(node, true);
		painter.visit(node);
		if (node.getSuperState() == null) {
			List<Node> reachableNodeListPerNode;
			if (reachables.containsKey(node) == false) {
				reachableNodeListPerNode = new ArrayList<Node>();
			} else {
				reachableNodeListPerNode = reachables.get(node);
			}
			Collection<Transition> transitions = node.getLeavingTransitions();
			// Stored even with no leaving transitions, so an end node gets an empty list.
			// Duplicate targets are kept and count toward the size-2 pivot check.
			reachables.put(node, reachableNodeListPerNode);
			if (transitions == null) return;
			
			for (Transition t : transitions) {
				Node destination = t.getTo();
				if (destination.getSuperState() != null) {
					reachableNodeListPerNode.add(destination.getSuperState());
				} else {
					reachableNodeListPerNode.add(destination);	
				}
				// Recursion goes into the nested node itself, so its own transitions are merged
				// into its super state's list.
				Boolean visited = traversed.get(destination);
				if (visited == null || visited == false) {
					buildAdjacencyMap (destination, traversed, reachables, painter);
				}
			}
		} else {
			Node superState = node.getSuperState();
			Collection<Transition> transitions = node.getLeavingTransitions();
			List<Node> reachableNodeListPerNode;

			if (reachables.containsKey(superState) == false) {
				reachableNodeListPerNode = new ArrayList<Node>();
			} else {
				reachableNodeListPerNode = reachables.get(superState);
			}
			if (transitions == null) return;
			
			for (Transition t : transitions) {
				Node destination = t.getTo ();
				if (destination.getSuperState() != null) {
					// Transitions between siblings of one super state are dropped as internal.
					// Super states are compared by name.
					if (destination.getSuperState().getName().equals(superState.getName()) == false) {
						reachableNodeListPerNode.add(destination.getSuperState());		
					}
				} else {
					reachableNodeListPerNode.add(destination);	
				}
				// Stored only inside the loop, so a nested node without leaving transitions adds
				// no entry for its super state.
				reachables.put(superState, reachableNodeListPerNode);
				
				Boolean visited = traversed.get(destination);
				if (visited == null || visited == false) {
					buildAdjacencyMap (destination, traversed, reachables, painter);
				}
			}
		}
	}
	
	/**
	 * Finds the loops that are terminating at each nodes that has parallel branches coming out of them.
	 * Uses depth first traversals and identifies some of the nodes with back edges to recognize a loop termination node.
	 * Note that a loop can terminate in multiple nodes
	 */
	
	private void iterateThroughNodes (Node node, Map<Node,Boolean> traversed, Map<Node,List<Node>> reachables, BranchAndLoopNodePainter painter, String loopName) {
		traversed.put(node, true);
		List<Node> reachableNodeListPerNode = reachables.get(node);
		if (reachableNodeListPerNode != null) {
			for (Node destination: reachableNodeListPerNode) {
				String transitionName = getTransitionName(node,destination);
				// Each target starts from the caller's name, so names from sibling branches never
				// pile up.
				String localLoopName = new String(loopName);
				if (transitionName != null && transitionName.equals("") == false) {
					localLoopName += "," + transitionName;
				}
	
				Boolean visited = traversed.get(destination);
				// Already seen in this search: the edge may close a loop, so look for a path from
				// destination back to node.
				if (visited != null && visited != false) {
					List<Node> loopNodes = new ArrayList<Node>();
					checkForLoop (node, destination, traversed, painter, reachables, localLoopName, loopNodes);
				} else {
					iterateThroughNodes(destination, traversed, reachables, painter, localLoopName);
				}
			}
		}
	}
	
	/*
	 * Checks for the ending part of the loop traversal from the destination of a potential source node.
	 * If the node from where this method is called leads back to the source node, then a loop condition is satisfied.
	 * The nodes visited so far are passed along in each recursive call; when the path ends at the source node,
	 * the nodes in the loop are handed to the painter together with the loop names.
	 * 
	 */
	private void checkForLoop(Node node, Node destination, Map<Node, Boolean> traversed, BranchAndLoopNodePainter painter, Map<Node, List<Node>> reachables, String loopNames, List<Node> loopNodes) {
		// A copy, so sibling paths never share a list. The path ends with node itself when a loop
		// is found.
		List<Node> loopNodeCopy = new ArrayList<Node>();
		loopNodeCopy.addAll(loopNodes);
		loopNodeCopy.add(destination);
		// If the destination node is not equal to the original node, find all the nodes that are reachable from it 
		if(node.getId() != destination.getId()) {
			List<Node> reachableNodeListPerNode = reachables.get(destination);
			if (reachableNodeListPerNode != null) {
				for (Node nodeIter : reachableNodeListPerNode) {
					// Skipping nodes already on the path stops the recursion. Each distinct route
					// back is reported separately.
					if (loopNodeCopy.contains(nodeIter) == false) {
						checkForLoop (node, nodeIter, traversed, painter, reachables, loopNames, loopNodeCopy);
					}
				}
			}			
		} else {
			painter.addLoopInfo(loopNames, loopNodeCopy);
		}
	}
	
	/*
	 * Finds the transition name between two nodes in the graph.
	 * If the source has leaving transitions, the one that leads directly to the destination is used.
	 * Otherwise the arriving transitions of the destination are checked for one whose origin has the source node as its super state.
	 */
	@SuppressWarnings("unchecked")
	private String getTransitionName (Node source, Node destination) {
		String result = null;
		Collection<Transition> transitions = source.getLeavingTransitions();
		if (transitions != null && transitions.size() > 0 ) {
			Iterator transitionIterator = transitions.iterator();
			while (transitionIterator.hasNext()) {
		    	Transition t = (Transition) transitionIterator.next();
		    	Node iterNode = t.getTo();
				// Matches only direct targets. When destination is a super state standing for a
				// nested target, nothing matches and the result is null without the fallback.
				if (destination.getId() == iterNode.getId()) {
					result = t.getName();
					break;
				}
			}
		} else {
			// A super state used as source may have no leaving transitions of its own, so look for
			// a transition leaving one of its nested nodes.
			Collection<Transition> arrivingTransitions = destination.getArrivingTransitions();
			for (Transition t : arrivingTransitions) {
				Node iterNode = t.getFrom().getSuperState();
				if (iterNode != null && iterNode.getId() == source.getId()) {
					result = t.getName();
					break;
				}
			}
		}
		return result;
	}

}
