/*
 * Converts a WorkflowTemplate's nodes into a tree of SimpleNodeInfo objects. getAllNodes sends
 * each top-level node through handleOneNode, which fills id, name and type, recurses into the
 * children of a SuperState and records a ProcessState's sub-process name. Each level of the tree
 * is sorted by ascending node id.
 */
package com.sysavio.workflow.rest.services.internal;

import com.google.common.collect.Lists;
import com.sysavio.workflow.core.WorkflowTemplate;

import java.util.Collections;
import java.util.List;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.node.ProcessState;

/**
 * Transforms template nodes to simple node dto
 */
public class SimpleNodeInfoGenerator {
	
	public SimpleNodeInfo transform(Node node) {
		SimpleNodeInfo simpleNode = new SimpleNodeInfo();
		simpleNode.setNodeId(node.getId());
		simpleNode.setNodeName(node.getName());
		// The type is taken from the runtime class's simple name, so NodeTypeEnum.fromClassName
		// receives the concrete node class.
		simpleNode.setNodeType(NodeTypeEnum.fromClassName(node.getClass()
				.getSimpleName()));
		// Empty by default; only ProcessState nodes replace it, in handleProcessState.
		simpleNode.setSubTemplateName("");
		return simpleNode;
	}
	public List<SimpleNodeInfo> getAllNodes(WorkflowTemplate template) {
		List<SimpleNodeInfo> simpleNodes = Lists.newArrayList();

		List<Node> nodes = template.getNodes();
		for (Node node : nodes) {
			SimpleNodeInfo simpleNode = handleOneNode(node);
			simpleNodes.add(simpleNode);
		}
		sortSimpleNodes(simpleNodes);
		return simpleNodes;
	}

	private void sortSimpleNodes(List<SimpleNodeInfo> simpleNodes) {
		// Long.compare keeps the order correct for any ids, where subtracting two longs could
		// overflow.
		Collections.sort(simpleNodes, (o1,o2)->Long.compare(o1.getNodeId(), o2.getNodeId()));
	}

	private  SimpleNodeInfo handleOneNode(Node node) {
		SimpleNodeInfo simpleNode = transform(node);

		// if it is superstate we need to go deeper
		handleNodesInSuperState(node, simpleNode);

		handleProcessState(node, simpleNode);
		return simpleNode;
	}

	private  void handleProcessState(Node node, SimpleNodeInfo simpleNode) {
		if (!(node instanceof ProcessState)) {
			return;
		}

		ProcessState processState = (ProcessState) (node);
		simpleNode.setSubTemplateName(processState.getSubProcessDefinition()
				.getName());
	}

	private void handleNodesInSuperState(Node node, SimpleNodeInfo simpleNode) {
		if (!(node instanceof SuperState)) {
			return;
		}

		@SuppressWarnings("rawtypes")
		List nodesInsideSuperState = ((SuperState) node).getNodes();
		List<SimpleNodeInfo> simpleNodesInside = Lists.newArrayList();
		for (Object objNodeInside : nodesInsideSuperState) {
			Node nodeInside = (Node) objNodeInside;
			SimpleNodeInfo simpleNodeInside = handleOneNode(nodeInside);
			simpleNodesInside.add(simpleNodeInside);
		}
		sortSimpleNodes(simpleNodesInside);
		// Children are sorted on their own, apart from the parent's level, before being attached.
		simpleNode.setNodesInSuperstate(simpleNodesInside);
	}

}
