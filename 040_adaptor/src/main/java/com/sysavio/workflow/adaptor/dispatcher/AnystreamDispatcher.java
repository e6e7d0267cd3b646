/*
 * Sends HTTP requests like its parent but rewrites the target. Only the host is kept from the
 * injected HTTP destination, and the configured destination parameter is appended after it.
 * HTTPDispatcher's send calls getDestination on every attempt, so each attempt goes to this
 * rebuilt address.
 */
package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.adaptor.conf.DispatcherParameter;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;

import java.net.MalformedURLException;
import java.net.URL;

public class AnystreamDispatcher extends HTTPDispatcher {
    private static final String HTTP_STRING = "HTTP://";

    /**
     * Constructor
     * 
     * @param conf
     * @param destination
     */
    public AnystreamDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    /**
     * Builds the destination from the configured host and the configured REST method
     * 
     * @see com.sysavio.workflow.adaptor.dispatcher.AbstractDispatcher#getDestination()
     */
    @Override
    public IDestination getDestination() {
        URL url = null;
        // The injected destination must be an HTTPDevice holding a parsable URL; otherwise the
        // cast or the URL constructor fails with an unchecked exception.
        HTTPDevice dest = (HTTPDevice) super.getDestination();
        try {
            url = new URL(dest.getUrl());
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid destination url.", e);
        }
        String restMethod = getConfiguration().getParameterValue(DispatcherParameter.DESTINATION);
        return new HTTPDevice(new StringBuilder(HTTP_STRING).append(url.getHost()).append(restMethod)
                .toString());
    }
}
