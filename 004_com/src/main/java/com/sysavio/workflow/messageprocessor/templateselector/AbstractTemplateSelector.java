package com.sysavio.workflow.messageprocessor.templateselector;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

import java.util.HashMap;
import java.util.Map;

/**
 * Default AbstractTemplateSelector implementation. 
 * <p>
 * This object provides an utility method to retrieve all the parameters of a
 * WorkflowMessage. Extend this class if you need to develop a new template selector.
 */
public abstract class AbstractTemplateSelector implements ITemplateSelector {

    /**
     * Returns hash map containing all of the message payload.
     * 
     * Used to transform map <String, String> and return the <String, Object>
     * needed by ITemplateSelector#selectTemplates 
     */
    protected Map<String, Object> getAllParamsFromMessage(WorkflowMessage message) {
        WorkflowPayload payload = message.getPayload();
        Map<String, String> payloadParameters = payload.getAll();
        // The copy exists because a Map of String to String cannot be passed as a Map of String to
        // Object. Changes to the returned map never reach this copy's source.
        Map<String, Object> payloadParametersTypeCasted = new HashMap<String, Object>();
        for (String key : payloadParameters.keySet()) {
            payloadParametersTypeCasted.put(key, payloadParameters.get(key));
        }
        return payloadParametersTypeCasted;
    }
}
