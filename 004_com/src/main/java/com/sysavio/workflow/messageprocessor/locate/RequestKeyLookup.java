package com.sysavio.workflow.messageprocessor.locate;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * Strategy objects that tries to locate a token by request key matching.
 * <p>
 * This matching is done by looking up database to get a token from messages's
 * request key value. The request key is the token's id from DB.
 */
public class RequestKeyLookup extends AbstractTokenLocator {
    
    /**
     * Loads the token directly from the DB using message's request key.
     * <p>
     * If the message is outgoing, the token is returned as is.
     * <br/>
     * If the message is incoming, the token must be BUSY or RUNNING and
     * be waiting for the message.
     *
     * @see ITokenLocatorStrategy#locate(WorkflowMessage)
     * @throws TokenLocatorException if something is went wrong.
     */    
    @Override
    public Token locate(WorkflowMessage message) throws TokenLocatorException {
        
        String uid = message.getMessageUID().getUID();
        IPersistenceService service = ServiceRegistry.getDefault().lookup(IPersistenceService.class);
        CustomToken token;       
        
        // The message key is the token's database id. Its string form must parse as a long,
        // otherwise a NumberFormatException escapes.
        token = service.getToken(new Long(message.getKey().toString()));
        // Outgoing messages skip the status and node checks entirely.
        if (message.getMessageUID().isMessageOutgoing()) {
            return token;
        }   
        
        // Unlike CompositeKeyMatcher, QUEUED is rejected here, and a mismatch throws instead of
        // returning null.
        if (token.getStatus() != ProcessStatus.BUSY &&
            token.getStatus() != ProcessStatus.RUNNING) {            
            throw new TokenLocatorException("Message [" + uid +"]: found process " + token + ", "
              + "but the process is not BUSY.");                
        }
        
        // Now let's check whether the message corresponds to request
        Node node = getNode(token);
        // The node must name this message's UID in its action configuration.
        if (!needsMessage(node, message)) {
            throw new TokenLocatorException(token + " is not expecting message [" + uid + "]");
        }
        
        return token;
    }

}
