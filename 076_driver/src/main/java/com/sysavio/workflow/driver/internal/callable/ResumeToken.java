/*
 * Resumes a token through the Callable given to the TokenCallable base. It first fails the token
 * as TEMPLATE_INACTIVE if its template is no longer active. It then claims the process when this
 * node is not the owner or no owner is set, resumes the token and records the resume in the
 * counter. Errors are logged and the token is always returned.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.driver.ProcessFinder;
import com.sysavio.workflow.driver.process.TemplateCacheUtil;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class ResumeToken extends TokenCallable {

    private static final long serialVersionUID = 1419483303521779562L;

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(ResumeToken.class));

    public ResumeToken(CustomToken token) {
        super(token);
    }

    @Override
    protected Callable<CustomToken> innerCallable(final CustomToken token) {
        return new Callable<CustomToken>() {

            public CustomToken call() throws Exception {
                try {
                    WorkflowProcess process = token.getProcessInstance();
                    if (!TemplateCacheUtil.isProcessTemplateActive(process)) {
                        token.fail(ErrorCategory.TEMPLATE_INACTIVE, String.format("The template %s was rollback.", process.getProcessDefinition().getFullName()));
                        return token;
                    }
                    // Ownership is updated only when needed, so a process that this node already
                    // owns keeps its current owner record.
                    if (!ProcessFinder.isOwner(process) || !ProcessFinder.hasOwner(process)) {
                        ProcessFinder.updateOwner(process);
                    }
                    token.resume();
                    counter().resumed(token);
                } catch (StackOverflowError e) {
                    handleStackOverflowError(token, e);
                } catch (Throwable t) {
                    LOGGER.error(token, t);
                }
                return token;
            }
        };
    }
}
