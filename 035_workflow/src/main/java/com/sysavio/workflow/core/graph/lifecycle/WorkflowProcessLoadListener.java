package com.sysavio.workflow.core.graph.lifecycle;

import com.sysavio.workflow.core.WorkflowProcess;

import org.hibernate.event.PostLoadEvent;
import org.hibernate.event.PostLoadEventListener;

/**
 * 
 * <p>A WorkflowProcessLoadListener listens to Hibernate's post load event for processes</p>
 * 
 *
 */
public class WorkflowProcessLoadListener implements PostLoadEventListener {
	/** serial UID */
	private static final long serialVersionUID = -8443384168716755286L;

	/**
	 * <p>Called by Hibernate immediately after a process is loaded into memory. Installs all runtime
	 * actions associated with a the process.</p>
	 * 
	 * @param event contains the event that initially loaded the process.
	 */
	public void onPostLoad(PostLoadEvent event) {
		
		// Hibernate calls this for every loaded entity. Only WorkflowProcess instances are
		// handled, and they get their runtime actions on every load.
		if (event.getEntity() instanceof WorkflowProcess) {
			WorkflowProcess process = WorkflowProcess.class.cast(event.getEntity());

			process.addRuntimeActions();
		}
	}

}
