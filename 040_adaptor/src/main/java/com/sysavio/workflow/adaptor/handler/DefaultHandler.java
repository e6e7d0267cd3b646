package com.sysavio.workflow.adaptor.handler;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.message.IMessage;

import org.apache.log4j.Logger;

/**
 * This is a dummy handler that does nothing but return the passed in message as the message result. 
 */
public final class DefaultHandler extends AbstractHandler implements IHandler {
    private static final Logger LOGGER = Logger.getLogger(DefaultHandler.class);

    /**
     * No configuration is passed here; HandlerFactory only uses the configuration constructor.
     */
    public DefaultHandler() {

    }
    
    public DefaultHandler(IHandlerConfiguration conf) {
        super(conf);
    }

    /** {@inheritDoc} */
    @Override
    public IMessage process(IMessage msg) throws HandlerException {
        LOGGER.debug("Processing message: " + msg);

        // The same message instance is returned in both directions, not a copy.
        return msg;
    }

    /** {@inheritDoc} */
    @Override
    public IMessage postProcess(IMessage msg) throws HandlerException {
        LOGGER.debug("Post processing message: " + msg);

        return msg;
    }
}
