package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.driver.DriverException;

import java.io.Serializable;
import java.util.List;

/**
 * WorkflowTemplate persistence handler.
 * 
 */
public interface ITemplateLoaderService extends Service
{
    List<WorkflowTemplate> getAllProcessDefinitions();

    /**
     * Retrieves the latest version of each template.
     *
     * @return list of latest templates
     */
    List<WorkflowTemplate> getLatestTemplates();

    /**
     * Retrieves the previous versions of the given template.
     *
     * @return list of previous template versions
     */
    List<WorkflowTemplate> getPreviousVersions(WorkflowTemplate template);

    List<String> getAllProcessDefinitionNames();

    /**
     * Returns specific process definition
     *
     * @param id process definition id (<b>not</b> id of template!)
     * @return workflow template for given definition id
     */
    WorkflowTemplate getProcessDefinition(Serializable id) throws DriverException;

    WorkflowTemplate getProcessDefinitionByName(String name);

    WorkflowTemplate getTemplateBySelectorKey(String key);

    /**
     * Saves the template or throws exception if failed to do so.
     *
     * @param template to save
     * @throws com.sysavio.workflow.driver.DriverException
     */
    void save(WorkflowTemplate template) throws DriverException;

    /**
     * @param template to update
     * @throws com.sysavio.workflow.driver.DriverException
     */
    void update(WorkflowTemplate template) throws DriverException;

    /**
     * Deletes the template
     *
     * @param template to delete
     * @throws DriverException
     */
    void delete(WorkflowTemplate template) throws DriverException;

    void addSelector(Serializable processDefinitionId, Selector selector) throws DriverException;

    void removeSelector(Serializable id, Selector selector) throws DriverException;
}
