package com.sysavio.workflow.device.Rhozet;

import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.adaptor.AdaptorResponseImpl;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;
import com.sysavio.workflow.comm.IDevice;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.util.WPCLConverter;
import com.sysavio.workflow.device.Rhozet.xmlElements.QueryInfoReply;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class RhozetAdaptor implements IAdaptor
{
	private static final Logger logger = Logger.getLogger(RhozetAdaptor.class);
	
	private static final String GETVERSION = "01tt02";           // Request current application version
	private static final String JOBQUEUE = "01tt03";            // Transcode a file
	private static final String QUERYJOBSTATUS = "01tt04";      // Request status of a job
	private static final String SETPROFILEID = "01tt05";        // Set the target profile guid for transcoding job (task)
	private static final String GETPROFILEID = "01tt01";        // Request the id of the target profile for transcoding job (task)

	private static final String JOBQUEUEWITHTARGETSETTINGS = "01tt06";   //send a job following the target settings
	private static final String WAITFORJOB = "01tt07";          // send a QueryJobStatus on a regular interval until job is complete
	
	private static final String SOURCEFILE = "filePath";
	private static final String DESTINATIONFOLDER = "destinationFolder";
	private static final String DESTINATIONFILENAME = "destinationFileName";
	
	private static final String JOBGUID = "jobId";
	private static final String PRESETGUID = "profileId";
	private static final String reason = "Reason";
	private static final String jobStatus = "JobStatus";
	private static final String PRIORITY = "priority";
	private static final String ASSIGNEDTAGS = "assignedTags";
	private static final String DELAY = "delay";
	
	private static final int DEFAULT_DELAY = 60; //seconds
		
	/**
	 * canDeliver accepts only these UIDs, and transmit has one branch for each of them; a UID
	 * added here without a matching branch makes transmit return null.
	 */
	private static final List<String> messages = Arrays.asList( GETVERSION, GETPROFILEID, JOBQUEUE, QUERYJOBSTATUS, SETPROFILEID, JOBQUEUEWITHTARGETSETTINGS, WAITFORJOB);
	IAdaptorConfiguration conf = null;
	
	
	/**
	 * Determines if the adaptor can process the request
	 *
	 * @param request request to be delivered
	 * @return if the message can be processed
	 */
    public boolean canDeliver(IAdaptorRequest request)
    {
    	try
    	{
    		WPCLConverter converter = new WPCLConverter();
    		// Any failure to convert the request is logged and treated as "cannot deliver" rather
    		// than thrown.
    		WorkflowMessage wfsMessage = converter.convert(request.getMessage());
    		if (!messages.contains(wfsMessage.getMessageUID().getUID())) return false;
    		else return true;
    	}
    	catch(Exception ex)
		{
    		logger.warn("Unable to handle message " + request.getMessage().getPayload().getContent(),ex);
    		return false;
		}
	}
	
    /** 
     * Initialize the adaptor
     *
     * @param configuration adapter configuration object
     */
    public void init(IAdaptorConfiguration configuration) {
    	this.conf = configuration;
        logger.info("Initialized");
    }

    /**
     * Transmit to destination.
     * It handles the uid messages listed in messages.
     *
     * @param iar the request
     * @exception AdaptorException if sending fails
     */
	public IAdaptorResponse transmit(IAdaptorRequest iar) throws AdaptorException
	{
		IAdaptorResponse response = null;
		WorkflowMessage message = null;
		try
		{
			message = new WPCLConverter().convert(iar.getMessage());
		}
		catch (Exception e)
		{
			throw new AdaptorException(e);
		}

		IMessageUID messageUID = message.getMessageUID();
		logger.debug("Processing message[" + messageUID.getUID() + "] - " + messageUID.getName());

		// Only the first destination is used; its connection string becomes the URL for every call
		// on this connection.
		String url = DeviceTypeUtil.getConnectionString((IDevice)iar.getDestinations().get(0));
		
		RhozetConnection rhozetC = new RhozetConnection();
		rhozetC.setUrl(url);
		rhozetC.setMessage(message);
		
		if (messageUID.getUID().equals(JOBQUEUE) || messageUID.getUID().equals(JOBQUEUEWITHTARGETSETTINGS))
		{
			String srcFile = message.getValue(SOURCEFILE);
			String destFolder = message.getValue(DESTINATIONFOLDER);
			String destFilename = message.getValue(DESTINATIONFILENAME); // destination filename
			String preset = message.getValue(PRESETGUID);
			String priority = message.getValue(PRIORITY);
			String assignedTags = message.getValue(ASSIGNEDTAGS);
					
			logger.debug("preset=" + preset);

			rhozetC.setDestFolder(destFolder);
			// Destination filename, priority and tags are passed on only when non-empty; otherwise
			// the connection's own settings stay untouched.
			if (destFilename!=null && destFilename.length()>0){
				rhozetC.setDestFilename(destFilename);
			}
			if (priority!=null && priority.length()>0){
				rhozetC.setPriority(priority);		
			}
			if (assignedTags!=null && assignedTags.length()>0){
				rhozetC.setAssignedTags(assignedTags);		
			}
			
			String jobId = null;
			// A preset that is null or only whitespace selects the transcode overload without a
			// preset; a given preset is trimmed before use.
			if (preset!=null && preset.trim().length()>0)
			{
				jobId = rhozetC.transcode(srcFile, preset.trim());
			}
			else
			{
			    jobId = rhozetC.transcode(srcFile);
			}
			
			// A null job id means the transcode request failed, so a nack carrying the
			// connection's reason is returned instead of an ack.
			if (jobId == null)
			{
				WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
				responseMessage.setSource(null);
				responseMessage.putValue(reason, rhozetC.getReason());				
				return transform(responseMessage);
			}

			WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
			responseMessage.putValue(JOBGUID, jobId);
			responseMessage.setSource(null);
	        response = transform(responseMessage);
		}
		else if (messageUID.getUID().equals(QUERYJOBSTATUS))
		{
			String jobGUID = message.getValue(JOBGUID);
			QueryInfoReply qir = rhozetC.jobQueryInfo(jobGUID);
			
			// ERROR, STOPPED and INVALID give a nack; every other status, including COMPLETED and
			// in-progress ones, gives an ack with the current percent.
			if ( (qir.getStatus().equalsIgnoreCase("ERROR")) || 
					 (qir.getStatus().equalsIgnoreCase("STOPPED") ) || 
					 (qir.getStatus().equalsIgnoreCase("INVALID") ) )
			{
				WorkflowMessage responseMessage = createNackMessage(rhozetC,message,qir);
				response = transform(responseMessage);
			} 
			else
			{
				WorkflowMessage responseMessage = createAckMessage(message,qir);				
				response = transform(responseMessage);
			}
		} 
		else if (messageUID.getUID().equals(GETVERSION))
		{
			// Request current application version
			String ver = rhozetC.requestVersion();
			WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
			responseMessage.putValue("Rhozet Version", ver);
			response = transform(responseMessage);
		}
		else if (messageUID.getUID().equals(SETPROFILEID))
		{
			String profileId = message.getValue(PRESETGUID);

			WorkflowMessage responseMessage = null;
			if (rhozetC.setPresetGUID(url, profileId))
			{
				responseMessage = WorkflowMessageFactory.createAckMessage(message);
				responseMessage.setSource(null);
			} else
			{
				responseMessage = WorkflowMessageFactory.createNackMessage(message);
				responseMessage.setSource(null);
				// The same reason is stored under two keys, "error-message" and "Reason".
				responseMessage.putValue("error-message", rhozetC.getReason());
				responseMessage.putValue(reason, rhozetC.getReason());
			}

			response = transform(responseMessage);
		}
		else if (messageUID.getUID().equals(GETPROFILEID))
		{			
			WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
			responseMessage.setSource(null);
			responseMessage.putValue(PRESETGUID, rhozetC.getPresetGUID());
			response = transform(responseMessage);
		}
		else if (messageUID.getUID().equals(WAITFORJOB))
		{
			response = waitForJob(rhozetC,message);		
		}
		return response;
    }
    
	/**
	 * Sends a QueryJobStatus on a regular interval until the job is complete.
	 * When it's completed, it sends an ack to the workflow.
	 *
	 * @param rhozetC the Connection
	 * @param message the message
	 * @return IAdaptorResponse a QueryJobStatus in the response.
	 */
    private IAdaptorResponse waitForJob(RhozetConnection rhozetC, WorkflowMessage message){
    	IAdaptorResponse response = null;
		QueryInfoReply qir = null;
				
		String jobGUID = message.getValue(JOBGUID);
		qir = rhozetC.jobQueryInfo(jobGUID);
		
		long delayValue = getDelayValue(message);
		
		// Polling stops on a null reply or on ERROR, INVALID, STOPPED or COMPLETED. Each
		// in-progress reply is pushed to the workflow as a task-update ack before sleeping, so
		// progress is reported while this call blocks.
		while (qir != null && !qir.getStatus().equalsIgnoreCase("ERROR") 
				&& !qir.getStatus().equalsIgnoreCase("INVALID")
				&& !qir.getStatus().equalsIgnoreCase("STOPPED")
				&& !qir.getStatus().equalsIgnoreCase("COMPLETED")){

			WorkflowMessage responseMessage = createAckMessage(message,qir);
			ICommandExecutor executor = ServiceRegistry.getDefault().lookup(ICommandExecutor.class);
			executor.execute(responseMessage);
			
			//wait until refresh next queryStatus of the job (pause)
			try{
				// An interrupted sleep restores the interrupt flag and stops polling.
				Thread.sleep(delayValue);
			}catch(InterruptedException ex){
				Thread.currentThread().interrupt();
				break;
			}catch(Exception ex){}
			
			qir = rhozetC.jobQueryInfo(jobGUID);
		}
		
		// Success requires progress to be exactly "100"; a COMPLETED status with any other
		// progress, or a null reply, ends in a nack.
		if (qir!=null && "100".equals(qir.getProgress_DWD().toString())){
			WorkflowMessage responseMessage = createAckMessage(message,qir);				
			response = transform(responseMessage);
		}
		else{
			// qir may be null here, and createNackMessage then adds only the reason.
			WorkflowMessage responseMessage = createNackMessage(rhozetC,message,qir);
			response = transform(responseMessage);
		}
		 
    	return response;
    }
    
    /**
     * Calculate the delay value for waitForJob method.
     * It uses:
     *        - the value in the xml if delay existed and the value is greater than zero
     *        - the DEFAULT_DELAY otherwise
     *        
     * @param message the workflow message where we need to find the delay
     * @return the time to wait between two queryJobStatus in milliseconds.
     */
	private long getDelayValue(WorkflowMessage message){
    	// The default of 60 seconds becomes 60000 ms.
    	long delayValue = DEFAULT_DELAY * 1000; // convert second in milliseconds
    	String delay = message.getValue(DELAY);
    		
    	// A delay of "5" gives 5000 ms; a blank, non-numeric, zero or negative delay keeps the
    	// default.
    	if (delay!=null && !delay.trim().equals("")){
    		try{
    			int intDelay = Integer.valueOf(delay);
    			if (intDelay>0){
    				delayValue = intDelay * 1000;
    			}
    		}catch(Exception ex){}	
    	}
    	return delayValue;    	
    }
    
    /**
     * Creates a nack message.
     *
     * @return WorkflowMessage the nack message
     */
    private WorkflowMessage createNackMessage(RhozetConnection rhozetC, WorkflowMessage message, QueryInfoReply qir){
    
    	WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
    	responseMessage.putValue("error-message", rhozetC.getReason());
    	responseMessage.putValue(reason, rhozetC.getReason());
		
		// Status and percent are added only when a reply exists, so a nack can carry the reason
		// alone.
		if (qir!=null){
			responseMessage.putValue(jobStatus,qir.getStatus());	
			responseMessage.putValue("percent", qir.getProgress_DWD().toString());
		}
		
		return responseMessage;
    }

    /**
     * Creates an Ack message.
     *
     * @return WorkflowMessage the Ack message
     */
    private WorkflowMessage createAckMessage(WorkflowMessage message, QueryInfoReply qir){
    	
    	WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
		// The task-update command carries the progress, so the workflow can update the task's
		// percent from every ack.
		WPCLCommand command = new WPCLCommand("task-update");
		command.addParameter("percent", qir.getProgress_DWD().toString());
		responseMessage.setCommand(command);
		responseMessage.setSource(null);
		responseMessage.putValue(jobStatus,qir.getStatus());
		return responseMessage;
    }
    
    /**
     * Marshals the message to XML and wraps the text as the adaptor response.
     */
    private IAdaptorResponse transform(WorkflowMessage responseMessage)
	{
		Marshaller m = Marshaller.newMarshaller();

		StringWriter sw = new StringWriter();
		try
		{
			// On a marshal or transform error, the error is only logged and the response still
			// goes out, holding whatever was written so far, which may be empty.
			Document responseDoc = m.marshal(responseMessage);
    		Transformer t = TransformerFactory.newInstance().newTransformer();
    		t.transform(new DOMSource(responseDoc.getDocumentElement()), new StreamResult(sw));
			
    	}
		catch (MarshalException e)
		{
    		logger.error(e);
		}
		catch (TransformerException e)
		{
    		logger.error(e);
		}
		catch (TransformerFactoryConfigurationError e)
		{
    		logger.error(e);
		}
    	IMessage iMessage = new MessageImpl(new StringPayload(sw.getBuffer().toString())); 
    	return new AdaptorResponseImpl(iMessage);
	}
    
    
    
    /* Clean up tasks (not used) */
    public void destroy() {
    }
}
