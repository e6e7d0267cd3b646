package com.sysavio.workflow.adaptor.webservice;

import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.createid.CreateIDContextFactory;
import com.sysavio.workflow.message.util.MessageCommandUtils;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * The Class AbstractResponseHandler.
 */
public abstract class AbstractResponseHandler {
    
    /** The registry. */
    protected IAdaptorRegistry registry = ServiceRegistry.getDefault()
        .lookup(IAdaptorService.class).getRegistry();
    
    /**
     * Creates the debug message info.
     *
     * @param msg
     *            the msg
     * @param cmd
     *            the cmd
     * @return the string
     */
    protected String createDebugMessageInfo(Message msg, Node cmd) {
        // With no command node only the message header is reported. Otherwise the command type,
        // create id and template name are read from the node.
        if (cmd == null) {
            return MessageCommandUtils.getMessageHeader(msg);
        } else {
            return "commandType= " + MessageCommandUtils.getCommandType(cmd)
                + ",createId = " + MessageCommandUtils.getCreatedId(cmd)
                + ",templateName = " + MessageCommandUtils.getTemplateName(cmd);
        }
    }
    
    /**
     * Adds the create id.
     *
     * @param cmd
     *            the cmd
     */
    protected void addCreateId(Node cmd) {
        // Every call generates a new id. This method does not check whether the node already
        // carries one.
        MessageCommandUtils.addCreateId(cmd, createUUID());
    }
    
    /**
     * Creates the uuid.
     *
     * @return the string
     */
    protected String createUUID() {
        return CreateIDContextFactory.createJavaUUIDGenerator().newUUID();
    }
    
    /**
     * Log message.
     *
     * @param logger
     *            the adaptor logger
     * @param msg
     *            the msg
     * @param cmd
     *            the cmd
     * @param adaptorResponseBody
     *            the adaptor response body
     */
    protected void logMessage(Logger logger, Message msg, Node cmd,
                              String adaptorResponseBody) {
        // The SOAP part is serialised only at debug level. If serialising fails, the error is
        // logged and the request is printed as null rather than aborting.
        if (logger.isDebugEnabled()) {
            String msgRequest = null;
            try {
                msgRequest = msg.getSOAPPartAsString();
            } catch (AxisFault e) {
                logger.debug("Fail to parse soap body" + e.getMessage());
            }
            logger.debug("Send Message :" + msgRequest);
            logger.debug("Receive Adaptor Response:" + adaptorResponseBody);
            
        }
        // The completion line is logged at info level whether or not debug is enabled.
        logger.info("Done processing message -> "
            + createDebugMessageInfo(msg, cmd));
    }
    
}
