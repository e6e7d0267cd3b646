/*
 * Recovers a root token and its process through the TokenCallable wrapper. The inner callable
 * removes an ended process from the process cache and stops. Otherwise it reassigns ownership and
 * puts the process back in the cache when the token is branched, in error or has a subprocess. It
 * then either suspends the token while the driver is halted or calls recover. The halted state and
 * the retry choice are both read from process manager properties each time the callable runs.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.InvalidProcessStateException;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.ProcessFinder;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.hibernate.StaleStateException;

public class RecoverToken extends TokenCallable {

    private static final long serialVersionUID = 1007232026076120855L;

    private static final Logger LOGGER = Logger.getLogger(RecoverToken.class);

    public RecoverToken(CustomToken token) {
        super(token);
        // Non-root tokens are rejected in the constructor with InvalidProcessStateException, so a
        // RecoverToken always wraps a root token.
        if (token.isRoot() == false) {
            throw new InvalidProcessStateException("Token< " + token + "> is not root Token");
        }
    }

    @Override
    public Object getKey() {
        // Keyed by the process id from getPid.
        return getPid();
    }

    @Override
    protected Callable<CustomToken> innerCallable(final CustomToken token) {
    	return new Callable<CustomToken>() {
    		@Override 
            public CustomToken call() throws Exception {
                try {
                    WorkflowProcess process = token.getProcessInstance();
                    WorkflowProcessCache cache = ServiceLookup.findProcessCacheService();
                    // An ended process is removed from the cache and is not recovered.
                    if (process.hasEnded()) {
                        LOGGER.warn("Token<" + token + "> has ended");
                        cache.remove(process.getId());
                        return token;
                    }
                    ProcessFinder.updateOwner(process);
                    // Processes that are branched, in error or waiting on a subprocess are put
                    // back in the cache before recovery.
                    if (token.getStatus() == ProcessStatus.BRANCHED 
                    		|| token.getStatus() == ProcessStatus.ERROR 
                    		|| token.getSubProcessInstance() != null) {
                        LOGGER.debug("Token<" + token + "> is in branched/error status or has subprocess. \tSub Process = " 
                        		+ token.getSubProcessInstance());
                        cache.add(process.getId(), process);
                    }
                    // While the driver is halted, the token is suspended and counted as paused. A
                    // token whose requested status is already CANCELLED or PAUSED skips this and
                    // is recovered.
                    if (isHalted() && (token.getRequestedStatus() != ProcessStatus.CANCELLED) && (token.getRequestedStatus() != ProcessStatus.PAUSED)) {
                        token.suspend();
                        counter().paused(token);
                        return token;
                    }
                    token.recover(resumeOnRecovery());
                } catch (StaleStateException e) {
                    handleStaleStateException(token);
                } catch (StackOverflowError e) {
                    handleStackOverflowError(token, e);
                } catch (Throwable t) {
                    LOGGER.error(token, t);
                }
                return token;
			}
		}; 
    }
    
    private boolean isHalted() {
		// A missing isDriverHalted property parses as false, so the driver counts as running.
		return Boolean.parseBoolean(ServiceLookup.findProcessManagerService()
				.getProperties()
				.getProperty("isDriverHalted"));    	
    }
    
    private void handleStaleStateException(CustomToken token)
    { 
        try {
            token.getProcessInstance().resetId();
            // If the retry fails, the error is logged and there is no further attempt.
            token.recover(resumeOnRecovery()); // retry the recovery
        }
        catch (Throwable t) {
            LOGGER.error(token, t);
        }
    }
    
    private boolean resumeOnRecovery() {
        // Resume is on by default. Only no.retry.on.recovery set to "true", in any letter case,
        // turns it off; a missing value gives true.
        return !Boolean.parseBoolean(getProcessManagerService().getProperties().getProperty("no.retry.on.recovery"));
    }
}
