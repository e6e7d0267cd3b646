/*
 * Declares a service that either saves or ends a jBPM task instance together with a map of
 * results, handing back the custom token as a Future.
 */
package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.service.Service;

import java.util.Map;
import java.util.concurrent.Future;

import org.jbpm.taskmgmt.exe.TaskInstance;

public interface ITaskCompletionService extends Service {
    
    public static final String DEFAULT_SERVICE_NAME = "task-completion-service";

    /**
     * Callers get the token through the Future, so the work may finish later.
     */
    public abstract Future<CustomToken> saveTask(CustomToken t, TaskInstance ti, Map<String, Object> results);

    public abstract Future<CustomToken> endTask(CustomToken t, TaskInstance ti, Map<String, Object> results);

}
