package com.sysavio.workflow.messageprocessor.locate;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * This Token locator is useful when the incoming received message contains a Request Key.
 * The Request Key corresponds to a process ID so simply match that to a jBPM Token.
 */
public class RequestKeyLookup extends AbstractTokenLocator {

    public Token locate(WorkflowMessage workflowMessage) throws TokenLocatorException {
        String uid = workflowMessage.getMessageUID().getUID() ;
        // collect the token
        CustomToken token = EngineDriver.getInstance().getToken(new Long(workflowMessage.getKey().toString()));
        // outgoing messages need no further checks
        if (workflowMessage.getMessageUID().isMessageOutgoing()) {
            return token;
        }
        // incoming message: match it to the token

        if ((token.getStatus() != ProcessStatus.BUSY) && token.getStatus() != ProcessStatus.RUNNING) {
            throw new TokenLocatorException("Message ["  + uid + "]: found process " + token + ", but the process is not BUSY.");
        }
        // incoming messages have to match the expected message name
        Node node = getNode(token);
        if (!needsMessage(node, workflowMessage)) {
            throw new TokenLocatorException(token + " is not expecting message [" + uid + "]");
        }
        return token;
    }
}
