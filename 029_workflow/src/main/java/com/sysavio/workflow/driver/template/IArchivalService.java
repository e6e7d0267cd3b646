/*
 * Declares one operation that runs this service against a single workflow template.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.Service;

public interface IArchivalService extends Service {
    
    public void run(WorkflowTemplate template);
}
