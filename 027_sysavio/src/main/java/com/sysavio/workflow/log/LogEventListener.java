package com.sysavio.workflow.log;

import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.ILogWriter;
import com.sysavio.workflow.driver.event.ProcessLogEvent;
import com.sysavio.workflow.driver.internal.LogElasticsearchWriterService;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.event.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.registry.IMessageRegistry;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;
import com.sysavio.workflow.resourcemanager.event.WorkflowProcessStatusLogEvent;

import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.logging.log.ProcessLog;
import org.w3c.dom.Document;

/**
 * By registering this Colleague it will persist all incoming message, resource
 * and process log events.
 */
public class LogEventListener implements IColleague {

  private static final Logger LOGGER = Logger.getLogger(LogEventListener.class);

  /**
   * The Scheduler is used to schedule the persistence tasks on multiple
   * threads.
   */
  private ISchedulerService<Void> scheduler;

  /**
   * Constructs the LogEventListener with the number of threads to be used for
   * doing various persistence tasks.
   * 
   * @param threads
   *          the number of threads for persisting
   */
  public LogEventListener(final int threads) {
    // Started here so events can be scheduled as soon as the listener exists.
    scheduler = new Scheduler("log-event-listener", threads, threads);
    scheduler.start();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getColleagueName() {
    return getClass().getName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ColleaguePriority getColleaguePriority() {
    return ColleaguePriority.LOW;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void receive(final WorkflowEvent event) {
    // Other event types are dropped without scheduling any work.
    if (!(event instanceof WorkflowMessageLogEvent) && !(event instanceof WorkflowProcessStatusLogEvent)
        && !(event instanceof ProcessLogEvent)) {
      return;
    }
    // Conversion and saving run on the scheduler, so receive returns before the log is written,
    // and failures surface on a scheduler thread rather than in the caller.
    scheduler.schedule(new Callable<Void>() {
      @SuppressWarnings("rawtypes")
      @Override
      public Void call() {
        /**
         * The following aspects of the log must be set as required depending on
         * the type of log.
         */
        String processId = "";
        Class processLogClass = null;
        ProcessLog log = null;

        // Services are looked up per task, so both must be registered by the time the task runs.
        final ILogWriter writerService = (ILogWriter) ServiceRegistry.getDefault()
            .lookup(LogElasticsearchWriterService.class);
        final LogConverterService converterService = ServiceRegistry.getDefault()
            .lookup(LogConverterService.class);

        // Convert the log events
        if (event instanceof WorkflowMessageLogEvent) {
          log = convertEventToMessageLog((WorkflowMessageLogEvent) event);
          processId = Long.toString(((WorkflowMessageLogEvent) event).getToken().getProcessInstance().getId());
          processLogClass = MessageLog.class;
        } else if (event instanceof WorkflowProcessStatusLogEvent) {
          log = convertEventToProcessStatusLog((WorkflowProcessStatusLogEvent) event);
          processId = Long.toString(((WorkflowProcessStatusLogEvent) event).getToken().getProcessInstance().getId());
          processLogClass = ProcessStatusPerResourceLog.class;
        } else if (event instanceof ProcessLogEvent) {
          log = ((ProcessLogEvent) event).getLog();
          // The event source must be a CustomToken; anything else throws ClassCastException.
          processId = Long.toString(((CustomToken) event.getSource()).getProcessInstance().getId());
          // The key is NodeLog.class even for an ExtendedNodeLog, because the converter matches
          // the exact registered class.
          processLogClass = NodeLog.class;
        }

        // Each branch's class must have a converter registered in LogConverterService.start.
        final Map<String, Object> logMap = converterService.convert(processLogClass, log);
        // processId is in none of the converted maps, so it is added here; the converter returns
        // mutable maps.
        logMap.put("processId", processId);

        writerService.save(logMap);

        return null;
      }

      /**
       * Convert the event to a ProcessStatusPerResourceLog.
       * 
       * @param event
       *          the event
       * @return the ProcessStatusPerResourceLog
       */
      private ProcessStatusPerResourceLog convertEventToProcessStatusLog(WorkflowProcessStatusLogEvent event) {
        ProcessStatusPerResourceLog log = new ProcessStatusPerResourceLog();
        log.setNodeId(event.getNode().getId());
        log.setResourceGroupId(event.getResourceGroup().getId());
        log.setResourceId(event.getResource().getId());
        log.setStartTime(event.getStartTime());
        log.setEndTime(event.getEndTime());
        log.setOperationalStatus(event.getOperationalStatus());
        log.setAdminStatus(event.getAdminStatus());
        log.setTokenId(event.getToken().getId());
        return log;
      }
    });
  }

  /**
   * Helper method that translates the {@link WorkflowMessageLogEvent} into the
   * {@link MessageLog}.
   * 
   * @param event
   *          the WorkflowMessageLogEvent
   * @return the MessageLog
   */
  MessageLog convertEventToMessageLog(WorkflowMessageLogEvent event) {
    String message = getMessageXML(event);
    String messageUID = event.getWfsMessage().getMessageUID().getUID();
    IMessageRegistry registry = ServiceRegistry.getDefault().lookup(IAdaptorService.class)
        .getMessageRegistry();
    // With no message registry, or an unknown UID, messageName is stored as "".
    IMessageUID registryMessageUID = registry != null ? registry.getMessageUID(messageUID) : null;

    WorkflowMessageLog workflowMessageLog = new WorkflowMessageLog();
    workflowMessageLog.setId(event.getToken().getProcessInstance().getId());
    workflowMessageLog.setTimestamp(event.getTimestamp());
    workflowMessageLog.setMessage(message);
    workflowMessageLog.setMessageName(registryMessageUID == null ? "" : registryMessageUID.getName());
    workflowMessageLog.setMessageUID(messageUID);
    workflowMessageLog.setMessageType(event.getWfsMessage().getType().name());
    workflowMessageLog.setIncoming(event.isIncoming());

    // The node is replaced by its nearest enclosing NodeGroup so message logs line up with the
    // resource-group node.
    workflowMessageLog.setNode(getResourceGroupAwareNode(event.getNode()));
    workflowMessageLog.setResource(event.getResource());
    workflowMessageLog.setToken(event.getToken());

    return new MessageLog(workflowMessageLog);
  }

  /**
   * Helper method that will return the XML document as a String representation.
   * 
   * @param event
   *          the WorkflowMessageLogEvent
   * @return the xml string
   */
  String getMessageXML(WorkflowMessageLogEvent event) {
    // On a marshalling failure the log is still written, with an empty message.
    String message = "";
    try {
      Document document = Marshaller.newMarshaller().marshal(event.getWfsMessage());
      message = XMLDocumentUtility.convertToString(document);
    } catch (Exception e) {
      LOGGER.warn("An exception was thrown while trying to read the WorkflowMessageLogEvent's message", e);
    }
    return message;
  }

  /**
   * Will walk up through the SuperStates until a NodeGroup is found and return
   * that node. If a NodeGroup is not found, the originating node will be
   * returned.
   * 
   * @param node
   *          the original node
   * @return the resource aware node
   */
  private Node getResourceGroupAwareNode(final Node node) {
    Node parent = node;
    // Walks outward until getSuperState returns null. The starting node itself is never tested, so
    // an enclosing NodeGroup wins over it.
    while (parent.getSuperState() instanceof SuperState) {
      parent = parent.getSuperState();
      if (parent instanceof NodeGroup) {
        return parent;
      }
    }
    return node;
  }
}
