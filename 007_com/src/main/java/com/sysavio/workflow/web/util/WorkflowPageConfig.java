/*
 * Builds the option maps for three page fields: workflow templates and protection keys fetched
 * from services in the default service registry, and the fixed process priorities. Each map pairs
 * an id or ordinal, as a string, with a display label. Callers share one lazily created instance.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IAuthorizationManager;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.web.page.PageConfig;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class responsible for providing page configuration items such as
 * lookup maps.
 */
public class WorkflowPageConfig extends PageConfig {

	/**
	 * Serial version UID for serialization
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Single instance of page config
	 */
	private static WorkflowPageConfig pageConfig = null;
	
	private WorkflowPageConfig()  {
	}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized WorkflowPageConfig getInstance() throws Exception {
		if ( pageConfig == null ) {
			pageConfig = new WorkflowPageConfig();
		}
		
		return pageConfig;
	}
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.web.page.PageConfig#getOptionsMap(java.lang.String)
	 */
	@Override
	protected Map<String, String> getOptionsMap(String fieldName) {
		// LinkedHashMap keeps insertion order, so priorities stay in enum declaration order. Any
		// other field name returns this empty map.
		Map<String, String> hmOptions = new LinkedHashMap<String, String>();
		if(fieldName.equals("workOrderTemplate")) {
			ITemplateLoaderService service = (ITemplateLoaderService) ServiceRegistry.getDefault()
			.lookup(ITemplateLoaderService.class);
			
			// Keys are template ids as strings, so a repeated id replaces the earlier entry.
			for(WorkflowTemplate template : service.getAllTemplates()){
				hmOptions.put(String.valueOf(template.getId()), template.getFullName());
			}
			
			// The map is replaced by whatever map CommonUtils.sort returns.
			hmOptions = CommonUtils.sort(hmOptions);
		} else if(fieldName.equals("priority")) {
			List<ProcessPriority> lsProcessPriorities = Arrays.asList(ProcessPriority.values());
			Iterator<ProcessPriority> iter = lsProcessPriorities.iterator();
			while(iter.hasNext()){
				ProcessPriority procPriority = iter.next();
				// The key is the ordinal, so the first constant maps to "0". The label keeps the
				// first letter upper case and lowers the rest, so a name such as "URGENT" shows as
				// "Urgent".
				hmOptions.put(String.valueOf(procPriority.ordinal()), procPriority.toString().substring(0,1).toUpperCase()+procPriority.toString().substring(1).toLowerCase());
			}
		} else if(fieldName.equals("protectionKey")) {
			IAuthorizationManager auth = (IAuthorizationManager) ServiceRegistry.getDefault()
				.lookup(IAuthorizationManager.class);
			List<ProtectionKey> protectionKeys = auth.getAllProtectionKeys();
			Iterator<ProtectionKey> iter = protectionKeys.iterator();
			while(iter.hasNext()){
				ProtectionKey protectionKey = iter.next();
				// Labels are formatted the same way as priorities. An empty key name makes
				// substring(0,1) throw StringIndexOutOfBoundsException.
				hmOptions.put(String.valueOf(protectionKey.getId()), protectionKey.getName().substring(0,1).toUpperCase()+protectionKey.getName().substring(1).toLowerCase());
			}
			hmOptions = CommonUtils.sort(hmOptions);
		}
		
		return hmOptions;
	}
}
