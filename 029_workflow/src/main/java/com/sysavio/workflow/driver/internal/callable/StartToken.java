/*
 * Starts a token through the scheduler, after recording the partition and owner for root tokens
 * and enforcing an ingest limit. The base class reloads the token and schedules the inner callable
 * returned here. Inside it the token is failed if the limit applies. While the driver halted flag
 * is set it is suspended and counted as paused; otherwise it is started and counted as started.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.ProcessFinder;
import com.sysavio.workflow.driver.internal.ServiceLookup;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class StartToken extends OneShotTokenCallable {

	private static final long serialVersionUID = -3471049028794105401L;
	private IClusterService clusterService;
	public StartToken(CustomToken token) {
		super(token);
	}

	@Override
	protected Callable<CustomToken> innerCallable(final CustomToken token) {
		return new Callable<CustomToken>() {

			@Override
			public CustomToken call() throws Exception {
				if(token.isRoot()){
					// only for root token
					WorkflowProcess process = token.getProcessInstance();
					// The partition id comes from the cluster service for this process id and is
					// stored as a process variable before the owner is updated.
					process.getContextInstance().setVariable("_partition", getClusterService().getPartitionId(process.getId()));			
					ProcessFinder.updateOwner(process);
				}
				try {
					// check if license is exceeded: only for root i.e. ingest
					if (limitExceeded(token)) {
						token.fail(ErrorCategory.UNHANDLED_EXCEPTION,
								"License violation: ingest limit exceeded");
					} else {
						if (getIsHalted()) {
						token.suspend();
    					counter().paused(token);
                        } else {
                        token.start();
                        counter().started(token);
                        }
					}
				} catch (StackOverflowError e) {
					// StackOverflowError is caught apart so the token fails with the infinite loop
					// category; any other Throwable is only logged, leaving the token as it was.
					handleStackOverflowError(token, e);
				} catch (Throwable t) {
					Logger.getLogger(StartToken.class).error(token, t);
				}
				return token;
			}
		};
	}

	/**
	 * True only for a root token when the create.limit.exceeded property parses as true and the
	 * template matches a configured selector key.
	 */
	private boolean limitExceeded(CustomToken token) {
    	return token.isRoot() && Boolean.parseBoolean(getProperty("create.limit.exceeded")) && match(token.getProcessInstance().getProcessDefinition());
    }

    private boolean match(WorkflowTemplate template) {
    	// Selector keys come from a comma separated property; for example, with the value a,b a
    	// template whose selector keys include b matches, while one with only c does not.
    	Collection<String> selectors = Arrays.asList(getProperty("com.sysavio.workflow.process.runtime.selectorKeys", "").split(","));
    	if (!selectors.isEmpty()) {
    		for (Selector s : template.getSelectorKeys()) {
        		if (selectors.contains(s.getSelectionKey())) {
        			return true;
        		}
        	}
    	}
    	return false;
    }
    
	/**
	 * Reads the same isDriverHalted property that SuspendCallable sets; a missing value parses as
	 * false.
	 */
	private boolean getIsHalted() {
                  return Boolean.parseBoolean(getProperty("isDriverHalted"));
              }

	private String getProperty(String property) {
                  return ServiceLookup.findProcessManagerService().getProperties().getProperty(property);
	}

    private String getProperty(String property, String defaultValue) {
    	return ServiceLookup.findProcessManagerService().getProperties().getProperty(property, defaultValue);
    }
	protected IClusterService getClusterService() {
		// Looked up from the registry on first use and cached on this instance.
		if (clusterService == null) {
			clusterService = ((IClusterService) ServiceRegistry.getDefault()
					.lookup(IClusterService.class));
		}
		return clusterService;
	}

}
