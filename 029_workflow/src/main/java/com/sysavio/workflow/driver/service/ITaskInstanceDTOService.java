/*
 * Contract for listing a process's task instances, creating one, and recording its end date.
 */
package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.entity.TaskInstanceDTO;

import java.util.Date;
import java.util.List;

public interface ITaskInstanceDTOService {
	List<TaskInstanceDTO> getTaskInstances(long processId);

	void createTaskInstance(TaskInstanceDTO taskInst);

	void endTaskInstance(long taskInstanceId, Date endDate);
}
