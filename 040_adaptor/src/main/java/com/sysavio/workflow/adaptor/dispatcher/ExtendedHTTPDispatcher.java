/*
 * Sends HTTP requests like its parent but ignores the injected destination. It takes the full URL
 * from the configured destination parameter each time send asks for it.
 */
package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.adaptor.AdaptorRuntimeException;
import com.sysavio.workflow.adaptor.conf.DispatcherParameter;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;

public class ExtendedHTTPDispatcher extends HTTPDispatcher {

    /**
     * Constructor
     * 
     * @param conf
     * @param destination
     */
    public ExtendedHTTPDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sysavio.workflow.adaptor.dispatcher.AbstractDispatcher#getDestination()
     */
    @Override
    public IDestination getDestination() {
        String url = getConfiguration().getParameterValue(DispatcherParameter.DESTINATION);
        // A missing parameter raises an unchecked exception, which HTTPDispatcher's send neither
        // retries nor wraps, since it first calls getDestination outside its try block.
        if (url == null) {
            throw new AdaptorRuntimeException("Destination parameter must be configured");
        }
        return new HTTPDevice(url);
    }

}
