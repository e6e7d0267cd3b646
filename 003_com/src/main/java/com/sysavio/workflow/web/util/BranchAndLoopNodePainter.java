package com.sysavio.workflow.web.util;

import com.sysavio.workflow.web.formbeans.WorkOrderTaskForm;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.Decision;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.graph.node.StartState;

/**
 * Painter implementation that accounts for branches and loops within the process definition
 *
 */
public class BranchAndLoopNodePainter extends BasicNodePainter {
	private static final Logger logger = Logger.getLogger(BranchAndLoopNodePainter.class);
	/**
	 * This is the caller's list and receives the reordered output. The inherited forms list is a
	 * separate internal list filled by add.
	 */
	private List<WorkOrderTaskForm> orderedForms;
	/**
	 * Every node painted through add gets an entry here. setBranchName and the reorder steps look
	 * nodes up in this map.
	 */
	private Map<Node,WorkOrderTaskForm> formsMap=new HashMap<Node,WorkOrderTaskForm>();
	private Map<Integer,Node> indexNode=new HashMap<Integer,Node>();
	private Map<Node,Integer> nodeIndex=new HashMap<Node,Integer>();
	private int[][] adjacencyMatrix;
	private int numberOfNodes;
	private Map<Node, Integer> maxPath = new HashMap<Node,Integer>();
	
	public BranchAndLoopNodePainter(List<WorkOrderTaskForm> forms) {	
		orderedForms = forms;		
	}
	
	/**
	 * Add loop info for every node that is inside a loop definition
	 */	
	public void addLoopInfo(String loopNames, List<Node> nodeList) {
		// parse loopNames out to find the actual loop name
		String loopName = extractSingleLoopName(loopNames, nodeList);

		if (loopName == null) {
			return; // nothing to add
		}
		
		// add the loop name to every form that is part of this loop
		for (WorkOrderTaskForm form : forms) {
			if (nodeList.contains(form.getNode())) {
				form.addLoopName(loopName);
				logger.debug("added loopName " + loopName + " to node " + form.getNode().getName());
			}
		}		
	}

	/**
	 * Out of a comma separated list of possible loop names (branch names out of a decision node)
	 * return the loop name that is an actual branch name out of the node within the loop
	 * that has the longest path from the start
	 */
	private String extractSingleLoopName(String loopNames, List<Node> nodeList) {
		String loopName = null;
		int maxDistance = -1;
		Node farthestNode = null;
		Set<String> setOfBranchNames = new HashSet<String>();
		
		
		StringTokenizer st = new StringTokenizer(loopNames, ",");
        if (st.countTokens() > 0) {
            while (st.hasMoreTokens()) {
            	String item = st.nextToken();
                setOfBranchNames.add(item);
            }
        }
			
		// find the node with the greatest distance from start, if there are ties
		// the first one in the list is kept
		for (Node node : nodeList) {
			// Unboxing requires a maxPath entry for every node in nodeList. A non-empty nodeList
			// is needed, so that farthestNode is set before its transitions are read.
			int distance = maxPath.get(node);
			if (distance > maxDistance) {
				maxDistance = distance;
				farthestNode = node;
			}
		}
		
		// find the branch name that corresponds to the loop name
		Collection<Transition> transitions = farthestNode.getLeavingTransitions();
		for (Transition t : transitions) {
			// If several leaving transitions match a listed name, the last one in iteration order
			// wins.
			if (setOfBranchNames.contains(t.getName())) {
					loopName = t.getName();
			}
		}
		
		return loopName;
	}

	@Override
	protected void add(WorkOrderTaskForm form) {
		
		Node node = form.getNode();
		int lastIndex = forms.size()-1;
		
		if (node instanceof StartState) {
			forms.add(0, form);
			formsMap.put(node, form);
		} else if(node instanceof EndState){
			forms.add(form);
			formsMap.put(node, form);
		} else if (forms.get(lastIndex).getNode() instanceof EndState) {
			forms.add(lastIndex, form);
			formsMap.put(node, form);
		} else {
			forms.add(form);
			formsMap.put(node, form);
		}
		
	}

	/**
	 * Reorder forms according to adjacency map, where every property of the node can be obtained
	 * The reorder method fills the list orderedForms with all form beans;
	 * it assumes that every different element is only added ONCE.
	 * 
	 * @param reachables adjacency map
	 */
	public void reorderTheForms(Map<Node, List<Node>> reachables) {
		// Expects forms[0] to be the start form and the last entry the end form, which add
		// guarantees.
		Map<Node,Boolean> traversed=new HashMap<Node,Boolean>();
		WorkOrderTaskForm startForm=forms.get(0);
		Node startNode=startForm.getNode();
		
		WorkOrderTaskForm endForm=forms.get(forms.size()-1);
		Node endNode=endForm.getNode();
		
		Node currentNode=startNode;
		
		this.processNode(currentNode,reachables,orderedForms,traversed,"");
		// The end form is appended here because processNode never adds an EndState.
		orderedForms.add(endForm);
		setBranchName(endNode,"");
	}
	
	/**
	 * Part of the reorder process, find every node and add it to the list as well as set the branch name accordingly
	 * @param currentNode
	 * @param adjacencyMap
	 * @param orderedForms
	 * @param traversed
	 * @param brName
	 */
	private void processNode(Node currentNode,Map<Node,List<Node>> adjacencyMap, List<WorkOrderTaskForm> orderedForms,Map<Node,Boolean> traversed, String brName) {
		Boolean visited=traversed.get(currentNode);
		// A Join is skipped on arrival. The fork handling below adds it once after all its
		// branches.
		if ((currentNode instanceof EndState) // end process
			||(currentNode instanceof Join)   // already processed from a fork
			||visited != null) return; 		  // node already processed
		logger.debug("processing: "+currentNode.getName());
		traversed.put(currentNode, true); // mark the current node as processed
		orderedForms.add(formsMap.get(currentNode));
		List<Node> nextNodes=adjacencyMap.get(currentNode);
		// Each node must have an entry in the adjacency map. A single successor simply continues
		// the current branch name. A Join or EndState resets it to "".
		if (nextNodes.size()==1) { // not a fork, so at most only one node follow
			currentNode=nextNodes.get(0);
			if((currentNode instanceof Join)
				||(currentNode instanceof EndState)) {
				setBranchName(currentNode,"");
				processNode(currentNode,adjacencyMap,orderedForms,traversed,"");
				return;
			}
			setBranchName(currentNode,brName);
			processNode(currentNode,adjacencyMap,orderedForms,traversed,brName);
		} else if (currentNode instanceof Fork) {
			Node joinNode=null;
			// handle fork
			for(Node nodeIter : nextNodes) {//each trace
				Collection<Transition> arrivingTransitions=nodeIter.getArrivingTransitions();
				// there should be only one instance
				String branchName="";
				for(Transition t: arrivingTransitions) {
					branchName=t.getName();
				}
				currentNode=nodeIter;
				this.setBranchName(currentNode, branchName);

				List<Node> nextBranchNodes=adjacencyMap.get(currentNode);
				while(!((currentNode instanceof Join)||(currentNode instanceof Decision))) {
					orderedForms.add(formsMap.get(currentNode));
					traversed.put(currentNode,true);
					currentNode=nextBranchNodes.get(0); 
					nextBranchNodes=adjacencyMap.get(currentNode);
					this.setBranchName(currentNode, branchName);
				}   // have reached join or decision
				// A decision inside a fork branch is treated as having exactly two outgoing
				// targets, at index 0 and 1.
				if (currentNode instanceof Decision) {
					orderedForms.add(formsMap.get(currentNode));

					traversed.put(currentNode,true);
					currentNode=nextBranchNodes.get(0);
					if (currentNode instanceof Join) {
						joinNode=currentNode;
					} else {
						setBranchName(currentNode,branchName);
						processNode(currentNode,adjacencyMap,orderedForms,traversed,branchName);
					}
					currentNode=nextBranchNodes.get(1);
					if (currentNode instanceof Join) {
						joinNode=currentNode;
					} else {
						setBranchName(currentNode,branchName);
						processNode(currentNode,adjacencyMap,orderedForms,traversed,branchName);
					}				
				} else if (currentNode instanceof Join) {
					joinNode=currentNode; //if there is more than one incoming branch, then there should ONLY be ONE instance of Join
				}
			}
			// done with fork, now deal with join
			orderedForms.add(formsMap.get(joinNode));

			traversed.put(joinNode, true);
			setBranchName(joinNode,"");
			List<Node> nextNodeFromJoin=adjacencyMap.get(joinNode);
			currentNode=nextNodeFromJoin.get(0);
			processNode(currentNode,adjacencyMap,orderedForms,traversed,"");
		} else if (currentNode instanceof Decision) {
			// A decision outside a fork is followed through its first two targets only, and both
			// keep the enclosing branch name.
			currentNode=nextNodes.get(0);
			this.setBranchName(currentNode, brName);
			processNode(currentNode,adjacencyMap,orderedForms,traversed,brName);
			currentNode=nextNodes.get(1);
			this.setBranchName(currentNode, brName);
			processNode(currentNode,adjacencyMap,orderedForms,traversed,brName);
		}		
	}
	
	/**
	 * A non-empty branch name also sets depth 1. An empty name leaves depth unchanged. The node
	 * must have a form in formsMap.
	 */
	private void setBranchName(Node currentNode, String branchName) {
		WorkOrderTaskForm form=formsMap.get(currentNode);
		form.setBranchName(branchName);
		if (!branchName.equals("")) {
			form.setDepth(1);
		}
	}
	
	/**
	 * Find, for every node, the longest path leading to it from a node without incoming edges,
	 * walking backwards from the END node over the adjacency matrix.
	 * The result is saved in the maxPath Map.
	 *
	 */
	public void findLongestPaths() {
		Map<Node,Boolean> traversed=new HashMap<Node,Boolean>();
		Map<Node,Boolean> valueSet=new HashMap<Node,Boolean>();
		
		WorkOrderTaskForm endForm=forms.get(forms.size()-1);
		Node endNode=endForm.getNode();
		findMaxPath(endNode, traversed, valueSet);
	}
	
	private int findMaxPath(Node node, Map<Node,Boolean> traversed,Map<Node,Boolean> valueSet) {
		logger.debug(node.getName());
		// The node is marked before the memo check, so even a cached hit counts as visited on the
		// current path.
		traversed.put(node,true);
		int index=nodeIndex.get(node);  //index of current node
		int maxValue=-1;
		
		if (valueSet.containsKey(node)) {
			return maxPath.get(node);
		}
		
		for(int i=0;i<numberOfNodes;i++) {
			if (adjacencyMatrix[i][index]==0) continue;
			
			// traversed
			Boolean visited=traversed.get(indexNode.get(i));
			
			if ((visited!=null)&&(visited)) continue; // already traversed
			
			// create a copy for recursive called
			Map<Node,Boolean> tmpTraversed=new HashMap<Node,Boolean>();
			tmpTraversed.putAll(traversed);

			int result=this.findMaxPath(indexNode.get(i), tmpTraversed, valueSet);
			
			if (result>maxValue) maxValue=result;
		}
		// Example: start -> A -> end gives start 0, A 1 and end 2.
		if (maxValue!=-1) maxValue++;
		boolean hasIncoming=false;
		for(int i=0;i<numberOfNodes;i++) {
			if (adjacencyMatrix[i][index]==0) continue;
			
			hasIncoming=true;
			break;
		}
		// A node with no incoming edges is a root and always gets distance 0.
		if (!hasIncoming) maxValue=0;
		// A result of -1 means every predecessor was already on the current path, as in a cycle.
		// Such a result is returned but never memoized.
		if (maxValue!=-1) {
			valueSet.put(node, true);
			maxPath.put(node, maxValue);
			logger.debug("maxPath for "+node.getName()+" is "+maxValue);
		}
		return maxValue;
	}
	
	/**
	 * Assign each node an index, and use a two dimensional matrix
	 * to represent the adjacent relationship
	 * @param adjacencyMap
	 */
	public void populateAdjacencyMatrix(Map<Node,List<Node>> adjacencyMap) {
		Set<Node> nodeSet=adjacencyMap.keySet();
		numberOfNodes=nodeSet.size();
		
		//initialize an empty matrix
		adjacencyMatrix=new int[numberOfNodes][numberOfNodes];
		for(int i=0;i<numberOfNodes;i++) {
			for(int j=0;j<numberOfNodes;j++) {
				adjacencyMatrix[i][j]=0;
			}
		}
		// get every node and find an index
		int index=0;
		// Indexes follow the key set's iteration order.
		for(Node node: nodeSet) {
			indexNode.put(index, node);
			nodeIndex.put(node, index);
			logger.debug("put "+node.getName()+" with index "+index);
			index++;
		}
		// set every connections
		for(Node nodeI:nodeSet) {
			int indexI=nodeIndex.get(nodeI);
			List<Node> reachableNodes=adjacencyMap.get(nodeI);
			if (reachableNodes==null) continue; // definitely a candidate for END
			// Every target must also be a key of adjacencyMap, or the nodeIndex lookup below
			// fails.
			for(Node nodeJ:reachableNodes) {
				int indexJ=nodeIndex.get(nodeJ);
				adjacencyMatrix[indexI][indexJ]=1;
				logger.debug("Edge from "+nodeI.getName()+" to "+nodeJ.getName());
			}
		}
		
	}

}
