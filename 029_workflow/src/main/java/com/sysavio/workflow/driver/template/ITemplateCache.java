/*
 * Contract for caching templates by id, with a caller-chosen override flag, counting and removal.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.WorkflowTemplate;

public interface ITemplateCache {

    public void cache(WorkflowTemplate template, boolean override);

    public WorkflowTemplate get(long id);

    public int count();

    public void uncache(long id);

}
