/*
 * ResumeToken marked with DistributedLocalCallable. It inherits ownership handling and resume
 * logic unchanged, and adds no behaviour.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.task.DistributedLocalCallable;
import com.sysavio.workflow.core.CustomToken;

public class LocalResumeToken extends ResumeToken implements DistributedLocalCallable<CustomToken> {

    private static final long serialVersionUID = -2802810956599087841L;

    public LocalResumeToken(CustomToken token) {
        super(token);
    }

}
