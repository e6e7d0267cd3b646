package com.sysavio.workflow.core;

import com.sysavio.workflow.core.graph.IUndoableNode;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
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
import org.xml.sax.InputSource;

/**
 * Task node that runs its single action handler itself and leaves on its own when the token is
 * still BUSY afterwards; it can be undone only when a node-undo event is defined.
 */
public class AutomaticTaskNode extends AbstractTaskNode implements IUndoableNode
{
  public static final String EVENTTYPE_NODE_UNDO = "node-undo";

  private static final String START_TOKEN = "<receive>";
  private static final String END_TOKEN = "</receive>";
  private static final long serialVersionUID = 4614455101092538306L;
  private static final Logger LOGGER = Logger.getLogger(AutomaticTaskNode.class);

  public AutomaticTaskNode()
  {
    super();
  }

  public AutomaticTaskNode(String name)
  {
    super(name);
  }
  
  /**
   * Entry point.
   * 
   * @param executionContext
   *          The ExecutionContext.
   */
  @Override
  public void execute(ExecutionContext executionContext)
  {
    CustomToken token = (CustomToken) executionContext.getToken();
    LOGGER.info(token + " (" + this.name + ")");
    // Without an action delegation nothing runs, and the node only passes a BUSY token on.
    if (this.action != null && this.action.getActionDelegation() != null)
    {
      // Make this node's task available to the handler
      executionContext.setTask(this.getTask(this.name));
      try
      {
        ActionHandler actionHandler = createActionHandler(executionContext, this.action.getActionDelegation());
        // The handler is kept on the token only while it runs and is always cleared in finally,
        // even on failure.
        token.setActionHandler(actionHandler);
        actionHandler.execute(executionContext);
      }
      catch (StackOverflowError t)
      {
        throw t; // Rethrown rather than raised as a process exception
      }
      catch (Throwable absorbed)
      {
        try
        {
          // Other failures go to the template's exception handlers; without a matching handler the
          // token is failed and stays here.
          raiseException(absorbed, executionContext);
        }
        catch (DelegationException e)
        {
          LOGGER.warn(token + ", no exception handler defined for template - "
              + this.processDefinition.getName(), absorbed);
          token.fail(e);
        }
      }
      finally
      {
        token.setActionHandler(null);
      }
    }

    // Only a token still BUSY leaves; a failed token remains in this node.
    if (token.getStatus() == ProcessStatus.BUSY)
    {
      super.leave(executionContext);
    }
  }
  
  /**
   * Remove the effects of the node. Undos the automatic node as good as possible.
   * 
   * @param executionContext
   *          The ExecutionContext.
   */
  @Override
  public void undo(ExecutionContext executionContext)
  {
    CustomToken token = (CustomToken) executionContext.getToken();
    LOGGER.info(token + " (" + this.name + ")");
    // Fire undo event - subclass implement it
    fireEvent(EVENTTYPE_NODE_UNDO, executionContext);
    // Undo is logged as a node visit whose enter and leave times are both taken now.
    token.addLog(new NodeLog(this, new Date(), new Date()));
  }
  
  /**
   * Returns true if this node can be undone or false if not.
   * 
   * @return True if the {@link #EVENTTYPE_NODE_UNDO} event is associated with the activity node.
   */
  @Override
  public boolean canUndo()
  {
    return hasEvent(EVENTTYPE_NODE_UNDO);
  }

  /**
   * Instantiate a new action handler.
   * 
   * @param executionContext The ExecutionContext.
   * @param d The delegation info.
   * @return The newly created action handler.
   */
  protected ActionHandler createActionHandler(ExecutionContext executionContext, Delegation d)
  {
    // Get new, thread-safe instance from pool
    Delegation delegation = (Delegation) JbpmConfiguration.Configs.getObject("jbpm.action.delegation");
    // Only class name, configuration, config type and process definition are copied onto the fresh
    // delegation.
    delegation.setClassName(d.getClassName());
    delegation.setConfiguration(d.getConfiguration());
    delegation.setConfigType(d.getConfigType());
    delegation.setProcessDefinition(d.getProcessDefinition());

    ActionHandler handler = (ActionHandler) delegation.instantiate();
    if (handler == null)
    {
      // A null instance is turned into an exception here, so callers never get a null handler.
      throw new RuntimeException(executionContext.getToken() + ", cannot instantiate " + d.getClassName() + ".");
    }
    return handler;
  }
  
  /**
   * Get the event receive message of this node. XML configuration of this node is located within the RECEIVE element.
   *
   * @return The configured message.
   */
  public String getMessage()
  {
    String configuration = this.getConfiguration();
    if (configuration == null)
    {
      return null;
    }
    // Both tags are searched from the start, so only the first receive element counts. Example:
    // "<receive> hello </receive>" gives "hello". An end tag before the start tag makes substring
    // throw.
    int from = configuration.indexOf(START_TOKEN);
    int to = configuration.indexOf(END_TOKEN);
    if (from == -1 || to == -1)
    {
      return null;
    }
    return configuration.substring(from + START_TOKEN.length(), to).trim();
  }
  
  /**
   * Get the event receive correlation keys of this node.
   * 
   * @return A map of keys used for correlating events pairs <name, value>.
   */
  public Map<String, String> getCorrelationKeys()
  {
    Map<String, String> keys = new HashMap<String, String>();
    String configuration = this.getConfiguration();
    if (configuration == null)
    {
      return keys;
    }
    // Only the text from the first <keys> to the first </keys> is parsed, so it must be
    // well-formed XML on its own.
    int from = configuration.indexOf("<keys>");
    int to = configuration.indexOf("</keys>");
    if (from == -1 || to == -1)
    {
      return keys;
    }
    try
    {
      XPath xpath = XPathFactory.newInstance().newXPath();
      String tmp = configuration.substring(from, to + "</keys>".length());
      Node document = this.getNode(tmp);
      // Get keys
      NodeList nodes = NodeList.class.cast(xpath.evaluate("//keys/entry", document, XPathConstants.NODESET));
      for (int i = 0; i < nodes.getLength(); i++)
      {
        Node n = nodes.item(i);
        // First child is the key, last child the value. Example: <entry><n>id</n><v>42</v></entry>
        // gives id -> 42. Whitespace between elements becomes text nodes, so entries must be
        // written without it; a repeated key keeps the last value.
        keys.put(n.getFirstChild().getTextContent(), n.getLastChild().getTextContent());
      }
    }
    catch (XPathExpressionException ignored)
    {
    }
    return keys;
  }
  
  /**
   * Generate a DOM {@link Node} from given string.
   * 
   * @param xml
   *          The XML string.
   * @return A {@link Node}.
   */
  private Node getNode(String xml)
  {
    Node node = null;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Keep external entities out of the parsed configuration
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences(false);
      node = factory.newDocumentBuilder()
          .parse(new InputSource(new StringReader(xml)));
    }
    catch (Exception e)
    {
      // Any parse failure is rethrown unchecked together with the XML text.
      throw new RuntimeException("Cannot create valid DOM: " + xml, e);
    }
    return node;
  }
  
  /**
   * Returns the XML configuration of this node. Configuration is set in the JPDL file:
   * <code><pre>
   * <node name="RECEIVED_USER_INPUT" class="com.sysavio.workflow.core.AutomaticTaskNode">
   *   <size x="30" y="50" width="150" height="80" />        
   *   <action name="RECEIVE_USER_INPUT" class="com.sysavio.workflow.node.receivemessage.SystemTaskContainer">
   *       <!-- configuration -->
   *   </action>
   *   <transition name="APPROVED" to="END_TASK" />
   *   <transition name="REJECTED" to="RECEIVE_USER_INPUT" />
   * </node>
   * </pre></code>
   * Since a process node has ONE single action delegation handler, the configuration cannot be set for the node.
   * Rather, we need to scan the action to access it.
   *  
   * @return The configured XML string, <tt>null</tt> if no configuration is set.
   */
  private String getConfiguration()
  {
    if (this.action == null)
    {
      return null;
    }
    Delegation delegation = this.action.getActionDelegation();
    if (delegation == null)
    {
      return null;
    }
    return delegation.getConfiguration();
  }
}
