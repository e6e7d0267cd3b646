/*
 * Holds the configuration and destination that every dispatcher shares. Subclasses read the
 * configuration through getConfiguration and may override getDestination to derive the target from
 * the configuration instead.
 */
package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;

public abstract class AbstractDispatcher implements IDispatcher {
   
    private IDestination destination;
    private IDispatcherConfiguration conf;

    /**
     * Leaves both fields null, and this class offers no setter for them.
     */
    protected AbstractDispatcher() {
    }
    protected AbstractDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        this();
        this.destination = destination;
        this.conf = conf;
    }
    
    
    /**
     * Get the destination
     * 
     * @return the destination
     */
    public IDestination getDestination() {
        return destination;
    }

    /**
     * @return the conf
     */
    protected IDispatcherConfiguration getConfiguration() {
        return conf;
    }

}
