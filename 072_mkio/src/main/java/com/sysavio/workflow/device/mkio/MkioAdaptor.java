/*
 * Bridges workflow messages to a remote media service: canDeliver accepts a request only when its
 * converted message UID is one of ten known IDs, and transmit converts the request, builds a fresh
 * MkioHttpClient from the first destination, and dispatches to one handler per UID. Each handler
 * checks the required payload keys with Util.validateRequired, makes one or more client calls, and
 * turns the outcome into an Ack or Nack through AdaptorResponseGenerator. The handlers share only
 * the mkioClient field, so they work only after transmit has assigned it. The wait handler polls
 * job state in a loop and pushes progress messages back into the workflow through the registered
 * ICommandExecutor before returning its final answer.
 */
package com.sysavio.workflow.device.mkio;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.watchpoint.communication.Util;
import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.device.mkio.client.MkioHttpClient;
import com.sysavio.workflow.device.mkio.entity.GetJobResponse;
import com.sysavio.workflow.device.mkio.entity.GetJobResponseProperties;
import com.sysavio.workflow.device.mkio.entity.GetJobResponsePropertiesOutput;
import com.sysavio.workflow.device.mkio.entity.GetJobResponsePropertiesOutputError;
import com.sysavio.workflow.device.envivio.utility.AdaptorResponseGenerator;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.message.util.WPCLConverter;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The only mutable state is mkioClient, which transmit replaces on every call; the constructor,
 * init and destroy do no setup or cleanup.
 */
public class MkioAdaptor implements IAdaptor {
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(MkioAdaptor.class));

    /**
     * Message UIDs that canDeliver and transmit compare against the converted message's UID; a UID
     * must appear both in the messages list and in transmit's branch chain to be handled.
     */
    public static final String MSG_ID_LAUNCH_JOB = "01oa01";
    public static final String MSG_ID_GET_JOB_STATUS = "01oa02";
    public static final String MSG_ID_WAIT_FOR_JOB_COMPLETION = "01oa03";
    public static final String MSG_ID_CREATE_STREAMING_LOCATOR = "01oa04";
    public static final String MSG_ID_DELETE_ASSET = "01oa05";
    public static final String MSG_ID_CANCEL_JOB = "01oa06";
    public static final String MSG_ID_DELETE_JOB = "01oa07";
    public static final String MSG_ID_DELETE_STREAMING_LOCATOR = "01oa08";
    public static final String MSG_ID_CREATE_ASSET = "01oa09";
    public static final String MSG_ID_CREATE_ASSET_FILTER = "01oa10";

    /**
     * Payload key read by waitForJobCompletion for the polling interval, in seconds.
     */
    public static final String DELAY = "delay";
    /**
     * Used when the delay value is blank; passed to TimeUnit.SECONDS.sleep, so 60 means one poll
     * per minute.
     */
    public static final long DEFAULT_POLLING_INTERVAL = 60; // 60 seconds
    
    /**
     * Acceptance list for canDeliver; all ten UIDs here have a matching branch in transmit.
     */
    private static final List<String> messages = Arrays.asList( MSG_ID_LAUNCH_JOB, MSG_ID_GET_JOB_STATUS, MSG_ID_WAIT_FOR_JOB_COMPLETION, MSG_ID_CREATE_STREAMING_LOCATOR, MSG_ID_DELETE_ASSET, MSG_ID_CANCEL_JOB, MSG_ID_DELETE_JOB, MSG_ID_DELETE_STREAMING_LOCATOR, MSG_ID_CREATE_ASSET, MSG_ID_CREATE_ASSET_FILTER );

    /**
     * Null until the first transmit; each transmit overwrites it with a client for that request's
     * destination, and every handler reads it from here.
     */
    private MkioHttpClient mkioClient;

    public MkioAdaptor()
    {
        
    }

    /**
     * The configuration argument is not read.
     */
    public void init(IAdaptorConfiguration conf)
    {
        logger.info("Initialized");
    }

    /**
     * Answers false both when the UID is not in the list and when conversion throws, so a
     * malformed message is declined, not rejected with an error.
     */
    public boolean canDeliver(IAdaptorRequest request)
    {
        try
        {
            WPCLConverter converter = new WPCLConverter();
            WorkflowMessage wfsMessage = converter.convert(request.getMessage());
            if ( !messages.contains(wfsMessage.getMessageUID().getUID()) ) return false;
            return true;
        } catch(Exception ex)
        {
            // Logs the raw payload content so the message that failed conversion can be
            // identified.
            logger.warn("Unable to handle message " + request.getMessage().getPayload().getContent(), ex );
            return false;
        }
    }

    /**
     * Runs one request against the first destination. Only a conversion failure is thrown as
     * AdaptorException. Any other exception is logged here and answered through processException.
     * A UID with no branch below gives null.
     */
    public IAdaptorResponse transmit(IAdaptorRequest iar) throws AdaptorException {
        IAdaptorResponse response = null;
        
        WorkflowMessage message = null;
        try {
            message = new WPCLConverter().convert(iar.getMessage());
        } catch (Exception e) {
            // Conversion failures are the only errors transmit throws; without a converted message
            // there is nothing to build a Nack from.
            throw new AdaptorException(e);
        }
        IMessageUID messageUID = message.getMessageUID();
        // Only the first destination is used; an empty destination list throws here, outside the
        // try block, so that error propagates from transmit unwrapped.
        IDestination destination = iar.getDestinations().get(0);
        String resourceName = destination.getName();
        String connectionString = DeviceTypeUtil.getConnectionString(destination);
        // A new client per request, built from the destination name and its connection string; it
        // replaces any earlier client in the field.
        mkioClient = new MkioHttpClient(resourceName, connectionString);
        
        // The payload is rendered with payloadToString, so every parameter name and value reaches
        // the debug log.
        logger.debug("Processing message[" + messageUID.getUID() + "] - " + messageUID.getName() + " and " + payloadToString(message.getPayload()));
        
        try {
            // Exact string match on the UID; a UID with no branch leaves response null.
            if (messageUID.getUID().equals(MSG_ID_LAUNCH_JOB)) {
                response = launchJob(message);
            } else if (messageUID.getUID().equals(MSG_ID_GET_JOB_STATUS)) {
                response = getJobStatus(message);
            } else if (messageUID.getUID().equals(MSG_ID_WAIT_FOR_JOB_COMPLETION)) {
                response = waitForJobCompletion(message);
            } else if (messageUID.getUID().equals(MSG_ID_CREATE_STREAMING_LOCATOR)) {
                response = createStreamingLocator(message);
            }
            else if (messageUID.getUID().equals(MSG_ID_DELETE_ASSET)) {
                response = deleteAsset(message);
            }
            else if (messageUID.getUID().equals(MSG_ID_CANCEL_JOB)) {
                response = cancelJob(message);
            }
            else if (messageUID.getUID().equals(MSG_ID_DELETE_JOB)) {
                response = deleteJob(message);
            }
            else if (messageUID.getUID().equals(MSG_ID_DELETE_STREAMING_LOCATOR)) {
                response = deleteStreamingLocator(message);
            }
            else if (messageUID.getUID().equals(MSG_ID_CREATE_ASSET)) {
                response = createAsset(message);
            }
            else if (messageUID.getUID().equals(MSG_ID_CREATE_ASSET_FILTER)) {
                response = createAssetFilter(message);
            }
        } catch (Exception e) {
            logger.error( e.getMessage(), e);
            // Handlers already catch their own exceptions, so this mainly covers errors thrown
            // before a handler's try block, such as the delay parsing in waitForJobCompletion.
            response = AdaptorResponseGenerator.processException(e, message);
        }
        
        return response;
    }
    
    public void destroy() {
    }

    /**
     * Creates or updates the asset, then starts a job on it. The Ack carries the job name the
     * client returned as JobId, which later status, wait, cancel and delete requests pass back.
     */
    private IAdaptorResponse launchJob(WorkflowMessage message) {
        try {
            WorkflowPayload payload = message.getPayload();
            WorkflowMessage responseMessage;
            String assetId;
    
            Util.validateRequired(message, new String[] {
                    "ProjectName",
                    "AssetName",
                    "ContainerName",
                    "StorageAccountName",
                    "presetId",
                    "inputFilename" });
    
            String projectName = payload.getValue("ProjectName");
            String assetName = payload.getValue("AssetName");
            String containerName = payload.getValue("ContainerName");
            String storageAccountName = payload.getValue("StorageAccountName");
            String transformName = payload.getValue("presetId");
            // A random UUID with hyphens removed, e.g. 123e4567-e89b-12d3-a456-426614174000
            // becomes 123e4567e89b12d3a456426614174000, giving each launch its own 32-character
            // job name.
            String jobName = UUID.randomUUID().toString().replace("-", "");
            String inputFile = payload.getValue("inputFilename");
            // A blank or whitespace-only SubPathName becomes null, so the isEmpty check below
            // picks the four-argument overload.
            String subPathName = getNullIfEmpty(payload.getValue("SubPathName"));
            
            // Create or update Mkio asset
            assetId = "";
            if (StringUtils.isEmpty(subPathName)) {
                assetId = mkioClient.createOrUpdateAsset(projectName, assetName, storageAccountName, containerName);                
            } else {
                assetId = mkioClient.createOrUpdateAsset(projectName, assetName, storageAccountName, containerName, subPathName);
            }
            // An empty asset ID stops the launch before any job is created; the Nack explains why
            // under error-message.
            if (StringUtils.isEmpty(assetId)) {
                // Send Nack
                responseMessage = WorkflowMessageFactory.createNackMessage(message);
                responseMessage.putValue("error-message", "Asset ID received from Mkio system is 'null'");
                    
                return AdaptorResponseGenerator.transform(responseMessage);
            }
    
            // Launch Mkio job
            String createdJobName = mkioClient.createJob(projectName, transformName, jobName, assetName, inputFile);
            // An empty job name from the client is treated as a failed launch and answered with a
            // Nack.
            if (StringUtils.isEmpty(createdJobName)) {
                // Send Nack
                responseMessage = WorkflowMessageFactory.createNackMessage(message);
                responseMessage.putValue("error-message", "Job name received from Mkio system is 'null'");
    
                return AdaptorResponseGenerator.transform(responseMessage);
            }
            
            // Send Ack
            responseMessage = WorkflowMessageFactory.createAckMessage(message);
            // JobId is the name the client returned, not the locally generated jobName.
            responseMessage.putValue("JobId", createdJobName);
        
            return AdaptorResponseGenerator.transform(responseMessage);
        } catch (Exception e) {
            // Errors are caught here and turned into a response, so they never reach transmit's
            // catch.
            logger.error(e.getMessage(), e);
            return AdaptorResponseGenerator.processException(e, message);
        }
    }

    /**
     * Like the asset step of launchJob, but it always calls the five-argument overload, passing
     * SubPathName as null when it is blank.
     */
    private IAdaptorResponse createAsset(WorkflowMessage message) {
        try {
            WorkflowPayload payload = message.getPayload();
            WorkflowMessage responseMessage;
            String assetId;
    
            Util.validateRequired(message, new String[] {
                    "ProjectName",
                    "AssetName",
                    "ContainerName",
                    "StorageAccountName"});
    
            String projectName = payload.getValue("ProjectName");
            String assetName = payload.getValue("AssetName");
            String containerName = payload.getValue("ContainerName");
            String storageAccountName = payload.getValue("StorageAccountName");
            String subPathName = getNullIfEmpty(payload.getValue("SubPathName"));
            
            // Create or update Mkio asset
            assetId = mkioClient.createOrUpdateAsset(projectName, assetName, storageAccountName, containerName, subPathName);
            // An empty asset ID gives a Nack; any non-empty ID gives a plain Ack that does not
            // carry the ID.
            if (StringUtils.isEmpty(assetId)) {
                // Send Nack
                responseMessage = WorkflowMessageFactory.createNackMessage(message);
                responseMessage.putValue("error-message", "Asset ID received from Mkio system is 'null'");
                    
                return AdaptorResponseGenerator.transform(responseMessage);
            }
            
            // Send Ack
            responseMessage = WorkflowMessageFactory.createAckMessage(message);
            
            return AdaptorResponseGenerator.transform(responseMessage);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return AdaptorResponseGenerator.processException(e, message);
        }
    }

    /**
     * Both paths send an Ack; the client's result is added under Result only when it is non-empty.
     * Failure is reported only through exceptions.
     */
    private IAdaptorResponse deleteAsset(WorkflowMessage message) {
        try {
            WorkflowPayload payload = message.getPayload();
            WorkflowMessage responseMessage;
            String result;
    
            Util.validateRequired(message, new String[] {
                    "ProjectName",
                    "AssetName" });
    
            String projectName = payload.getValue("ProjectName");
            String assetName = payload.getValue("AssetName");
            
            result = mkioClient.deleteAsset(projectName, assetName);
            // Empty or null result means nothing to report, not failure.
            if (StringUtils.isEmpty(result)) {
                // Send Ack
                responseMessage = WorkflowMessageFactory.createAckMessage(message);
                
                return AdaptorResponseGenerator.transform(responseMessage);
            }
            
            // Send Ack
            responseMessage = WorkflowMessageFactory.createAckMessage(message);
            responseMessage.putValue("Result", result);
            
            return AdaptorResponseGenerator.transform(responseMessage);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return AdaptorResponseGenerator.processException(e, message);
        }
    }

    /**
     * The Ack means only that the client call returned without throwing; the job's later state is
     * not checked here.
     */
    private IAdaptorResponse cancelJob(WorkflowMessage message) {
        try {
            WorkflowPayload payload = message.getPayload();
            WorkflowMessage responseMessage;
    
            Util.validateRequired(message, new String[] {
                    "ProjectName",
                    "presetId",
                    "JobId" });
    
            String projectName = payload.getValue("ProjectName");
            String transformName = payload.getValue("presetId");
            String jobName = payload.getValue("JobId");
            
            // Any error from the client goes to the catch below and becomes processException's
            // response.
            mkioClient.cancelJob(projectName, transformName, jobName);
            
            // Send Ack
            responseMessage = WorkflowMessageFactory.createAckMessage(message);
            
            return AdaptorResponseGenerator.transform(responseMessage);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return AdaptorResponseGenerator.processException(e, message);
        }
    }

    /**
     * Same contract as cancelJob: the same three required keys, an Ack when the client returns
     * normally, processException otherwise.
     */
    private IAdaptorResponse deleteJob(WorkflowMessage message) {
        try {
            WorkflowPayload payload = message.getPayload();
            WorkflowMessage responseMessage;
    
            Util.validateRequired(message, new String[] {
                    "ProjectName",
                    "presetId",
                    "JobId" });
    
            String projectName = payload.getValue("ProjectName");
            String transformName = payload.getValue("presetId");
            String jobName = payload.getValue("JobId");
            
            mkioClient.deleteJob(projectName, transformName, jobName);
            
            // Send Ack
            responseMessage = WorkflowMessageFactory.createAckMessage(message);
            
            return AdaptorResponseGenerator.transform(responseMessage);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return AdaptorResponseGenerator.processException(e, message);
        }
    }

    /**
     * A single poll with no waiting. Bad-state jobs give a Nack; all others, including running
     * ones, give an Ack with progress fields built by createAckMessage.
     */
    private IAdaptorResponse getJobStatus(WorkflowMessage message) {
        
        try {
            WorkflowPayload payload = message.getPayload();
    
            Util.validateRequired(message, new String[] {
                    "ProjectName",
                    "presetId",
                    "JobId" });
    
            String projectName = payload.getValue("ProjectName");
            String transformName = payload.getValue("presetId");
            String jobName = payload.getValue("JobId");
            
            GetJobResponse job = mkioClient.getJob(projectName, transformName, jobName);
            
            if (job == null) {
                logger.error("Mkio job is null");
                // A null job is reported as an exception response rather than being dereferenced.
                return AdaptorResponseGenerator.processException(new NullPointerException("MkioHttpClient.getJob() returns null"), message);
            }
            
            // Determine result of the processing
            if (job.isBadState()) {
                return AdaptorResponseGenerator.transform(createNackMessage(message, job));
            } else {
                return AdaptorResponseGenerator.transform(createAckMessage(message, job));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return AdaptorResponseGenerator.processException(e, message);
        }
    }    

    private IAdaptorResponse waitForJobCompletion(WorkflowMessage message) {
        // The delay is in seconds and defaults to 60. It is parsed outside the try block, so a
        // non-numeric delay reaches transmit's catch.
        Long pollingInterval = StringUtils.isNotBlank(message.getPayload().getValue(DELAY)) ? Long.parseLong(message.getPayload().getValue(DELAY)) : DEFAULT_POLLING_INTERVAL;
        // Declared outside the try so the final Ack/Nack decision can use the last polled state.
        GetJobResponse job = null;
        String jobName = null;
        
        try {
            WorkflowPayload payload = message.getPayload();
    
            Util.validateRequired(message, new String[] {
                    "ProjectName",
                    "presetId",
                    "JobId" });
    
            String projectName = payload.getValue("ProjectName");
            String transformName = payload.getValue("presetId");
            jobName = payload.getValue("JobId");
            
            // Unlike getJobStatus there is no null check; a null job fails at isRunning and is
            // answered by the catch below.
            job = mkioClient.getJob(projectName, transformName, jobName);
    
            // No iteration limit: the loop ends only when the job stops running, a call throws, or
            // the thread is interrupted. With delay 30 a job running five minutes is polled about
            // ten times.
            while (job.isRunning()) {
    
                WorkflowMessage percentageUpdateMsg = createAckMessage(message, job);
                // Each pass pushes an interim Ack with Completion and a task-update command to the
                // workflow before sleeping.
                sendMessageToWorkflow(percentageUpdateMsg);
    
                TimeUnit.SECONDS.sleep(pollingInterval);
                job = mkioClient.getJob(projectName, transformName, jobName);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and control falls through to the decision below with
            // the last polled job, so an interrupted wait still returns an Ack or Nack.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return AdaptorResponseGenerator.processException(e, message);
        }
        
        // Determine result of the processing
        WorkflowMessage responseMessage;
        // A canceled job counts as an Ack, the same as success; every other final state gives a
        // Nack.
        if (job.isSuccess() || job.isCanceled()) {
            // The state is logged as an empty string when the response has no properties.
            logger.info("Transcode Status = " + (job.getProperties() != null ? job.getProperties().getState() : "") + ", Sending an Ack for job " + jobName);
            responseMessage = createAckMessage(message, job);
        } else {
            logger.error("Transcode Status = " + (job.getProperties() != null ? job.getProperties().getState() : "") + ", Sending a Nack for job " + jobName );
            responseMessage = createNackMessage(message, job);
        }
    
        return AdaptorResponseGenerator.transform(responseMessage);
    }
    
    /**
     * Creates a streaming locator only when none exists under that name; an existing locator is
     * acknowledged with Result true without comparing its settings to the request.
     */
    private IAdaptorResponse createStreamingLocator(WorkflowMessage message) {
        try {
            WorkflowPayload payload = message.getPayload();
            WorkflowMessage responseMessage;
            String id;
    
            Util.validateRequired(message, new String[] {
                    "ProjectName",
                    "LocatorName",
                    "AssetName",
                    "StreamingPolicyName",
                    "StreamingLocatorId" });
    
            String projectName = payload.getValue("ProjectName");
            String locatorName = payload.getValue("LocatorName");
            String assetName = payload.getValue("AssetName");
            String streamingPolicyName = payload.getValue("StreamingPolicyName");
            String streamingLocatorId = payload.getValue("StreamingLocatorId");
            // Blank optional values become null before reaching the client.
            String contentId = getNullIfEmpty(payload.getValue("ContentId"));
            // Splits on commas and drops surrounding spaces, e.g. " a , b,c " gives [a, b, c];
            // "a,b," gives [a, b] because split drops trailing empty strings, and "," gives null.
            ArrayList<String> filters = splitCommaSeparatedString(getNullIfEmpty(payload.getValue("StreamingLocatorFilters")));
            String defaultManifestFilename = getNullIfEmpty(payload.getValue("DefaultManifestFilename"));
            
            // Check that streaming locator with the given name doesn't exist
            if (!mkioClient.isStreamingLocatorExists(projectName, locatorName)) {
                // Create Mkio StreamingLocator resource
                id = mkioClient.createStreamingLocator(projectName, locatorName, assetName, streamingPolicyName, streamingLocatorId, contentId, filters, defaultManifestFilename);
                if (StringUtils.isEmpty(id)) {
                    // Send Nack
                    responseMessage = WorkflowMessageFactory.createNackMessage(message);
                    responseMessage.putValue("error-message", "StreamingLocator resource ID received from Mkio system is 'null'");
                    // The Nack carries Result false so callers can read Result on both paths.
                    responseMessage.putValue("Result", false);
    
                    return AdaptorResponseGenerator.transform(responseMessage);
                }
            }
            
            // Send Ack
            responseMessage = WorkflowMessageFactory.createAckMessage(message);
            responseMessage.putValue("Result", true);
    
            return AdaptorResponseGenerator.transform(responseMessage);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return AdaptorResponseGenerator.processException(e, message);
        }
    }

    /**
     * Ack once the client call returns; failures arrive only as exceptions.
     */
    private IAdaptorResponse deleteStreamingLocator(WorkflowMessage message) {
        try {
            WorkflowPayload payload = message.getPayload();
            WorkflowMessage responseMessage;
    
            Util.validateRequired(message, new String[] {
                    "ProjectName",
                    "LocatorName" });
    
            String projectName = payload.getValue("ProjectName");
            String locatorName = payload.getValue("LocatorName");
            
            mkioClient.deleteStreamingLocator(projectName, locatorName);
    
            // Send Ack
            responseMessage = WorkflowMessageFactory.createAckMessage(message);
            
            return AdaptorResponseGenerator.transform(responseMessage);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return AdaptorResponseGenerator.processException(e, message);
        }
    }

    /**
     * Creates or updates a filter on the asset; StartTime and EndTime are passed through as the
     * raw payload strings, without parsing.
     */
    private IAdaptorResponse createAssetFilter(WorkflowMessage message) {
        try {
            WorkflowPayload payload = message.getPayload();
            WorkflowMessage responseMessage;
            String assetFilterId;
    
            Util.validateRequired(message, new String[] {
                    "ProjectName",
                    "AssetName",
                    "AssetFilterName",
                    "StartTime",
                    "EndTime" });
    
            String projectName = payload.getValue("ProjectName");
            String assetName = payload.getValue("AssetName");
            String assetFilterName = payload.getValue("AssetFilterName");
            String filterStartTime = payload.getValue("StartTime");
            String filterEndTime = payload.getValue("EndTime");
            
            // Create or update Mkio asset filter
            assetFilterId = mkioClient.createOrUpdateAssetFilter(projectName, assetName, assetFilterName, filterStartTime, filterEndTime);
            // An empty filter ID gives a Nack; otherwise a plain Ack that does not carry the ID.
            if (StringUtils.isEmpty(assetFilterId)) {
                // Send Nack
                responseMessage = WorkflowMessageFactory.createNackMessage(message);
                responseMessage.putValue("error-message", "Asset Filter ID received from Mkio system is 'null'");
                    
                return AdaptorResponseGenerator.transform(responseMessage);
            }
            
            // Send Ack
            responseMessage = WorkflowMessageFactory.createAckMessage(message);
            
            return AdaptorResponseGenerator.transform(responseMessage);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return AdaptorResponseGenerator.processException(e, message);
        }
    }

    /**
     * The executor is looked up in the default registry on every call, so one must be registered
     * before waitForJobCompletion sends progress.
     */
    private void sendMessageToWorkflow(WorkflowMessage msg) {
        ICommandExecutor executor = ServiceRegistry.getDefault().lookup(ICommandExecutor.class);
        executor.execute(msg);
    }
    
    /**
     * Builds the Ack from the first output's progress and the job state. With no properties, state
     * is "" and percentage 0, which still attaches a task-update command.
     */
    private WorkflowMessage createAckMessage(WorkflowMessage workflowMessage, GetJobResponse job) {
        WorkflowMessage result = WorkflowMessageFactory.createAckMessage(workflowMessage);
    
        String state = "";
        int percentage = 0;
        
        GetJobResponseProperties props = job.getProperties();
        if (props != null)
        {
            ArrayList<GetJobResponsePropertiesOutput> outputs = props.getOutputs();
            
            if (outputs != null && !outputs.isEmpty()) {
                // Only the first output is read; progress from any other outputs is ignored.
                percentage = outputs.get(0).getProgress();
            }
            
            state = props.getState();
        }
    
        // Below 100 a task-update command carries the percent, e.g. progress 42 gives percent "42"
        // and Completion 42; at 100 or above no command is attached.
        if (percentage <100)
        {
            WPCLCommand command = new WPCLCommand("task-update");
            command.addParameter("percent", String.valueOf(percentage));
            result.setCommand(command);
        }
        
        result.putValue("Status", state);
        result.putValue("Completion", new Integer(percentage));
        // JobId comes from the job response's name, not from the request payload.
        result.putValue("JobId", job.getName());
    
        return result;
    }

    /**
     * Builds a Nack whose error-message prefers the first output's error and otherwise falls back
     * to the job state; unlike the Ack it sets no JobId.
     */
    private WorkflowMessage createNackMessage(WorkflowMessage message, GetJobResponse job) {
        WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
        
        String errorMessage = null;
        String state = "";
        int percentage = 0;
        
        GetJobResponseProperties props = job.getProperties();
        if (props != null)
        {
            ArrayList<GetJobResponsePropertiesOutput> outputs = props.getOutputs();
            
            if (outputs != null && !outputs.isEmpty()) {
                GetJobResponsePropertiesOutput output = outputs.get(0);
                
                GetJobResponsePropertiesOutputError err = output.getError();
                if (err != null) {
                    // Formats the service error as message plus code and category, e.g. "Bad input
                    // (code=X, category=Y)" for those three values.
                    errorMessage = err.getMessage() + " (code=" + err.getCode() + ", category=" + err.getCategory() + ")";
                }
                
                percentage = output.getProgress();
            }
            
            state = props.getState();
        }
    
        // Also covers the case where no output or error exists, e.g. state "Error" gives "Mkio Job
        // failed with state:Error".
        if (StringUtils.isBlank(errorMessage)) {
            errorMessage = "Mkio Job failed with state:" + state;
        }
    
        responseMessage.putValue("error-message", errorMessage);
        responseMessage.putValue("Status", state);
        responseMessage.putValue("Completion", new Integer(percentage));
    
        return responseMessage;
    }
    
    /**
     * Renders parameters for logging; a null payload or one with no parameters gives "".
     */
    private static String payloadToString(WorkflowPayload payload) {
        StringBuilder buf = new StringBuilder();
        
        if (payload != null) {
            Collection<String> names = payload.getParameterNames();
            if (!names.isEmpty())
            {
                buf.append("Payload [ ");
                for (String name : names)
                {
                    buf.append(name).append("=").append(payload.getParameterValue(name)).append(",");
                }
                // Replaces the trailing comma with " ]": for a=1 and b=2 the buffer "Payload [
                // a=1,b=2," becomes "Payload [ a=1,b=2 ]".
                buf.replace(buf.length() -1, buf.length(), " ]");
            }
        }
        return buf.toString();
    }

    /**
     * Returns null for null input or when splitting yields no items; leading empty items are kept,
     * so ",a" gives ["", "a"].
     */
    private static ArrayList<String> splitCommaSeparatedString(String commaSeparatedString) {
        if (commaSeparatedString != null) {
            // Split the string by comma and remove leading or trailing spaces around commas 
            List<String> items = Arrays.asList(commaSeparatedString.trim().split("\\s*,\\s*"));
            // Only possible when the string is all commas and spaces, since split drops trailing
            // empty strings.
            if (!items.isEmpty()) {
                return new ArrayList<>(items);
            }
        }
        return null;
    }

    /**
     * Whitespace-only counts as empty; a non-blank value is returned untrimmed.
     */
    private static String getNullIfEmpty(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value;
    }
}
