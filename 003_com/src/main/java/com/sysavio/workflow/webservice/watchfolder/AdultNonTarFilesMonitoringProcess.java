/*
 * Supplies the failure report for AbstractNonTarFilesMonitoringProcess. It builds a control
 * WorkflowMessage whose UID and source URL come from watch-folder properties, sets providerId and
 * packageAssetId to Unknown, puts the error text under error-message, and hands it to
 * Dispatcher.send.
 */
package com.sysavio.workflow.webservice.watchfolder;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.log4j.Logger;

public class AdultNonTarFilesMonitoringProcess extends
		AbstractNonTarFilesMonitoringProcess {
	
	private static final Logger logger = Logger.getLogger(AdultNonTarFilesMonitoringProcess.class);	
	private static final String ADULT_AAF_MESSAGE_UID = "AdultNonTarFilesMonitoringProcess.AdultAAFMessageUID";
	
	
	@Override
	protected void sendAssetArrivalFailure(String errorMessage) {
		logger.info("Sending Adult Asset Arrival Failure message to Workflow");

		try {
			

			WorkflowMessage message = new WorkflowMessage(
					new MessageUIDImpl(
							getProperty(ADULT_AAF_MESSAGE_UID)),
					WorkflowMessage.MessageType.control);
			message.setSource(new HTTPDevice(
					getProperty(SOURCE_URL)));
			message.putValue("providerId", UNKNOWN_VALUE);
			message.putValue("packageAssetId", UNKNOWN_VALUE);
			message.putValue("error-message",
					errorMessage);							
			Dispatcher.send(message);
		}

		catch (Exception e) {
			// Any error building or sending the message is logged and swallowed, so handleFailure
			// still goes on to move the file.
			logger.error(
					"Exception while sending Adult Asset Arrival Failure messsage to Workflow",
					e);
		}
		
	}

}
