package com.sysavio.workflow.web.entities.santree;

import java.util.ArrayList;
import java.util.List;

import org.webtree.TreeNode;
import org.webtree.data.BaseTreeNode;

/**
 * <p>Improved version of BaseTreeNode that allows caller to override the
 * #of children. Also moves the setChildren/getChildren methods to be specifically
 * SANNodes rather than generically TreeNodes.</p>
 */
public class SANTreeNode extends BaseTreeNode implements ISANTreeNode {
	/**
	 * The reported count is kept apart from childList, so hasChildren() and the expand icon can be
	 * true while childList is still empty.
	 */
	protected int childCount = 0;
	protected List<ISANTreeNode> childList = new ArrayList<ISANTreeNode>();

	public SANTreeNode(String nodeId, String nodeName, int childCount) {
		this.name = nodeName;
		this.id = nodeId;
		this.setChildCount(childCount);
	}

	/**
	 * @return the number of children
	 */
	public int getChildCount() {
		return childCount;
	}

	protected void setChildCount(int children) {
		// Negative counts are clamped, e.g. -3 becomes 0, which makes the node a leaf.
		this.childCount = children <= 0 ? 0 : children;
	}

	public TreeNode[] getChildren() {
		// A fresh array each call; changing it does not touch childList.
		TreeNode[] result = this.childList.toArray(new TreeNode[0]);
		return result;
	}

	public boolean hasChildren() {
		return this.childCount > 0;
	}

	public boolean isLeaf() {
		return !this.hasChildren();
	}

	public List<ISANTreeNode> getSANChildren() {
		// Returns the live list, not a copy; changing it changes this node's children.
		return this.childList;
	}

	public void setSANChildren(List<? extends ISANTreeNode> childNodes) {
		this.childList.clear();
		if (childNodes != null) {
			this.childList.addAll(childNodes);
		}
	}

	public void addSANChildNode(ISANTreeNode childNode) {
		if (childNode != null) {
			this.childList.add(childNode);
		}
	}

	public void removeAllSANChildren() {
		this.childList.clear();
	}

}
