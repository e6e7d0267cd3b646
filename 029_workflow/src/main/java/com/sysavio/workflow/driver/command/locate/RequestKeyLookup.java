package com.sysavio.workflow.driver.command.locate;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * Looks up the token by the message key. Outgoing messages return the token
 * directly, incoming ones must also match the active node's message UID.
 */
public class RequestKeyLookup extends AbstractTokenLocator {

	@Override
	public Token locate(WorkflowMessage message) throws TokenLocatorException {
		
		IPersistenceService service =
			ServiceRegistry.getDefault().lookup(IPersistenceService.class);
		
		// The message key is read as a decimal token id.
		CustomToken token = service.getToken(new Long(message.getKey().toString()));
		
		// Outgoing messages return the keyed token with no UID check.
		if (message.getMessageUID().isMessageOutgoing()) {
			return token;
		}
		
		Node node = getNode(token);
		// Incoming messages are accepted only when the token's active node expects this message
		// UID; otherwise null is returned.
		if (!matchUID(node, message)) {
			return null;
		}
		
		return token;		
	}
	
	
}
