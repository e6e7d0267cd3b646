/*
 * Runs the node's action handler synchronously as soon as the node is entered, then leaves only if
 * the token is still BUSY afterwards. Handler failures go to the process definition's exception
 * handlers, and the token is failed when none matches. Undo fires a node-undo event and logs it,
 * and is offered only when such an event is defined. getMessage and getCorrelationKeys read the
 * action's raw configuration text, taking the text inside the first receive tags and the entry
 * pairs inside keys respectively.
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
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.instantiation.Delegation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Task node that runs its action handler directly, keeps the handler on the token while it runs,
 * and leaves the node when the token is still busy afterwards.
 */
public class AutomaticTaskNode extends AbstractTaskNode implements IUndoableNode {
  /**
   * canUndo reports true only when the node defines an event of this type.
   */
  public static final String EVENTTYPE_NODE_UNDO = "node-undo";
  private static final String START_TOKEN = "<receive>";
  private static final String END_TOKEN = "</receive>";
  private static final long serialVersionUID = 4614455101092538306L;
  private static final Logger LOGGER = Logger.getLogger(AutomaticTaskNode.class);

  public AutomaticTaskNode() {
  }

  public AutomaticTaskNode(String name) {
    super(name);
  }

  @Override
  public void execute(ExecutionContext context) {
    CustomToken token = (CustomToken) context.getToken();
    LOGGER.info(token + " (" + name + ")");
    // With no action or no delegation nothing runs, but a BUSY token still leaves the node below.
    if (action != null && action.getActionDelegation() != null) {
      // The task is looked up by the node's own name, so a task must share the node's name to be
      // found.
      context.setTask(getTask(name));
      try {
        ActionHandler handler = createActionHandler(context, action.getActionDelegation());
        token.setActionHandler(handler);
        handler.execute(context);
      } catch (StackOverflowError e) {
        throw e;
      } catch (Throwable t) {
        try {
          // A DelegationException here is taken to mean no handler caught the failure; the token
          // is then failed instead of the error spreading.
          raiseException(t, context);
        } catch (DelegationException e) {
          LOGGER.warn(token + ", no exception handler defined for template - "
            + processDefinition.getName(), t);
          token.fail(e);
        }
      } finally {
        // Runs on success and failure alike, so the token never keeps a reference to a finished
        // handler.
        token.setActionHandler(null);
      }
    }
    // If the handler or the failure path changed the status away from BUSY, the token stays on
    // this node.
    if (token.getStatus() == ProcessStatus.BUSY) {
      super.leave(context);
    }
  }

  @Override
  public void undo(ExecutionContext context) {
    CustomToken token = (CustomToken) context.getToken();
    LOGGER.info(token  + " (" + name + ")");
    fireEvent(EVENTTYPE_NODE_UNDO, context);
    // Undo has no duration, so the log entry uses the current time for both entry and exit.
    token.addLog(new NodeLog(this, new Date(), new Date()));
  }

  @Override
  public boolean canUndo() {
    return hasEvent(EVENTTYPE_NODE_UNDO);
  }

  protected ActionHandler createActionHandler(ExecutionContext context, Delegation d) {
    // The configured delegation object is filled with the class name, configuration, config type
    // and process definition of the node's own delegation before instantiating.
    Delegation delegation = (Delegation) JbpmConfiguration.Configs.getObject("jbpm.action.delegation");
    delegation.setClassName(d.getClassName());
    delegation.setConfiguration(d.getConfiguration());
    delegation.setConfigType(d.getConfigType());
    delegation.setProcessDefinition(d.getProcessDefinition());
    ActionHandler handler = (ActionHandler) delegation.instantiate();
    // A handler that cannot be created is reported with the token and class name.
    if (handler == null) {
      throw new RuntimeException(context.getToken() + ", cannot instantiate "
              + d.getClassName() + ".");
    }
    return handler;
  }

  public String getMessage() {
    String configuration = getConfiguration();
    if (configuration == null) return null;
    // Only the first start tag and first end tag count; for "x<receive> hi </receive>" the result
    // is "hi".
    int from = configuration.indexOf(START_TOKEN);
    int to = configuration.indexOf(END_TOKEN);
    if (from == -1 || to == -1) {
      return null;
    }
    return configuration.substring(from + START_TOKEN.length(), to).trim();
  }

  public Map<String, String> getCorrelationKeys() {
    Map<String, String> keys = new HashMap<String, String>();
      String configuration = getConfiguration();
      if (configuration == null) return keys;
      // Returns an empty map when there is no configuration or no keys element.
      int from = configuration.indexOf("<keys>");
      int to = configuration.indexOf("</keys>");
      if (from == -1 || to == -1) {
        return keys;
      }
      try {
        XPath path = XPathFactory.newInstance().newXPath();
        // Adding 7, the length of "</keys>", makes the substring span the whole keys element
        // including its closing tag.
        String tmp = configuration.substring(from, to + 7); //tag length
        Node document = getNode(tmp);
        NodeList nodes = (NodeList) path.evaluate("//keys/entry", document, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
          Node n = nodes.item(i);
          // Each entry's first child gives the key and its last child the value; a repeated key
          // keeps the later value.
          keys.put(n.getFirstChild().getTextContent(), n.getLastChild().getTextContent());
        }
      } catch (XPathExpressionException e) {
        // A bad XPath expression yields the keys gathered so far instead of an error.
        return keys;
      }
      return keys;
  }

  private Node getNode(String xml) {
    try {
      return XMLDocumentUtility.loadXml(xml);
    } catch (Exception e) {
      // Any parse failure becomes an unchecked exception that carries the offending XML.
      throw new RuntimeException("Cannot create valid DOM: " + xml, e);
    }
  }

  private String getConfiguration() {
    // Returns null when the node has no action or the action has no delegation.
    if (action == null) return null;
    Delegation delegation = action.getActionDelegation();
    return delegation == null ? null : delegation.getConfiguration();
  }
}
