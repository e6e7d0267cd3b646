package com.sysavio.workflow.core.loader;

import com.sysavio.workflow.core.CMSPlatform;
import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.ProcessDefinition;

/**
 * 
 * The factory to create different instance of ProcessDefinitionLoader
 * 
 * RestProcessDefinitionLoader: for CMS versions above 5.2 
 * DatabaseProcessDefinitionLoader: for CMS 5.2 and below 
 * 
 */
public abstract class ProcessDefinitionLoader {
    
    public static final ProcessDefinitionLoader getProcessDefinitionLoader(CMSServer server) {
        ProcessDefinitionLoader dloader;
        if (server.getVersion() > CMSPlatform.CMS_5_2.getCmsVersion()) {
            dloader = new RestProcessDefinitionLoader(server);
        } else {
            dloader = new DatabaseProcessDefinitionLoader(server);
        }
        return dloader;
    }
    
    public abstract ProcessDefinition getDefinition(String definitionId);

}
