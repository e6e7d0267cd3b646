/*
 * Adapts WPCL workflow messages to an Envivio transcoder, handling three message UIDs: launch a
 * job, read its status, or block until it finishes. transmit converts the request, builds a client
 * from the first destination's connection string and stores it in a field, then hands the message
 * to the matching handler. The handlers read that field, so they depend on transmit having set it
 * first. Each handler turns device results into ack or nack messages, with Status, Completion and
 * error fields, through AdaptorResponseGenerator. waitForJobCompletion also pushes interim
 * task-update acks to the workflow while it polls.
 */
package com.sysavio.workflow.device.envivio;

import com.sysavio.watchpoint.communication.Util;
import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.device.envivio.client.EnvivioHttpClient;
import com.sysavio.workflow.device.envivio.entity.JobRequestParam;
import com.sysavio.workflow.device.envivio.utility.AdaptorResponseGenerator;
import com.sysavio.workflow.device.envivio.utility.FileUtil;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.message.util.WPCLConverter;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EnvivioAdaptor implements IAdaptor {
	private static final Logger logger = Logger.getLogger(EnvivioAdaptor.class);
	/**
	 * UIDs are matched exactly, by equals in transmit and by list contains in canDeliver.
	 */
	public static final String LAUNCHJOB = "01ea01";
	public static final String GETJOBSTATUS = "01ea02";
	public static final String WAIT_FOR_JOB_COMPLETION = "01ea03";
	public static final String DELAY = "delay";
	/**
	 * In seconds; waitForJobCompletion multiplies it by 1000 before sleeping, so 60 means one poll
	 * per minute.
	 */
	public static final long DEFAULT_POLLING_INTERVAL = 60L;
	/**
	 * Replaced on every transmit call; the handler methods use whatever client the last transmit
	 * set.
	 */
	private EnvivioHttpClient envivioClient;
	
	/**
	 * UIDs accepted by canDeliver, the ones that transmit dispatches.
	 */
	private static final List<String> messages = Arrays.asList(
            new String[] { LAUNCHJOB, GETJOBSTATUS, WAIT_FOR_JOB_COMPLETION }
    );	
	
	@Override
    public void init(IAdaptorConfiguration conf) {
		logger.info("Initialized");
	}	
	
	@Override
	public boolean canDeliver(IAdaptorRequest request) {
		// Conversion failures are logged with the raw payload and reported as false instead of
		// propagating to the caller.
		try {
			WPCLConverter converter = new WPCLConverter();
			WorkflowMessage wfsMessage = converter.convert(request.getMessage());
			if (!messages.contains(wfsMessage.getMessageUID().getUID())) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			logger.warn("Unable to handle message " + request.getMessage().getPayload().getContent(), ex);	
			return false;
		}
	}


	@Override
	public IAdaptorResponse transmit(IAdaptorRequest iar)
			throws AdaptorException {
		IAdaptorResponse response = null;
		WorkflowMessage message = null;
		try {
			message = new WPCLConverter().convert(iar.getMessage());
		} catch (Exception e) {
			throw new AdaptorException(e);
		}
		IMessageUID messageUID = message.getMessageUID();
		
		// Only the first destination is used; any further destinations are ignored.
		IDestination destination = iar.getDestinations().get(0);
		String connectionString = DeviceTypeUtil.getConnectionString(destination);		
		envivioClient = EnvivioHttpClient.getEnvivioClient(connectionString);
		logger.debug("Processing message[" + messageUID.getUID() + "] - " + messageUID.getName());
		
		// Handler errors are printed and rethrown as AdaptorException; an unknown UID matches no
		// branch and the caller gets null.
		try {
			if (messageUID.getUID().equals(LAUNCHJOB)) {
				response = launchjob(message);
			} else if (messageUID.getUID().equals(GETJOBSTATUS)) {
				response = getJobStatus(message);
			} else if (messageUID.getUID().equals(WAIT_FOR_JOB_COMPLETION)) {
				response = waitForJobCompletion(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new AdaptorException(e);
		}
		return response;
	}

	@Override
	public void destroy() {
			}

	/**
	 * Launch a job
	 * required parameters: presetId, inputFilename, outputFilename
	 * 
	 * Acks with JobId, or nacks with error-message.
	 * 
	 * @param message
	 * @return
	 */	
	public IAdaptorResponse launchjob(WorkflowMessage message){
		
		// The three keys named in the Javadoc are checked before the file URLs or the device are
		// touched.
		Util.validateRequired(message, new String[] { "presetId", "inputFilename", "outputFilename"});

		JobRequestParam jobRequestParam = new JobRequestParam(message);
		boolean validFileURL = FileUtil.validateFileUrl(jobRequestParam.getInputFileName());
		
		// Short-circuits, so the output URL is checked only when the input URL passed; either
		// failure yields the same nack text.
		validFileURL = validFileURL && FileUtil.validateFileUrl(jobRequestParam.getOutputFileName());
		
		if(!validFileURL){
			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
			responseMessage.putValue("error-message", "input or output file url are invalid");
			return AdaptorResponseGenerator.transform(responseMessage);
		}
		 String jobId = null;
		 try{
		     // Client failures become a response through processException rather than an
		     // AdaptorException, so the catch in transmit is not reached.
		     jobId = envivioClient.launchjob(jobRequestParam);
		 }catch(Exception e){
			 e.printStackTrace();
			 return AdaptorResponseGenerator.processException(e, message);
		 }
			

		// isEmpty treats both null and "" as a missing job id.
		if (StringUtils.isEmpty(jobId)) {
			
			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
			responseMessage.putValue("error-message", "JobId received from Envivio system is 'null'");
			return AdaptorResponseGenerator.transform(responseMessage);
		}

		WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
		responseMessage.putValue("JobId", jobId);
		return AdaptorResponseGenerator.transform(responseMessage);	
	}
	

	/**
	 * Get the job's status
	 * 
	 * Acks with Status, Completion (0-100) and an optional INFO, or nacks
	 * with error-message when the job is in error or canceled.
	 * 
	 * @param message
	 * @return
	 */
	public IAdaptorResponse getJobStatus(WorkflowMessage message) {
		WorkflowMessage responseMessage = null;
	    String state = "null";
	    Integer percent = 0;
	    String reason = null;
		// The JobId value is passed to the client as is, without a presence check here.
		String jobId = message.getValue("JobId");

		boolean badState = false;
		JobStatus jobStatus;
		try {
			jobStatus = envivioClient.getJobStatus(jobId);
	        state = jobStatus.getStatus();
	        percent = jobStatus.getPercentage();
	        reason = jobStatus.getErrorMessage();
	        badState = jobStatus.checkBadState();
		} catch (Exception e){
			e.printStackTrace();
			return AdaptorResponseGenerator.processException(e, message);
		}

	    // True for "error" in any case or exactly "canceled"/"cancelled"; a "canceling" job is not
	    // bad and still gets an ack.
	    if (badState) {
	       return AdaptorResponseGenerator.transform(createNackMessage(message, jobStatus));
	    }
		responseMessage = WorkflowMessageFactory.createAckMessage(message);
		
		// this should never happen, but in case if it happens - avoid premature completion of job
	    if((percent == 100) && !state.equalsIgnoreCase("success")){
	       logger.debug("This should never happen, but in case if happens to avoid premature completion of job, set the percent to 99 ");
	       percent = 99;
	    }
	    
	    // add percentage update message if job still running
	    if (percent < 100) {
	       WPCLCommand command = new WPCLCommand("task-update"); 
	       command.addParameter("percent", Integer.toString(percent));
	       responseMessage.setCommand(command); 
	    }

		responseMessage.putValue("Status", state);
		responseMessage.putValue("Completion", percent);
	      
	     // Only null is skipped; JobStatus may hold an empty message, and "" is still added as
	     // INFO.
	     if(reason != null){
	    	 responseMessage.putValue("INFO", reason);
	    }
		return AdaptorResponseGenerator.transform(responseMessage);
	}	
	
	public IAdaptorResponse waitForJobCompletion(WorkflowMessage message) {
		String jobId = message.getValue("JobId");
		
		// DELAY is read as seconds, e.g. "30" sleeps 30000 ms per round; a non-numeric value
		// throws outside the try below and becomes an AdaptorException in transmit.
		Long pollingInterval = StringUtils.isNotBlank(message.getValue(DELAY))
				? Long.parseLong(message.getValue(DELAY)) : DEFAULT_POLLING_INTERVAL;

		JobStatus jobStatus;
		try {
			// If the first fetch is not a running state, the loop is skipped and no interim
			// messages are sent.
			jobStatus = envivioClient.getJobStatus(jobId);
			Integer percent = null;
			WorkflowMessage responseMessage = null;

			// Runs while the status is in RUNNING_STATUS_LIST, matched case-sensitively;
			// "canceling" or any unknown state ends the loop and leads to a nack.
			while (jobStatus.isRunning()) {
                      // send a percentage update message back
					  WorkflowMessage percentageUpdateMsg = createAckMessage(message, jobStatus);
					  // The interim ack carries the status from the previous fetch and is sent
					  // before sleeping, so the first update goes out immediately.
					  sendMessageToWorkflow(percentageUpdateMsg);
				try {
					// An interrupt restores the flag and ends polling through processException.
					Thread.sleep(pollingInterval * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw e;
				}

				jobStatus = envivioClient.getJobStatus(jobId);
				percent = jobStatus.getPercentage();
				// Clamping to 99 changes the stored snapshot, so the next interim ack reports 99
				// instead of 100.
				if(( percent == 100) && jobStatus.isRunning()){
				      // this should never happen, but in case if it happens - avoid premature completion of job
				       logger.debug("This should never happen, but in case if happens to avoid premature completion of job, set the percent to 99 ");
				       jobStatus.setPercentage(99);
				 }				
			}
		} catch (Exception e) {
			e.printStackTrace();
			return AdaptorResponseGenerator.processException(e, message);
		}

		WorkflowMessage responseMessage;
		// True for "success" or "done"; error, canceled, canceling and any other state end in a
		// nack.
		if (jobStatus.isSuccess()) {
			logger.info("Transcode Status = "+ jobStatus.getStatus() + ", Sending an Ack for job " + jobId );
			responseMessage = createAckMessage(message, jobStatus);
		} else {
			
			logger.info("Transcode Status = "+ jobStatus.getStatus() + ", Sending a Nack for job " + jobId );
			responseMessage = createNackMessage(message, jobStatus);
		}
		return AdaptorResponseGenerator.transform(responseMessage);
	}
	
	private void sendMessageToWorkflow(WorkflowMessage msg) {		
		// The executor is looked up on each send, once per polling round.
		ICommandExecutor executor = ServiceRegistry.getDefault()
                .lookup(ICommandExecutor.class);
		executor.execute(msg);
	}
	
	/**
	 * Unlike getJobStatus, always attaches a task-update command, even at 100, and does not clamp
	 * the percentage.
	 */
	private WorkflowMessage createAckMessage(WorkflowMessage workflowMessage, JobStatus jobStatus) {
		WorkflowMessage result = WorkflowMessageFactory.createAckMessage(workflowMessage); 
		WPCLCommand command = new WPCLCommand("task-update"); 
		command.addParameter("percent", jobStatus.getPercentage().toString());
		result.setCommand(command);		
		result.putValue("Status", jobStatus.getStatus());
		result.putValue("Completion", jobStatus.getPercentage());
		return result;
	}	
	
	/**
	 * Carries the device error message next to the status and percentage so the workflow sees why
	 * the job failed.
	 */
	private WorkflowMessage createNackMessage(WorkflowMessage message, JobStatus jobStatus) {
		WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
		
		responseMessage.putValue("error-message", jobStatus.getErrorMessage());
		responseMessage.putValue("Status", jobStatus.getStatus());
		responseMessage.putValue("Completion", jobStatus.getPercentage());
		return responseMessage;		
	}
	
}
