/*
 * Recovers a root workflow token and its process as a callable keyed by process id. The inner
 * callable drops an ended process from the process cache, updates ownership, and caches processes
 * that are branched, in error or waiting on a subprocess. When the driver is halted it suspends
 * the token instead of recovering it, unless cancellation or pausing was requested. For a token
 * requested as created it fetches title fields before recovery. A stale-state failure resets the
 * process id and retries recovery once, and the callable returns the token in every case.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.InvalidProcessStateException;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.ProcessFinder;
import com.sysavio.workflow.driver.TitleFieldPopulator;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.hibernate.StaleStateException;

public class RecoverToken extends TokenCallable {
    private static final long serialVersionUID = 1007232026076120855L;

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(RecoverToken.class));

    public RecoverToken(CustomToken token) {
        super(token);

        // Recovery works on whole processes, so only a root token is accepted.
        if (!token.isRoot()) {
            throw new InvalidProcessStateException("Token< " + token + "> is not root Token");
        }
    }

    @Override
    public Object getKey() {
        // Tasks for the same process share one key.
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

                    // An ended process needs no recovery and is removed from the cache so it is
                    // not kept.
                    if (process.hasEnded()) {
                        LOGGER.warn("Token<" + token + "> has ended");
                        cache.remove(process.getId());
                        return token;
                    }

                    // Ownership is updated before the process is cached or recovered.
                    ProcessFinder.updateOwner(process);

                    if (token.getStatus() == ProcessStatus.BRANCHED || token.getStatus() == ProcessStatus.ERROR
                            || token.getSubProcessInstance() != null) {
                        LOGGER.debug("Token<" + token
                                + "> is in branched/error status or has subprocess. \tSub Process = "
                                + token.getSubProcessInstance());
                        cache.add(Long.valueOf(process.getId()), process);
                    }

                    // A requested cancel or pause skips suspension and continues to recovery.
                    if (isHalted() && token.getRequestedStatus() != ProcessStatus.CANCELLED
                            && token.getRequestedStatus() != ProcessStatus.PAUSED) {
                        token.suspend();
                        counter().paused(token);

                        return token;
                    }

                    // The title lookup never throws, so a failure there does not stop recovery.
                    if (token.getRequestedStatus() == ProcessStatus.CREATED) {
                        TitleFieldPopulator.populateTitleBrief(token);
                    }

                    // The flag decides whether recovery resumes the token, controlled by a manager
                    // property.
                    token.recover(resumeOnRecovery());
                } catch (StaleStateException e) {
                    // Stale data gets a single retry with a reset id; a second failure is only
                    // logged.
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
        // A missing property parses as false, so the driver counts as running.
        return Boolean.parseBoolean(ServiceLookup.findProcessManagerService().getProperties()
                .getProperty("isDriverHalted"));
    }

    private void handleStaleStateException(CustomToken token) {
        try {
            WorkflowProcess process = token.getProcessInstance();

            // The id is reset before retrying recovery.
            process.resetId();
            token.recover(resumeOnRecovery());
        } catch (Throwable t) {
            LOGGER.error(token, t);
        }
    }

    private boolean resumeOnRecovery() {
        // A missing property parses as false, so recovery resumes by default.
        return !Boolean.parseBoolean(getProcessManagerService().
                getProperties().getProperty("no.retry.on.recovery"));
    }

}
