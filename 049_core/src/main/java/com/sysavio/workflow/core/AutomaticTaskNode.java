/*
 * Runs the action handler configured on this workflow node, then leaves the node only while the
 * token is still BUSY, so a node group that suspended the token keeps it in place. Handler
 * failures go to the node's exception handling, and the token is failed when that handling reports
 * a DelegationException. The action's configuration string is read in two ways: the text between
 * receive tags is the awaited message, and a keys block gives correlation key/value pairs. A node
 * inside a NodeGroup that has such a message counts as asynchronous.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.core.graph.IUndoableNode;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.jbpm.JbpmConfiguration;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.instantiation.Delegation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * Customized automatic task node which provide 
 * extra message accessor which will be used in node group.<br>
 * This node also supports action handler undo activity by firing event of 'node-undo'.
 */
public class AutomaticTaskNode extends AbstractTaskNode implements IUndoableNode {
	public static final String EVENTTYPE_NODE_UNDO = "node-undo";

	private static final String START_TOKEN = "<receive>";
	private static final String END_TOKEN = "</receive>";

	private static final long serialVersionUID = 4614455101092538306L;
	private static final Logger LOGGER = Logger.getLogger(AutomaticTaskNode.class);
	
	public AutomaticTaskNode() {
		super();
	}
	
	public AutomaticTaskNode(String name) {
		super(name);
	}
	
	@Override
	public void execute(ExecutionContext context) {
		// The cast throws ClassCastException if the engine supplies a token that is not a
		// CustomToken.
		CustomToken token = CustomToken.class.cast(context.getToken());
		LOGGER.info(token + " (" + name + ")"); 
		
    boolean delegationNotExists = (
    													(action==null) 
    													|| 
    													(action.getActionDelegation()==null)
  													);

    // Without an action or a delegation no handler runs, and the node goes straight to the BUSY
    // check below.
    if (!delegationNotExists) {
      context.setTask(getTask(name));

      try {
      	// The handler sits on the token only while it runs; the finally block clears it on success
      	// and on failure.
      	ActionHandler handler = createActionHandler(context, action.getActionDelegation());
      	token.setActionHandler(handler);
      	handler.execute(context);
      } catch (StackOverflowError e) {
      	throw e;
      } catch (Throwable t) {
        try {
          raiseException(t, context);
        } catch (DelegationException e) {
          // A DelegationException here means no handler was defined, so the original throwable is
          // logged and the token is failed.
          LOGGER.warn(token + ", no exception handler defined for template - " + processDefinition.getName(), t);
          token.fail(e);
        }
      } finally {
      	token.setActionHandler(null);
      }
    }
    
    // in case the token is suspended by node group, 
    // it should not go out to next state 
    if (token.getStatus()==ProcessStatus.BUSY) {
    	// This leave is reached after both success and handled failure, as long as the status is
    	// still BUSY.
    	super.leave(context);
    }
	}

	@Override
	public void undo(ExecutionContext context) {
		CustomToken token = CustomToken.class.cast(context.getToken());
		LOGGER.info(token + " (" + name + ")"); 
		
    // Runs any actions registered for node-undo; canUndo reports whether such an event exists.
    fireEvent(EVENTTYPE_NODE_UNDO, context);
		
    // Records the undo as a node visit whose enter and leave times are both taken now.
    token.addLog(new NodeLog(this, new Date(), new Date()));
	}

	@Override
	public boolean canUndo() {
		return hasEvent(EVENTTYPE_NODE_UNDO);
	}

	/**
	 * Builds a new Delegation from the configured factory entry, copies class name, configuration,
	 * config type and process definition from the node's delegation, and instantiates that copy; a
	 * null instance becomes a RuntimeException naming the token and class.
	 */
	protected ActionHandler createActionHandler(ExecutionContext context, Delegation d) {
		// step1 - use JbpmConfiguration to create delegation object
		Delegation delegation = (Delegation) JbpmConfiguration.Configs.getObject("jbpm.action.delegation");
		
		// step2 - copy class and properties info to delegation object
		delegation.setClassName(d.getClassName());
		delegation.setConfiguration(d.getConfiguration());
		delegation.setConfigType(d.getConfigType());
		delegation.setProcessDefinition(d.getProcessDefinition());
		
		ActionHandler handler = (ActionHandler) delegation.instantiate();
		if (handler==null) {
      throw new RuntimeException(context.getToken() + ", cannot instantiate " + d.getClassName() + ".");
		}
			
		return handler;
	}
	
	/**
	 * Only the first receive tag and the first end tag are used, e.g. "<receive> Done </receive>"
	 * yields "Done". The result is null if either tag is missing.
	 */
	public String getMessage() {
		String configuration = getConfiguration();
		if (configuration==null) {
			return null;
		}
		
		int from = configuration.indexOf(START_TOKEN);
		int to = configuration.indexOf(END_TOKEN);
		
		if ((from==-1) || (to==-1)) {
			return null;
		} else {
			return configuration.substring(from + START_TOKEN.length(), to).trim();
		}
	}
	
	public boolean isIncludedByNodeGroup() {
		SuperState parent = getSuperState();
		return (parent instanceof NodeGroup);
	}
	
	/**
	 * ExtendedTransition checks this to decide whether to block before entering the node.
	 */
	public boolean isAsyncInNodeGroup() {
		return (isIncludedByNodeGroup() && (getMessage()!=null));
	}
	
	/**
	 * Extract keys from xml configuration
	 * , e.g. <br>
	 * <keys> <br>
	 *		<entry><key>MuId</key><value>MU12345</value></entry> <br>
	 *		<entry><key>ScheduleId</key><value>SCH1234</value></entry> <br>
	 * </keys><br>
	 * 
	 * @return map of keys and values
	 */
	public Map<String, String> getCorrelationKeys() {
		// Always returns a map, empty when there is no configuration or no keys block.
		Map<String, String> keys = new HashMap<>();
		
		String configuration = getConfiguration();	
		if (configuration==null) {
			return keys;
		}
		
		// Get rid of node value and remains keys only.
		final String START_KEY_TOKEN = "<keys>";
		final String END_KEY_TOKEN = "</keys>";
		int from = configuration.indexOf(START_KEY_TOKEN);
		int to = configuration.indexOf(END_KEY_TOKEN);
		if ((from==-1) || (to==-1)) {
			return keys;
		} else {			
			try {
				XPath path = XPathFactory.newInstance().newXPath();
				// Only the keys element is cut out and parsed, so the rest of the configuration
				// need not be well-formed XML.
				String tmp = configuration.substring(from, to + END_KEY_TOKEN.length());
				Node document = getNode(tmp);
				
				NodeList nodes = (NodeList) path.evaluate("//keys/entry", document, XPathConstants.NODESET);
				
				for (int i=0; i<nodes.getLength(); i++) {
					Node n = nodes.item(i);
					// Each entry's first child is the key and its last child the value; for the
					// Javadoc example this gives MuId=MU12345 and ScheduleId=SCH1234, and a
					// repeated key keeps its last value.
					keys.put(n.getFirstChild().getTextContent(), n.getLastChild().getTextContent());
				}
			} catch (XPathExpressionException e) {
				// DO NOTHING
			} 
			
			// If XPath evaluation fails the map comes back empty, while a parse failure in getNode
			// is raised as a RuntimeException.
			return keys;
		}
	}
	
	private Node getNode(String xml) {
		try {
			return XMLDocumentUtility.loadXml(xml);
		} catch (Exception e) {
			throw new RuntimeException("Cannot create valid DOM: " + xml, e);
		}
	}
	
	/**
	 * Get xml configuration file for action handler.
	 * 
	 * @return xml configuration file.
	 */
	private String getConfiguration() {
		// Null here makes getMessage return null and getCorrelationKeys return an empty map.
		if (action==null) {
			return null;
		}
		
		Delegation delegation = action.getActionDelegation();	
		return delegation==null? null: delegation.getConfiguration();
	}
}
