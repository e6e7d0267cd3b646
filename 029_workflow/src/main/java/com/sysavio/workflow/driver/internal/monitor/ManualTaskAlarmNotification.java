/*
 * Selects tokens waiting at a manual task and builds informational alarms for a process's open
 * tasks. match decides whether one token qualifies against a cutoff time. buildAlarmsForProcess
 * turns each unfinished task into an AlarmNotification that carries shared process data and, when
 * its URL parses, a hyperlink action into the portal. A per-instance atomic counter numbers the
 * alarms across all calls.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ManualTaskNode;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.monitor.core.alarm.AlarmNotification;
import com.sysavio.workflow.monitor.core.alarm.AlarmSeverity;
import com.sysavio.workflow.monitor.core.alarm.Intent;
import com.sysavio.workflow.monitor.core.alarm.IntentAction;
import com.sysavio.workflow.monitor.core.alarm.IntentOperation;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

public class ManualTaskAlarmNotification implements ProcessAlarmMatcher {
  private static final Logger LOGGER = Logger.getLogger(ManualTaskAlarmNotification.class);
  
  /**
   * Shared by every call on this instance, so sequence numbers keep rising across processes and
   * stay distinct under concurrent calls.
   */
  private AtomicInteger counter = new AtomicInteger(0);  
  
  public static final String MANUAL_TASK_PORTAL_URL = "/portal/#Workflow.User%20Tasks.Perform?id=";
  public static final String VAR_TITLE_ID = "titleId";
  public static final String VAR_TITLE_BRIEF = "titleBrief";
  public static final String VAR_ANNOTATIONS = "annotations";
  
  @Override
  public boolean match(CustomToken t, Calendar dateCutoff) {
    if (t.getStatus() == ProcessStatus.BUSY && t.getNode() instanceof ManualTaskNode) {
      // True only when the token entered its node strictly after the cutoff: with a cutoff of
      // 10:00, entry at 10:05 matches, while entry at 09:55 or no entry time does not.
      if (t.getNodeEnter() != null && dateCutoff.getTime().before(t.getNodeEnter())) {
        return true;
      }
      return false ;
    } else {
      return false;
    }
  }

  public List<AlarmNotification> buildAlarmsForProcess(WorkflowProcess process) {
    List<AlarmNotification> alarms = new ArrayList<AlarmNotification>();

    // One map is built per process, and the same instance is passed to every alarm created from
    // it.
    HashMap<String, Object> processData = new HashMap<String, Object>();
    String titleId = (String) process.getContextInstance().getVariable(VAR_TITLE_ID);
    String titleBrief = (String) process.getContextInstance().getVariable(VAR_TITLE_BRIEF);
    Collection<String> annotations = process.getProcessDefinition().getAnnotations();
    processData.put(VAR_TITLE_ID, titleId);
    processData.put(VAR_TITLE_BRIEF, titleBrief);
    processData.put(VAR_ANNOTATIONS, annotations);
    
    TaskMgmtInstance taskMgmtInstance = process.getTaskMgmtInstance();
    
    List<TaskInstance> tasks = new ArrayList<TaskInstance>();
    // Unfinished tasks are gathered token by token to cover the whole process.
    for(CustomToken t : process.findAllTokens()){
      tasks.addAll( taskMgmtInstance.getUnfinishedTasks(t) );
    }    
    
    for (TaskInstance task : tasks) {
      if (!task.hasEnded()) {
        // Only tasks that have not ended take a sequence number.
        int seq = counter.incrementAndGet();
        AlarmNotification alarm = new AlarmNotification(process.getId(), seq, AlarmSeverity.Informational, "ManualTask", task.getCreate().getTime(), task.getName(), processData, task.getDescription());
        try {
          //Add manual task recovery option
          StringBuilder manualTaskUrl = new StringBuilder();
          // For process 42 and task 7 the path ends in id=42:7.
          manualTaskUrl.append(MANUAL_TASK_PORTAL_URL)
                                .append(process.getId())
                                .append(":")
                                .append(task.getId());
          
          alarm.addAction(Intent.newInstance(IntentOperation.ManualTask, IntentAction.Hyperlink, new URI(manualTaskUrl.toString())));
        } 
        catch (Exception e) {
          // If the URI fails to parse, the alarm is still added, just without its action.
          LOGGER.error("Error occured building URL for AlarmNotification manual task.", e);
        }
        alarms.add(alarm);
      }
    }
    
    return alarms;
  }
}
