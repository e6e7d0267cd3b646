/*
 * Supplies Workflow Studio's page configuration as one lazily created shared instance and fills
 * selection options for page fields. Only the workOrderTemplate field gets options; every other
 * field name receives an empty map.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.web.page.PageConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Default page configuration for Workflow Studio
 */

public class WorkflowPageConfig extends PageConfig {

    private static final long serialVersionUID = 1L;

    private static WorkflowPageConfig pageConfig = null;

    private WorkflowPageConfig() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized WorkflowPageConfig getInstance() throws Exception {
        if (pageConfig == null) {
            pageConfig = new WorkflowPageConfig();
        }
        return pageConfig;
    }

    @Override
    protected Map<String, String> getOptionsMap(String fieldName) {
        Map<String, String> hmOptions = new LinkedHashMap<String, String>();

        // Each option maps a template id, as a string, to the template's full name; the filled map
        // is then replaced by the result of CommonUtils.sort.
        if (fieldName.equals("workOrderTemplate")) {

            ITemplateService templateService = ServiceRegistry.getDefault().lookup(ITemplateService.class);
            for (WorkflowTemplate template : templateService.findAllTemplates()) {
                hmOptions.put(String.valueOf(template.getId()), template.getFullName());
            }
            hmOptions = CommonUtils.sort(hmOptions);
        }

        return hmOptions;
    }
}
