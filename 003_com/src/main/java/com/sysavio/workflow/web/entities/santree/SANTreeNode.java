/*
 * Holds a node's id, name and declared child count, plus a separate child list that callers fill
 * through the SAN methods. hasChildren and isLeaf read only the count, while getChildren and
 * getSANChildren read the list, so a node built with count 2 and no children added still reports
 * children.
 */
package com.sysavio.workflow.web.entities.santree;

import java.util.ArrayList;
import java.util.List;

import org.webtree.TreeNode;
import org.webtree.data.BaseTreeNode;

/*
 * A single tree node - used as a data container
 */
public class SANTreeNode extends BaseTreeNode implements ISANTreeNode {
	protected int childCount = 0;
	protected List<ISANTreeNode> childList = new ArrayList<ISANTreeNode>();

	/**
	 * Sets the data elements of the node
	 */
	public SANTreeNode(String nodeId, String nodeName, int childCount) {
		this.name = nodeName;
		this.id = nodeId;
		setChildCount(childCount);
	}

	/**
	 * Implement ITreeNode Methods
	 */

	public int getChildCount() {
		return this.childCount;
	}

	protected void setChildCount(int children) {
		// Negative input becomes 0, so -5 and 0 both make the node a leaf.
		this.childCount = (children <= 0) ? 0 : children;
	}

	@Override
	public TreeNode[] getChildren() {
		// Copies into a new array on each call, so changing the returned array does not touch
		// childList.
		TreeNode[] result = childList.toArray(new TreeNode[0]);
		return result;
	}

	@Override
	public boolean hasChildren() {
		return (this.childCount > 0);
	}

	@Override
	public boolean isLeaf() {
		return !this.hasChildren();
	}
	
	/**
	 * Implement ISANTreeNode methods
	 */
	
	@Override
	public List<ISANTreeNode> getSANChildren() {
		// Returns the live list, so edits made by the caller change this node's children.
		return childList;
	}

	@Override
	public void setSANChildren(List<? extends ISANTreeNode> childNodes) {
		childList.clear();
		if(childNodes !=null)
			childList.addAll(childNodes);
	}

	@Override
	public void addSANChildNode(ISANTreeNode childNode) {
		if(childNode !=null)
			childList.add(childNode);
	}

	@Override
	public void removeAllSANChildren() {
		childList.clear();
	}
}
