/*
 * Converts jBPM task instances to DTOs and rebuilds manual task instances from those DTOs. Finding
 * manual tasks is delegated to a TaskInstanceFilter. toTaskInstanceDto stores the task's name as
 * the current node name, and rebuildManualTasks later uses that same name to find the task
 * definition and recreate an instance with the stored id and end time.
 */
package com.sysavio.workflow.driver.internal;

import com.google.common.collect.Lists;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.entity.TaskInstanceDTO;
import com.sysavio.workflow.core.graph.exe.ExecutionContext;

import java.util.List;

import org.apache.log4j.Logger;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class TaskInstanceConvertor {

  private static final Logger logger = Logger.getLogger(TaskInstanceConvertor.class);

  private TaskInstanceFilter taskInstanceFilter = new TaskInstanceFilter();

  public TaskInstanceDTO toTaskInstanceDto(TaskInstance instance) {
    if (instance == null) {
      return null;
    }
    // Spring's Assert throws IllegalArgumentException when the id is zero or negative.
    Assert.isTrue(instance.getId() > 0, "No Id assigned for current TaskInstance");

    TaskInstanceDTO instanceDto = new TaskInstanceDTO();
    instanceDto.setTaskId(instance.getId());
    instanceDto.setTokenId(instance.getToken().getId());
    // The task's name, not a graph node name, goes into currentNodeName; rebuildManualTask looks
    // the task up by this value.
    instanceDto.setCurrentNodeName(instance.getTask().getName());
    instanceDto.setStartTime(instance.getStart());
    instanceDto.setEndTime(instance.getEnd());

    return instanceDto;
  }

  public TaskInstance findNewManualTaskInstance(WorkflowProcess process) {
    return this.taskInstanceFilter.findNewManualTaskInstance(process);
  }

  public List<TaskInstance> findManualTaskInstances(CustomToken token) {
    return this.taskInstanceFilter.findManualTaskInstances(token);
  }

  public List<TaskInstanceDTO> toManualTaskInstancesDTO(CustomToken token) {
    // Produces one DTO per instance, in the filter's order; when the filter finds no instances the
    // result is an empty list.
    List<TaskInstance> instances = this.taskInstanceFilter.findManualTaskInstances(token);
    List<TaskInstanceDTO> dtos = Lists.newArrayList();
    for (TaskInstance taskInstance : instances) {
      dtos.add(toTaskInstanceDto(taskInstance));
    }
    return dtos;
  }

  // Recreates a manual task instance on the token's process from its DTO, keeping the original id and end time.
  private void rebuildManualTask(CustomToken token, TaskInstanceDTO manualInstanceDto) {
    // the relevant manual task instance may have ended already
    if (manualInstanceDto == null) {
      logger.debug("The Manual Task Instance for Token: " + token.toString() + " may has ended.");
      return;
    }

    WorkflowProcess process = token.getProcessInstance();
    String taskName = manualInstanceDto.getCurrentNodeName();

    logger.debug("Rebuild manual task instance from dto object, task name: (" + taskName + ") Token: " + token.toString());

    // The task definition is found by the name saved in the DTO.
    Task task = process.getProcessDefinition().getTaskMgmtDefinition().getTask(taskName);

    // prepare the execution context
    ExecutionContext executionContext = new ExecutionContext(token);
    executionContext.setTask(task);

    TaskMgmtInstance tmi = process.getTaskMgmtInstance();
    // The instance is created through the process's task management instance, then its id and end
    // time are overwritten to match the DTO: a DTO with id 42 and no end time yields an open
    // instance with id 42.
    TaskInstance manualInstance = tmi.createTaskInstance(task, executionContext);
    manualInstance.setId(manualInstanceDto.getTaskId());
    manualInstance.setEnd(manualInstanceDto.getEndTime());
  }

  // Rebuilds every manual task instance in the list for the given token; does nothing for an empty list.
  public void rebuildManualTasks(CustomToken customToken, List<TaskInstanceDTO> taskInstances) {
    // CollectionUtils.isEmpty is true for both null and an empty list, so neither one reaches the
    // loop.
    if (CollectionUtils.isEmpty(taskInstances)) {
      logger.debug("No Manual Task Instances for Token: " + customToken.toString());
      return;
    }

    for (TaskInstanceDTO manualInstanceDto : taskInstances) {
      rebuildManualTask(customToken, manualInstanceDto);
    }
  }
}
