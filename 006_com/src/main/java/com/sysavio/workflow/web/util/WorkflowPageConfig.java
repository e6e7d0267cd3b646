/*
 * Supplies option maps for page fields through one lazily created, shared instance. Only the
 * "workOrderTemplate" property gets options: each loaded template's id maps to its full name, and
 * the map is then sorted. Every other property gets an empty map.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.web.page.PageConfig;

import java.util.LinkedHashMap;
import java.util.Map;

public class WorkflowPageConfig extends PageConfig{
    private static final long serialVersionUID = 1L;
    /**
     * Created on the first getInstance call; the synchronized method keeps two threads from each
     * creating an instance.
     */
    private static WorkflowPageConfig pageConfig = null;

    private WorkflowPageConfig(){
    }

    public static synchronized WorkflowPageConfig getInstance() throws Exception {
        if (pageConfig == null) {
            pageConfig = new WorkflowPageConfig();
        }
        return pageConfig;
    }

    /**
     * populate all option values for corresponding property/field
     *
     * @return a map of option values to display names for the given field
     */
    @SuppressWarnings("unchecked")
    protected Map<String,String> getOptionsMap(String property) {
        // Insertion order is kept, but the map is replaced by the sorted result below.
        Map<String,String> hmOptions = new LinkedHashMap<String,String>();
        // Fill options values for specified field
        if (property.equals("workOrderTemplate")) {
            ITemplateLoaderService templateService = (ITemplateLoaderService)ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
            for (WorkflowTemplate template : templateService.getAllTemplates()) {
                // Templates sharing an id collapse to one entry, and the last one's name wins.
                hmOptions.put(String.valueOf(template.getId()), template.getFullName());
            }
            // Sort the options
            hmOptions = CommonUtils.sort(hmOptions);
        }
        return hmOptions;
    }

}
