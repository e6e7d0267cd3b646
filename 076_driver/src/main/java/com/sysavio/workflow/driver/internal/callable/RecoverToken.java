/*
 * Recovers a root workflow token by building the Callable that the TokenCallable base runs. The
 * callable works in a fixed order: it fails the token if its template is no longer active, drops
 * an ended process from the process cache, claims ownership, caches processes that need tracking,
 * suspends the token while the driver is halted, and otherwise recovers it. A Hibernate
 * StaleStateException leads to a single retry after resetting the process id. Any other throwable
 * is logged, and the token is returned in every case.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.InvalidProcessStateException;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.driver.ProcessFinder;
import com.sysavio.workflow.driver.TitleFieldPopulator;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.process.TemplateCacheUtil;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.hibernate.StaleStateException;

public class RecoverToken extends TokenCallable {

    private static final long serialVersionUID = 1007232026076120855L;
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(RecoverToken.class));

    /**
     * Only root tokens are accepted, so recovery always works on a whole process; a child token
     * fails here with InvalidProcessStateException.
     */
    public RecoverToken(CustomToken token) {
        super(token);
        if (!token.isRoot()) {
            throw new InvalidProcessStateException("Token< " + token + "> is not root Token");
        }
    }

    @Override
    public Object getKey() {
        return getPid();
    }

    @Override
    protected Callable<CustomToken> innerCallable(final CustomToken token) {
        return new Callable<CustomToken>() {

            public CustomToken call() throws Exception {
                try {
                    WorkflowProcess process = token.getProcessInstance();
                    // The template check comes first, so a token whose template was rolled back is
                    // failed as TEMPLATE_INACTIVE before the cache or the process owner is
                    // touched.
                    if (!TemplateCacheUtil.isProcessTemplateActive(process)) {
                        token.fail(ErrorCategory.TEMPLATE_INACTIVE, String.format("The template %s was rollback.", process.getProcessDefinition().getFullName()));
                        return token;
                    }
                    WorkflowProcessCache cache = ServiceLookup.findProcessCacheService();
                    // An ended process is removed from the cache by id and is not recovered.
                    if (process.hasEnded()) {
                        LOGGER.warn("Token<" + token + "> has ended");
                        cache.remove(process.getId());
                        return token;
                    }

                    ProcessFinder.updateOwner(process);

                    // Branched or errored tokens, and tokens with a subprocess, are put in the
                    // process cache keyed by process id.
                    if ((token.getStatus() == ProcessStatus.BRANCHED) || (token.getStatus() == ProcessStatus.ERROR) || (token.getSubProcessInstance() != null)) {
                        LOGGER.debug("Token<" + token + "> is in branched/error status or has subprocess. " + "\tSub Process = " + token.getSubProcessInstance());
                        cache.add(Long.valueOf(process.getId()), process);
                    }

                    // While the driver is halted, a pending cancel or pause request is still
                    // passed to recover rather than suspended; for example, isDriverHalted=true
                    // with requested status PAUSED falls through to recover.
                    if (isHalted() && (token.getRequestedStatus() != ProcessStatus.CANCELLED)
                        && (token.getRequestedStatus() != ProcessStatus.PAUSED)) {
                        token.suspend();
                        counter().paused(token);

                        return token;
                    }

                    // The title brief is filled in only for tokens whose requested status is
                    // CREATED.
                    if (token.getRequestedStatus() == ProcessStatus.CREATED) {
                        TitleFieldPopulator.populateTitleBrief(token);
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

    /**
     * Reads the property on every call, so a change takes effect on the next recovery; a missing
     * value parses as false.
     */
    private boolean isHalted() {
        return Boolean.parseBoolean(ServiceLookup.findProcessManagerService().getProperties().getProperty("isDriverHalted"));
    }

    /**
     * Resets the process id and recovers once more; a failure in this retry is logged and not
     * rethrown.
     */
    private void handleStaleStateException(CustomToken token) {
        try {
            WorkflowProcess process = token.getProcessInstance();
            process.resetId();
            token.recover(resumeOnRecovery());
        } catch (Throwable t) {
            LOGGER.error(token, t);
        }
    }

    /**
     * Recovery resumes the token unless no.retry.on.recovery is "true", compared
     * case-insensitively, so an absent property means resume.
     */
    private boolean resumeOnRecovery() {
        return !Boolean.parseBoolean(getProcessManagerService().getProperties().getProperty("no.retry.on.recovery"));
    }
}
