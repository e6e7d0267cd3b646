/*
 * Mutable bean pairing a parent WorkflowProcess with its list of sub processes. No field is
 * checked for null, so both stay null after the no-argument constructor until set.
 */
package com.sysavio.workflow.migration.util.workorder;

import com.sysavio.workflow.core.WorkflowProcess;

import java.util.List;

/**
 * Holds a workflow process together with its sub workflow processes, if any.
 */
public class ProcessWrapper {

	private WorkflowProcess parent;

	private List<WorkflowProcess> subProcessList;

	public ProcessWrapper(WorkflowProcess parent, List<WorkflowProcess> subProcessList) {
		super();
		this.parent = parent;
		this.subProcessList = subProcessList;
	}

	public ProcessWrapper() {

	}

	public WorkflowProcess getParent() {
		return parent;
	}

	public void setParent(WorkflowProcess parent) {
		this.parent = parent;
	}

	/**
	 * Returns the stored list reference itself, so changes through it affect this wrapper.
	 */
	public List<WorkflowProcess> getSubProcessList() {
		return subProcessList;
	}

	public void setSubProcessList(List<WorkflowProcess> subProcessList) {
		this.subProcessList = subProcessList;
	}

}
