package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;

/**
 * The Interface IAdaptorLifecycle.
 */
public interface IAdaptorLifecycle {

    /**
     * Inits the.
     *
     * @param configuration the configuration
     * @throws AdaptorException the adaptor exception
     */
    public void init(final IAdaptorConfiguration configuration) throws AdaptorException;

    /**
     * Destroy.
     */
    public void destroy();
}
