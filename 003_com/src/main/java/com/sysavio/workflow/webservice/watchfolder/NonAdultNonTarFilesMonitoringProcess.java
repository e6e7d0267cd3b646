/*
 * Supplies the asset arrival failure message for the non-adult, non-tar monitoring flow. The rest
 * of that flow is inherited from AbstractNonTarFilesMonitoringProcess.
 */
package com.sysavio.workflow.webservice.watchfolder;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.log4j.Logger;

public class NonAdultNonTarFilesMonitoringProcess extends AbstractNonTarFilesMonitoringProcess {

	private static final Logger logger = Logger.getLogger(NonAdultNonTarFilesMonitoringProcess.class);
    private static final String AAF_MESSAGE_UID = "NonAdultNonTarFilesMonitoringProcess.AAFMessageUID";
    
	@Override
	protected void sendAssetArrivalFailure(String errorMessage) {
		logger.info("Sending Asset Arrival Failure message to Workflow");
		
		try 
		{
			// The message ID comes from the NonAdultNonTarFilesMonitoringProcess.AAFMessageUID
			// property. Provider and package IDs are always Unknown because no metadata is read
			// here. Send errors are logged, not thrown.
			WorkflowMessage message = new WorkflowMessage(
									new MessageUIDImpl(getProperty(AAF_MESSAGE_UID)), 
									WorkflowMessage.MessageType.control);
			message.setSource(new HTTPDevice(getProperty("SourceURL")));
			message.putValue("providerId", "Unknown");
			message.putValue("packageAssetId", "Unknown");
			message.putValue("error-message", errorMessage);
			Dispatcher.send(message);
		} 
		catch (Exception e) 
		{
			logger.error("Exception while sending Asset Arrival Failure messsage to Workflow", e);
		}
	}
	
}
