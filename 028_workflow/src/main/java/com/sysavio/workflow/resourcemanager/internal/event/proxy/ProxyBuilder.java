package com.sysavio.workflow.resourcemanager.internal.event.proxy;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.proxy.CustomTokenProxy;
import com.sysavio.workflow.core.proxy.NodeProxy;
import com.sysavio.workflow.core.proxy.WorkflowProcessProxy;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * Utility class used to wrap entities into proxies.
 * 
 *
 */
final class ProxyBuilder {
	
	/**
	 * Private constructor to prevent instantiation.
	 */
	private ProxyBuilder() {
		// Do nothing.
	}
	
	/**
	 * Wrap the passed in WorkflowProcess in a proxy.
	 * 
	 * @param process the WorkflowProcess to be wrapped.
	 * @return A proxy for the passed in process, or null if the process is null.
	 */
	public static WorkflowProcess createProxyProcess (WorkflowProcess process) {
		// A null process gives null, never a proxy.
		if (process == null) {
			return null;
		}
		
		return new WorkflowProcessProxy(process);
	}

	
	/**
	 * Wrap the passed in Token in a proxy.
	 * 
	 * @param token the CustomToken to be wrapped.
	 * @return A proxy for the passed in token, or null if the token is null.
	 */
	public static CustomToken createProxyToken(Token token) {
		if (token == null) {
			return null;
		}
		
		// Only a CustomToken can be wrapped; any other Token fails here rather than being returned
		// unwrapped, so callers get either a proxy or null.
		if (!(token instanceof CustomToken)) {
			throw new IllegalArgumentException("The token must be of type: " + 
						CustomToken.class.getName());
		}
		
		return new CustomTokenProxy((CustomToken)token);
	}

	
	/**
	 * Wrap the passed in Node in a proxy.
	 * 
	 * @param node the Node to be wrapped.
	 * @return A proxy for the passed in node, or null if the node is null.
	 */
	public static Node createProxyNode(Node node) {
		// A null node gives null, never a proxy.
		if (node == null) {
			return null;
		}
		
		return new NodeProxy(node);
	}
}
