/*
 * PauseToken marked with the DistributedLocalCallable interface. It adds no logic and only passes
 * the token to PauseToken.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.task.DistributedLocalCallable;
import com.sysavio.workflow.core.CustomToken;

public class ChildProcessPauseToken extends PauseToken implements DistributedLocalCallable<CustomToken> {

    private static final long serialVersionUID = -820711080554028837L;

    public ChildProcessPauseToken(CustomToken token) {
        super(token);
    }

}
