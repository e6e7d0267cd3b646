package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.Service;

import java.io.Serializable;
import java.util.List;

/**
 * The workorder loader service, which loads work orders by id.
 *
 */
public interface IWorkOrderLoader  extends Service {

	WorkflowProcess get(Serializable id);
	boolean idExists(Serializable id);

	/**
	 * Batch form of get, taking the same Serializable ids.
	 */
	List<WorkflowProcess> getAll(List<Serializable> ids);

}
