package com.sysavio.workflow.webservice.common;

import com.ericsson.cms.neptune.cluster.Cluster;
import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.ericsson.neptune.clustermgmt.service.ClusterConstant;
import com.hazelcast.core.IList;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.mediakind.neptune.common.http.TitleWorkOrderContext;
import com.mediakind.neptune.common.http.TitleWorkOrderContextHolder;
import com.mediakind.neptune.common.http.util.ApiUtil;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.message.producer.MessageConvertor;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.exception.MessageHandlerConfigurationException;
import com.sysavio.workflow.webservice.common.exception.OperationException;
import com.sysavio.workflow.webservice.common.messagehandler.MessageConfiguration;
import com.sysavio.workflow.webservice.common.messagehandler.MessageHandler;
import com.sysavio.workflow.webservice.common.messagehandler.MessageHandlerFactory;
import com.sysavio.workflow.webservice.common.util.FileExistenceHelper;
import com.sysavio.workflow.webservice.common.util.FilePathResolver;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.service.Lifecycle;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Abstract Web Service for all of the Workflow web services.
 *
 */
public abstract class AbstractWebService implements Lifecycle {

    /** The logger for this class. */
    protected static final Logger logger = new TitleWoContextLogger(Logger.getLogger(AbstractWebService.class));

    /** Unknown UID value. */
    protected static final String UNKNOWN_UID = "Unknown UID";

    /**
     * Used only to render a failed async message as text for the log.
     */
    private final MessageConvertor messageConvertor = new MessageConvertor();

    /** The RequestHandler to support parsing the incoming SOAP request. */
    protected RequestHandler requestHandler = null;

    /** The Marshaller instance for marshalling/unmarshalling Workflow Messages. */
    protected Marshaller marshaller = null;

    /** The MessageHandlerFactory instance to support creating Message Handlers. */
    protected MessageHandlerFactory mhFactory = null;

    /** The configuration directory for the MessageHandler configuration. */
    protected String configDir;

    /** The namespace to read from the configuration directory. */
    protected String configNameSpace;

    /** cluster service */
    protected IClusterService clusterService;

    /**
     * Key of the MessageHandlerConfiguration namespace related to the file subsystem web service.
     */
    protected static final String FILESUBSYSTEM_CONFIG_NAME_SPACE_KEY = "FILESUBSYSTEM_CONFIG_NAME_SPACE_KEY";

    /** Key of the MessageHandlerConfiguration namespace related to the imagemagick web service. */
    protected static final String IMAGEMAGICK_CONFIG_NAME_SPACE_KEY = "IMAGEMAGICK_CONFIG_NAME_SPACE_KEY";

    /** Key of the MessageHandlerConfiguration namespace related to the ffmpeg web service. */
    protected static final String FFMPEG_CONFIG_NAME_SPACE_KEY = "FFMPEG_CONFIG_NAME_SPACE_KEY";

    /** Key of the MessageHandlerConfiguration namespace related to the metadata manager web service. */
    protected static final String METADATAMANAGER_CONFIG_NAME_SPACE_KEY = "METADATAMANAGER_CONFIG_NAME_SPACE_KEY";


    /**
     * Maps an unique key to the configuration namespace of each of the Web Services.
     * Used to determine which specific use case MessageHandlerConfiguration is to be used when initializing the
     * MessageHandler Object.
     */
    protected static Map<String, String> configNameSpaceMap = new HashMap<String, String>();

    static {
        configNameSpaceMap.put(FILESUBSYSTEM_CONFIG_NAME_SPACE_KEY,
                "http://www.tandergtv.com/workflow/filesubsystem/messagehandlerconfiguration");
        configNameSpaceMap.put(IMAGEMAGICK_CONFIG_NAME_SPACE_KEY,
                "http://www.ericsson.com/workflow/imagemagick/messagehandlerconfiguration");
        configNameSpaceMap.put(FFMPEG_CONFIG_NAME_SPACE_KEY,
                "http://www.ericsson.com/workflow/ffmpeg/messagehandlerconfiguration");
        configNameSpaceMap.put(METADATAMANAGER_CONFIG_NAME_SPACE_KEY,
                "http://www.tandergtv.com/workflow/metadatamanager/messagehandlerconfiguration");
    }

    /**
     * Cluster-wide map shared by all nodes: key is the message key string, value is the request
     * UID being processed.
     */
    public static final String HAZELCAST_MAP_NAME = "message_cache";

    private AsyncResponseProducer producer;

    /**
     * Stays empty until initCache obtains a cluster service; the per-node list of pending keys is
     * named after this uuid.
     */
    private String nodeId = "";

    /**
     * Initializes this web service instance.
     * <ul>
     * <li>Initializes the cluster cache when the service type is known.</li>
     * <li>Initializes the class members:
     * <ul>
     * <li>RequestHandler: responsible for reading the SOAP Request and extracting the Workflow Message.
     * </li>
     * <li>MessageHandlerFactory: manages the loading and instantiation of Message Handlers based on the incoming
     * Workflow Message's UID.</li>
     * <li>Marshaller: responsible for marshalling the Workflow Message response.</li>
     * </ul>
     * </li>
     * </ul>
     *
     * @param context the ServiceContext for this Web Service instance.
     */
    @Override
    public void init(ServiceContext context) {
        logger.info("Initializing AbstractWebService: " + this.getClass().getName());

        // The default getServiceType returns null, so subclasses that do not override it set up no
        // cluster cache and no queue producer.
        ContentDeviceServiceEnum serviceType = getServiceType();
        if (serviceType != null) {
            initCache(serviceType);
        }

        // Namespace and directory must be set before initializeComponents, which passes both to
        // MessageHandlerFactory.
        setConfigNameSpace();
        setConfigDir();
        initializeComponents();
    }

    protected ContentDeviceServiceEnum getServiceType() {
        return null;
    }

    /**
     * Each known service reads its own cluster properties file and starts its own queue producer.
     * Any other value leaves clusterService unset, so no listener is registered.
     */
    private void initCache(ContentDeviceServiceEnum service) {
        switch (service) {
            case FFMPEG:
                clusterService = Cluster.getService("/opt/sysavio/cms/conf/ffmpeg/cluster.properties");
                initRabbitMQService();
                break;
            case FILEMANAGER:
                clusterService = Cluster.getService("/opt/sysavio/cms/conf/filemanager/cluster.properties");
                initRabbitMQService();
                break;
            case IMAGEMAGICK:
                clusterService = Cluster.getService("/opt/sysavio/cms/conf/imagemagick/cluster.properties");
                initRabbitMQService();
                break;
            case METADATAMANAGER:
                clusterService = Cluster.getService(ClusterConstant.CLUSTER_CONFIG_PATH);
                initRabbitMQService();
                break;
            default:
                break;
        }
        if (clusterService != null) {
            // Set before any message is cached, so the master can find this node's pending keys
            // under the same uuid when it leaves.
            nodeId = clusterService.getLocalMember().getUuid();
            logger.info("current node uuid: " + nodeId);
            clusterService.getInstance().getCluster().addMembershipListener(new HazelcastMemberListener());
        }
    }
    
    /**
     * The producer built here sends every async result and nack from handleCallBackMessage.
     */
    private void initRabbitMQService() {
        RabbitMQService rabbitMQService = new RabbitMQService(AsyncResponseMQConfiguration.class);
        rabbitMQService.start();
        producer = new AsyncResponseProducer(rabbitMQService);
    }

    /**
     * Set the configNameSpace for the Web Service.
     */
    protected abstract void setConfigNameSpace();

    /**
     * Set the configuration directory name for the MessageHandlerConfiguration of the Web Service.
     */
    protected abstract void setConfigDir();

    /**
     * Executes the Request/Response processing of the Web Service.
     * <ul>
     * <li>Determines if the SOAP Request contains a valid Workflow Message, and extracts the Workflow Message.</li>
     * <li>Retrieves the proper Message Handler for this Workflow Message UID.</li>
     * <li>Passes the Workflow Message to the proper Message Handler to handle it.</li>
     * <li>Retrieves the Response Workflow Message from the Message Handler.</li>
     * <li>Returns the Response Workflow Message as an XML string.</li>
     * </ul>
     *
     * @param requestXml The SOAP request XML.
     * @return String The XML of a WorkflowMessage containing the status of the Workflow Message processing.
     */
    public String process(String requestXml) {

        WorkflowMessage message = null;
        String messageUID = null;
        WorkflowMessage result;
        try {
            long start = System.currentTimeMillis();
            // If parsing throws, message stays null and the nack carries UNKNOWN_UID with no key.
            message = requestHandler.parseRequest(requestXml);
            messageUID = message.getMessageUID().getUID();

            logger.info(String.format("Received soap message id: %s request: %s", messageUID, requestXml));

            MessageConfiguration config = mhFactory.getMessageConfiguration(messageUID);

            // The file check runs before the handler lookup, so if it throws, no handler runs and
            // the caller gets a nack.
            if (config.isCheckFileExist()) {
                logger.debug(String.format("The message of %s is configured to check the file existence.", messageUID));
                Set<String> filePaths = FilePathResolver.resolve(message, config.getPathParamList());
                FileExistenceHelper.getInstance().checkFileExistenceWithRetry(filePaths);
            } else {
                logger.debug(String.format("The message of %s is not configured to check the file existence.",
                        messageUID));
            }
            MessageHandler handler = mhFactory.getMessageHandler(messageUID);

            // For async messages the SOAP caller gets an ack at once, and the real result goes out
            // later through the queue.
            if (mhFactory.isMessageAsynchronous(messageUID)) {
                logger.debug(String.format("The message of %s is async", messageUID));
                result = handleAsyncMessage(handler, message, mhFactory.getResponseUID(messageUID));
            } else {
                logger.debug(String.format("The message of %s is sync", messageUID));
                result = handler.handleMessage(message);
            }


            // The guard avoids marshalling and serializing the whole result just for a debug line.
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("The result of response UID is : %s",
                        transDocToString(marshaller.marshal(result))));
            }
            logger.info(String.format("Sending response UID: %s, time-taken %d ms",
                    messageUID, (System.currentTimeMillis() - start)));

        } catch (OperationException oe) {
            logger.error("Failed to Parse the request and read the Workflow Message.", oe);
            result = generateNackMessage(message, oe);
        } catch (MessageHandlerConfigurationException mhce) {
            logger.error("Failed to load the Message Handler for the UID: " + messageUID, mhce);
            result = generateNackMessage(message, mhce);
        } catch (FileManagementException fme) {
            logger.error("Files can not be found.", fme);
            result = generateNackMessage(message, fme);
        } catch (Exception ex) {
            logger.error("Unexpected error when processing SOAP request for web service.", ex);
            result = generateNackMessage(message, ex);
        }

        try {
            // A failed async request is also published to the queue under its response UID. The
            // UID is swapped before marshalling, so the SOAP reply carries the response UID too.
            if (result.getType() == WorkflowMessage.MessageType.nack
                    && mhFactory.isMessageAsynchronous(messageUID)) {
                result.setMessageUID(new MessageUIDImpl(mhFactory.getResponseUID(messageUID)));
                handleCallBackMessage(result);
            }
            return transDocToString(marshaller.marshal(result));
        } catch (MarshalException ex) {
            logger.error("Failed to marshal the Workflow Message response.", ex);
            return generateSOAPFaultXml(ex.getMessage());
        } catch (Exception ex) {
            logger.error("Unexpected error when writing the Workflow Message response.", ex);
            return generateSOAPFaultXml(ex.getMessage());
        }

    }

    private WorkflowMessage handleAsyncMessage(MessageHandler handler, WorkflowMessage message, String responseUID) {
        String threadName = message.getMessageUID().getUID() + "-" + System.currentTimeMillis();
        // A repeat of a request whose key already maps to the same UID is acked without starting a
        // second worker. The same key with a different UID is overwritten and processed.
        String previousUID = getMessageMap().put(message.getKey().toString(), message.getMessageUID().getUID());
        if (message.getMessageUID().getUID().equals(previousUID)) {
            logger.info(String.format("Async message %s:%s is processing, skip",
                    message.getKey(), message.getMessageUID().getUID()));
            return generateAckReceivedMessage(message);
        } else {
            getNodeMessages(nodeId).add(message.getKey().toString());
        }

        logger.info(String.format("Handling Asynchronous Message: %s in thread %s",
                message.getMessageUID().getUID(), threadName));

        // Captured on the request thread and copied field by field into the worker's context, so
        // code in the worker sees the same title, work order and provider ids.
        final TitleWorkOrderContext context = TitleWorkOrderContextHolder.getTitleWorkOrderContext();

        Thread thread = new Thread(() -> {
            try {
                long start = System.currentTimeMillis();
                TitleWorkOrderContextHolder.getTitleWorkOrderContext().setTitleId(context.getTitleId());
                TitleWorkOrderContextHolder.getTitleWorkOrderContext().setWorkOrderId(context.getWorkOrderId());
                TitleWorkOrderContextHolder.getTitleWorkOrderContext()
                        .setParentWorkOrderId(context.getParentWorkOrderId());
                TitleWorkOrderContextHolder.getTitleWorkOrderContext().setProviderId(context.getProviderId());

                WorkflowMessage response = handler.handleMessage(message);
                response.setMessageUID(new MessageUIDImpl(responseUID));
                // Anything other than a nack goes out as a notification, whatever type the handler
                // set.
                if (response.getType() != WorkflowMessage.MessageType.nack) {
                    response.setType(WorkflowMessage.MessageType.notification);
                }
                // The cache entry is cleared before the callback is sent, so a later resend of the
                // same key and UID is processed again rather than skipped.
                deleteCache(message);
                handleCallBackMessage(response);
                logger.info(String.format("Finished handling async message: %s , time-taken %d ms",
                        message.getMessageUID().getUID(), (System.currentTimeMillis() - start)));
            } catch (Exception e) {
                // The worker swallows all failures after logging, so nothing reaches the thread's
                // default handler.
                try {
                    logger.info(String.format("Fail to handling async message: %s , message:\n%s",
                            message.getMessageUID().getUID(), messageConvertor.asString(message)));
                } catch (IOException | MarshalException ex) {
                    logger.error("fail to marshall async message " + message.getMessageUID().getUID());
                }
                WorkflowMessage nack = generateNackMessage(message, e);
                nack.setMessageUID(new MessageUIDImpl(responseUID));
                try {
                    deleteCache(message);
                } catch (Exception ex) {
                    logger.error("fail to clear cache for async message " + message.getMessageUID().getUID(), ex);
                }
                handleCallBackMessage(nack);
            }
        });
        thread.setName(threadName);
        thread.start();
        logger.debug("Finished Calling the runnable thread for handling the callback");
        return generateAckReceivedMessage(message);
    }

    private IMap<String, String> getMessageMap() {
        return this.clusterService.getInstance().getMap(HAZELCAST_MAP_NAME);
    }

    private IList<String> getNodeMessages(String uuid) {
        return this.clusterService.getInstance().getList(uuid);
    }

    /**
     * The map and the node list are updated together. The list tells the master which keys a
     * departed node held, and the map gives each key's request UID.
     */
    private void deleteCache(WorkflowMessage message) {
        getMessageMap().remove(message.getKey().toString());
        getNodeMessages(nodeId).remove(message.getKey().toString());
    }

    private void saveToCache(WorkflowMessage message) {
        getMessageMap().put(message.getKey().toString(), message.getMessageUID().getUID());
        getNodeMessages(nodeId).add(message.getKey().toString());
    }

    /**
     * True only when the key is present and maps to this exact UID. A missing entry compares
     * against null and yields false.
     */
    private boolean existInCache(WorkflowMessage message) {
        return message.getMessageUID().getUID().equals(getMessageMap().get(message.getKey().toString()));
    }

    /**
     * Write the document to a string.
     * @param doc the source document.
     * @return the string result
     * @throws TransformerException the TransformerException.
     */
    public static String transDocToString(Document doc) throws TransformerException {
        // A new TransformerFactory is created on every call. Output keeps the XML declaration, is
        // indented and encoded as UTF-8.
        StringWriter sw = new StringWriter();
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer;
        transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

    public void handleCallBackMessage(WorkflowMessage result) {
        // Stays empty in the error log if the failure happens before the payload is built.
        String payload = "";
        try {
            WorkflowPayload workflowPayload = result.getPayload();
            Collection<String> parameterNames = workflowPayload.getParameterNames();
            Map<String, Object> params = new HashMap<>(parameterNames.size());
            for (String parameterName : parameterNames) {
                Object value = workflowPayload.getParameterValue(parameterName);
                // String values and the elements of lists are XML-escaped, with list elements
                // turned into strings first. Other value types are passed through unchanged.
                if (value instanceof String) {
                    value = StringEscapeUtils.escapeXml(value.toString());
                } else if (value instanceof List) {
                    value = ((List<?>) value).stream().map(v -> StringEscapeUtils.escapeXml(v.toString())).collect(
                            Collectors.toList());
                }
                params.put(parameterName, value);
            }
            payload = ApiUtil.getDeviceRequestPayload(result.getMessageUID().getUID(),
                result.getKey().toString(),
                result.getType().toString(),
                params);
            boolean sent = this.producer.send(payload);
            if (!sent) {
                AbstractWebService.logger.error("fail to send the async response to the queue: \n" + payload);
            }
        } catch (Exception ex) {
            logger.error("fail to send the async response to the queue: \n" + payload, ex);
        }
    }

    /**
     * Generates a WorkflowMessage containing a nack message based on parsedMessage's
     * <code>IMessageUID</code> and the provided exception.
     *
     * @param message the incoming message, if parsed successfully.
     * @param ex the exception that caused the error condition.
     *
     * @return WorkflowMessage containing a nack message.
     */
    private WorkflowMessage generateNackMessage(WorkflowMessage message, Throwable ex) {

        // Without a parsed message, the nack uses UNKNOWN_UID and a null key.
        IMessageUID uid = (message != null) ? message.getMessageUID() : new MessageUIDImpl(UNKNOWN_UID);
        IMessageKey key = (message != null) ? message.getKey() : null;
        return generateNackMessage(uid, key, ex);
    }

    /**
     * Generates a WorkflowMessage containing a nack message based on the provided UID and exception.
     *
     * @param uid The UID of the WorkflowMessage.
     * @param key the incoming message key.
     * @param ex the exception that caused the error condition.
     * @return WorkflowMessage containing a nack message.
     */
    private WorkflowMessage generateNackMessage(IMessageUID uid, IMessageKey key, Throwable ex) {

        WorkflowMessage response = new WorkflowMessage(uid, key, WorkflowMessage.MessageType.nack);
        response.putValue("error-message", ex.getMessage());
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        // Keeps only the last 1000 characters of the stack trace. For example, a 4500-character
        // trace keeps characters 3500 to 4499.
        int startIndex = writer.toString().length() > 1000 ? writer.toString().length() - 1000 : 0;
        response.putValue("error-stack",
            new StringBuffer(writer.toString()).substring(startIndex, writer.toString().length()));
        return response;
    }

    private WorkflowMessage generateAckReceivedMessage(WorkflowMessage message) {
        IMessageUID uid = (message != null) ? message.getMessageUID() : new MessageUIDImpl(UNKNOWN_UID);
        IMessageKey key = (message != null) ? message.getKey() : null;
        return new WorkflowMessage(uid, key, WorkflowMessage.MessageType.ack);
    }

    /**
     * Generate a String XML containing <code>SOAPFault</code> region containing the provided error message.
     *
     * @param faultString the error message to insert in the <code>SOAPFault</code> faultString tags
     * @return String XML SOAPFault
     */
    private String generateSOAPFaultXml(String faultString) {

        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        builder.append("  <soapenv:Body>");
        builder.append("    <soapenv:Fault>");
        builder.append("      <faultcode>soapenv:Server</faultcode>").append("      <faultstring>");
        // escapeXml returns null for a null message, which StringBuilder appends as the text
        // "null".
        builder.append(StringEscapeUtils.escapeXml(faultString)).append("</faultstring>");
        builder.append("    </soapenv:Fault>");
        builder.append("  </soapenv:Body>");
        builder.append("</soapenv:Envelope>");
        return builder.toString();
    }

    /**
     * Any failure is rethrown unchecked, so init fails instead of leaving the service half built.
     */
    public void initializeComponents() {

        logger.info("Initializing the web service...");
        try {
            requestHandler = RequestHandler.getInstance();
            marshaller = Marshaller.newMarshaller();
            mhFactory = MessageHandlerFactory.getInstance(configNameSpace, configDir);
        } catch (Exception ex) {
            String msg = "Failed to initialize the web service.";
            logger.error(msg, ex);
            throw new RuntimeException(msg, ex);
        }
        logger.info("Successfully initialized the web service.");
    }

    @Override
    public void destroy(ServiceContext context) {
        logger.info("Destroying AbstractWebService: " + this.getClass().getName());
    }

    /**
     * Sends nack responses for the pending async messages of a node that left the cluster.
     */
    private class HazelcastMemberListener implements MembershipListener {

        @Override
        public void memberAdded(MembershipEvent membershipEvent) {
            // DO NOTHING
        }

        @Override
        public void memberRemoved(MembershipEvent membershipEvent) {
            // Only the master sends nacks for a departed node, so each of its pending messages is
            // nacked once.
            if (clusterService.isMaster()) {
                String uuid = membershipEvent.getMember().getUuid();
                logger.info("received node leave event for node: " + uuid);

                IList<String> nodeMessages = getNodeMessages(uuid);
                IMap<String, String> messageMap = getMessageMap();
                for (String key : nodeMessages) {
                    try {
                        logger.info("send nack for message: " + key);
                        String uidStr = messageMap.get(key);
                        // The map holds the request UID, and the nack is sent under its configured
                        // response UID.
                        IMessageUID uid = new MessageUIDImpl(mhFactory.getResponseUID(uidStr));
                        handleCallBackMessage(generateNackMessage(uid, new MessageKeyImpl(key),
                                new Exception("Fail to do the operation, the server is temporary unavailable.")));
                        messageMap.remove(key);
                    } catch (Exception e) {
                        logger.error("fail to send nack message.", e);
                    }
                }
                // The departed node's list is discarded after all of its keys were tried.
                nodeMessages.destroy();
            }
        }

        @Override
        public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
            // DO NOTHING
        }
    }
}
