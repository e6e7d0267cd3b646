package com.sysavio.workflow.web.entities.santree;

import java.util.List;

import org.webtree.TreeNode;

/**
 * <p>Tree nodes must implement this to work with the view.</p>
 */
public interface ISANTreeNode extends TreeNode {
	/**
	 * <p>Set child nodes, the child nodes MUST be one of the SANTreeNode type</p>
	 */
	void setSANChildren(List<? extends ISANTreeNode> childNodes);

	List<? extends ISANTreeNode> getSANChildren();

	/**
	 * In SANTreeNode a null child is ignored, and adding a child does not change the reported
	 * child count.
	 */
	void addSANChildNode(ISANTreeNode childNode);

	void removeAllSANChildren();
}
