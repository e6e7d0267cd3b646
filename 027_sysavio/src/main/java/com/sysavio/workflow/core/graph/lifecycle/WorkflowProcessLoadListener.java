/*
 * Runs after Hibernate loads any entity; when that entity is a WorkflowProcess it calls
 * addRuntimeActions on it, and every other entity passes through unchanged.
 */
package com.sysavio.workflow.core.graph.lifecycle;

import com.sysavio.workflow.core.WorkflowProcess;

import org.hibernate.event.PostLoadEvent;
import org.hibernate.event.PostLoadEventListener;

public class WorkflowProcessLoadListener implements PostLoadEventListener{
	private static final long serialVersionUID = -8443384168716755286L;

	public void onPostLoad(PostLoadEvent event) {
		if (event.getEntity() instanceof WorkflowProcess) {
			WorkflowProcess process = WorkflowProcess.class.cast(event.getEntity());
			process.addRuntimeActions();
		}
	}
}
