package com.sysavio.workflow.adaptor;

/**
 * The Interface IAdaptor.
 */
public interface IAdaptor extends IAdaptorLifecycle {

    /**
     * Transmit.
     *
     * @param request the request
     * @return the i adaptor response
     * @throws AdaptorException the adaptor exception
     */
    IAdaptorResponse transmit(IAdaptorRequest request) throws AdaptorException;

    /**
     * Can deliver.
     *
     * @param request the request
     * @return true, if successful
     */
    boolean canDeliver(IAdaptorRequest request);

}
