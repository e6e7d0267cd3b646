/*
 * Sorts templates by name in ascending order and, within one name, by version in descending order,
 * so Alpha v3, Alpha v1, then Beta v2.
 */
package com.sysavio.workflow.driver.template.internal;

import com.sysavio.workflow.core.WorkflowTemplate;

import java.util.Comparator;

public class TemplateFullNameComparator implements Comparator<WorkflowTemplate> {

	@Override
	public int compare(WorkflowTemplate t1, WorkflowTemplate t2) {
		if (t1.getName().equals(t2.getName())) {
			return t2.getVersion() - t1.getVersion();
		}
		return t1.getName().compareTo(t2.getName());
	}

}
