/*
 * Adapts workflow messages to XML-RPC calls on a Baton server. transmit converts the request
 * payload into a WorkflowMessage, takes the server URL from the first destination device, and
 * dispatches on the message UID to one handler per operation. Each handler builds a fresh
 * XmlRpcClient through buildRPCClient, calls one or more Baton methods, and turns the outcome into
 * an ack or nack WorkflowMessage. transform then marshals that message into an XML string payload.
 * The two wait handlers poll the verify methods at a delay read from the message, and they publish
 * interim task-update commands through the registered ICommandExecutor. When a request carries no
 * priority, executeTestPlan reads the default from the configuration stored by init, so init must
 * have run first.
 */
package com.sysavio.workflow.device.baton;

import com.ericsson.cms.prepack.common.util.RemoteContentNASFileUtil;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.watchpoint.communication.Util;
import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.adaptor.AdaptorResponseImpl;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;
import com.sysavio.workflow.comm.IDevice;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.device.baton.util.FileUtils;
import com.sysavio.workflow.message.util.WPCLConverter;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.w3c.dom.Document;

import java.util.Base64;

@SuppressWarnings("deprecation")
public class BatonAdaptor implements IAdaptor {

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(BatonAdaptor.class));
	/**
	 * Message UIDs that transmit dispatches on, one handler per constant. The three report UIDs
	 * all go to getReport, which uses the UID again to pick the Baton method and the file
	 * extension.
	 */
	private static final String EXECUTETESTPLAN = "01bv01";
	private static final String VERIFYTASKSTATUS = "01bv02";
	private static final String GET_PDF_REPORT = "01bv03";
	private static final String DELETETASK = "01bv04";
	private static final String GETPROFILE = "01bv05";
	private static final String GETXMLREPORT = "01bv06";
	private static final String PROFILE_FILE = "01bv07";
	private static final String VERIFY_PROFILE_STATUS = "01bv08";
	private static final String DELETE_PROFILE_TASK = "01bv09";
	private static final String WAITFORTESTPLAN = "01bv10";
	private static final String WAITFORPROFILE = "01bv11";
	private static final String GET_BVR_REPORT = "01bv12";
	private static final String GET_TEST_PLAN = "01bv13";
	/**
	 * Keys read from or written to message values and parameters. TESTPLANNAME and TEST_PLAN_NAME
	 * hold the same key, so both read the same entry.
	 */
	private static final String TESTPLANNAME = "testPlanName";
	private static final String SOURCEFILE = "sourceFile";
	private static final String METADATAREPORT = "metaDataReportFile";
	private static final String STATUS = "status";
	private static final String TASK_STATUS = "taskStatus";
	private static final String ERROR = "Error";
	private static final String PERCENT = "percent";
	private static final String DESCRIPTION = "description";
	private static final String REPORTFILE = "reportFile";
	private static final String RESULT = "result";
	private static final String PROFILER_ID = "profilerId";
	private static final String DELAY = "delay";
	private static final String TEST_PLAN_FILE = "testPlanFile";
	private static final String TEST_PLAN_NAME = "testPlanName";
	
	/**
	 * Poll interval in seconds, used by getDelayValue when the message has no usable delay.
	 */
	private static final int DEFAULT_DELAY = 60;

	/**
	 * Profile states that end waitForProfile. They are compared ignoring case, together with
	 * ERROR.
	 */
	private static final String STATUS_FINISHED = "finished";
	private static final String STATUS_ABORTED = "aborted";
	/**
	 * Key under which every nack built here carries its failure text.
	 */
	private static final String ERROR_MESSAGE = "error-message";
	private static final String TASKID = "taskId";
	public static final String TEST_PLAN_VERSION = "";
	public static final String PRIORITY = "priority";
	public static final String CONTENT_LOCATION = "contentLocation";
	
	/**
	 * UIDs accepted by canDeliver. This list must stay in step with the branches in transmit: a
	 * UID listed here but not dispatched there would make transmit throw.
	 */
	private static final List<String> messages = Arrays.asList(
			new String[] { "01bv01", "01bv02", "01bv03", "01bv04", "01bv05", "01bv06", "01bv07", "01bv08", "01bv09",
					"01bv10", "01bv11", "01bv12", "01bv13"});
	
	/**
	 * Set by init and read only by getDefaultPriority. It stays null until init is called.
	 */
	IAdaptorConfiguration conf = null;
	

	@Override
	public void init(IAdaptorConfiguration configuration) {
		conf = configuration;
		logger.info("Initialized");		
	}
	
	@Override
	public IAdaptorResponse transmit(IAdaptorRequest iAdaptorRequest) throws AdaptorException  {
		WorkflowMessage message = null;
		try {
			// Conversion failures are wrapped, so the caller receives an AdaptorException rather
			// than a nack.
			message = new WPCLConverter().convert(iAdaptorRequest.getMessage());
		} catch (Exception e) {
			throw new AdaptorException(e);
		}
		
		IMessageUID messageUID = message.getMessageUID();

		logger.debug("Processing message[" + messageUID.getUID() + "] - " + messageUID.getName());

		// Only the first destination is used. Its connection string becomes the XML-RPC URL, and
		// buildRPCClient splits off any user:password part.
		String url = DeviceTypeUtil.getConnectionString((IDevice) iAdaptorRequest.getDestinations().get(0));

		// UIDs are compared exactly. The verify handlers return a bare WorkflowMessage so the wait
		// loops can inspect it, which is why their branches call transform here.
		if (messageUID.getUID().equals(EXECUTETESTPLAN)) {
			return executeTestPlan(url, message);
		} else if (messageUID.getUID().equals(VERIFYTASKSTATUS)) {
			WorkflowMessage responseMessage = verifyTaskStatus(url, message);
			return transform(responseMessage);
		} else if (messageUID.getUID().equals(GET_PDF_REPORT)) {
			return getReport(url, message, messageUID.getUID());
		} else if (messageUID.getUID().equals(DELETETASK)) {
			return deleteTask(url, message);
		} else if (messageUID.getUID().equals(GETPROFILE)) {
			return getProfileReport(url, message);
		} else if (messageUID.getUID().equals(GETXMLREPORT)) {
			return getReport(url, message, messageUID.getUID());
		} else if (messageUID.getUID().equals(PROFILE_FILE)) {
			return profileFile(url, message);
		} else if (messageUID.getUID().equals(DELETE_PROFILE_TASK)) {
			return deleteProfileTask(url, message);
		} else if (messageUID.getUID().equals(VERIFY_PROFILE_STATUS)) {
			WorkflowMessage responseMessage = verifyProfileStatus(url, message);
			return transform(responseMessage);
		} else if (messageUID.getUID().equals(WAITFORTESTPLAN)) {
			return waitForTestPlan(url, message);
		} else if (messageUID.getUID().equals(WAITFORPROFILE)) {
			return waitForProfile(url, message);
		} else if (messageUID.getUID().equals(GET_BVR_REPORT)) {
			return getReport(url, message, messageUID.getUID());
		} else if (messageUID.getUID().equals(GET_TEST_PLAN)) {
			return getTestPlan(url, message);
		} else{
			// Reached only for a UID that canDeliver would also have refused.
			throw new AdaptorException(messageUID + " Is unknown");
		}

	}

	/**
	 * Deletes a profiler job by its profilerId value. The ack carries the server's Boolean reply
	 * as the text 'true' or 'false' under result. Any failure, including a reply that fails the
	 * Boolean cast, becomes a nack holding the exception text.
	 */
	private IAdaptorResponse deleteProfileTask(String url, WorkflowMessage message) {
		String profilerId = message.getValue(PROFILER_ID);
		String errorMsg = "";
		try {
			XmlRpcClient baton = buildRPCClient(url);

			Vector<String> params = new Vector<String>();
			params.addElement(profilerId);

			Object result = baton.execute("Baton.Profiles.deleteProfile", params);
			logger.debug("delete task result return class = " + result.getClass().getName() + ", toString()="
					+ result.toString());

			WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
			logger.debug("delete profile result=" + ((Boolean) result).toString() + ".");
			responseMessage.putValue(RESULT, ((Boolean) result).toString());
			// The source is cleared on the responses, as the other handlers do before marshalling.
			responseMessage.setSource(null);
			return transform(responseMessage);

		}catch(Exception e){
			errorMsg = e.getMessage(); 
			logger.error("Got exception while deleting the task", e);
			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
			responseMessage.setSource(null);
			responseMessage.putValue(ERROR_MESSAGE, errorMsg);
			return transform(responseMessage);
		}
	}

	/**
	 * Deletes one completed task. The ack's taskId holds the first element of the returned array,
	 * or an empty string when the array is empty.
	 */
	private IAdaptorResponse deleteTask(String url, WorkflowMessage message) {

		String taskId = message.getValue(TASKID);
		
		String errorMsg = "";
		try {
			XmlRpcClient baton = buildRPCClient(url);
			// The task ids are passed as a single list argument to "Baton.Tasks.deleteCompletedTasks"

			ArrayList<String> params = new ArrayList<String>();
			params.add(new String(taskId));
			// A reply that is not an Object array fails this cast and is answered with a nack.
			Object[] result = (Object[]) baton.execute("Baton.Tasks.deleteCompletedTasks", new Object[] { params });
			logger.debug("delete task result return class = " + result.getClass().getName() + ", toString()="
					+ result.toString());

			WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
			if (result != null && result.length > 0) {

				logger.debug("delete result=" + result[0].toString() + ".");
				responseMessage.putValue(TASKID, result[0].toString());
			} else {
				responseMessage.putValue(TASKID, "");
			}
			
			responseMessage.setSource(null);
			return transform(responseMessage);

		} catch(Exception e){
			errorMsg =  e.getMessage(); 
			logger.error("Got exception while deleting the task", e);
			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
			responseMessage.setSource(null);
			responseMessage.putValue(ERROR_MESSAGE, errorMsg);
			return transform(responseMessage);
		}
	}

	/**
	 * Downloads a task report and stores it at reportFile. validateRequired runs before the try
	 * block, so anything it throws for a missing key propagates out of transmit instead of
	 * becoming a nack.
	 */
	private IAdaptorResponse getReport(String url, WorkflowMessage message,String reportType) {
		Util.validateRequired(message, new String[] { REPORTFILE, TASKID });
		String reportFile = (String) message.getParameterValue(REPORTFILE);
		String taskId = (String) message.getParameterValue(TASKID);

		String errorMsg = "";

		try {
			XmlRpcClient batonClient = buildRPCClient(url);
			List<String> params = new ArrayList<String>();
			params.add(taskId);
			Object result;
			String request = "";
			String reportFilePath = "";
			// Example: reportFile '/out/r1' with GET_PDF_REPORT calls Baton.Tasks.reportInPDF and
			// writes /out/r1.pdf. GETXMLREPORT writes /out/r1.xml, and GET_BVR_REPORT writes
			// /out/r1 unchanged.
			if (GET_PDF_REPORT.equals(reportType)) {
				request = "Baton.Tasks.reportInPDF";
				reportFilePath = reportFile.concat(".pdf");
			} else if (GETXMLREPORT.equals(reportType)) {
				request = "Baton.Tasks.report";
				reportFilePath = reportFile.concat(".xml");
			} else if (GET_BVR_REPORT.equals(reportType)) {
				request = "Baton.Tasks.reportInBVR";
				reportFilePath = reportFile;
			}
			// sendRequest rethrows an XmlRpcException that comes back as a value, so server faults
			// reach the nack branch below.
			result = sendRequest(batonClient,request,params);
			String report = (String) result;
			logger.debug(String.format("Get report : %s, for task : %s", report, taskId));            
			File file = new File(reportFilePath);
			// PDF reports arrive base64 encoded and are written directly; other reports go through the NAS utility.
			if (GET_PDF_REPORT.equals(reportType)) {
				// The PDF branch writes to the File that FileUtils.createFileAndFolder returns,
				// not to the one built just above.
				file=FileUtils.createFileAndFolder(reportFilePath);
				// b64decode returns null on malformed input. The write below then throws and ends
				// in the nack branch.
				byte[] reportArray = b64decode(report);

				try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(reportArray);
				}
			} else {
				// Non-PDF reports are handled as text and written through the NAS utility using
				// the absolute path.
				RemoteContentNASFileUtil.writeFile(file.getAbsolutePath(), report);
			}

			WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
			// RESULT is stored as a Boolean, true here and false in the catch, so callers can read
			// it for either outcome.
			responseMessage.putValue(RESULT, true);
			responseMessage.setSource(null);
			return transform(responseMessage);
		} catch(Exception e) {
			errorMsg = String.format("Exception occured while creating the report file. error message : %s", e.getMessage());
			logger.error(errorMsg, e);
			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
			responseMessage.setSource(null);
			responseMessage.putValue(ERROR_MESSAGE, errorMsg);
			responseMessage.putValue(RESULT, false);
			return transform(responseMessage);
		}
	}

	/**
	 * Exports a named test plan as XML from the server and writes it to testPlanFile. As in
	 * getReport, validation of the required keys happens outside the try block.
	 */
	private IAdaptorResponse getTestPlan(String url, WorkflowMessage message) {

		Util.validateRequired(message, new String[] { TEST_PLAN_NAME, TEST_PLAN_FILE });
		String testPlanName = (String) message.getParameterValue(TEST_PLAN_NAME);
		String testPlanFile = (String) message.getParameterValue(TEST_PLAN_FILE);
		
		String errorMsg = "";

		try {
			XmlRpcClient batonClient = buildRPCClient(url);
			
			// Step-1: get the test plan xml content and save it to nas  
			List<String> testPlanRequestParams = new ArrayList<String>();
			testPlanRequestParams.add(testPlanName);
			String testPlanRequest = "Baton.Planner.TestPlans.xmlExport";
			Object testPlanResult = sendRequest(batonClient,testPlanRequest,testPlanRequestParams);
			String testPlan = (String)testPlanResult;
			logger.debug(String.format("Get test plan : %s for : %s", testPlan, testPlanName));
			File file = new File(testPlanFile);
			RemoteContentNASFileUtil.writeFile(file.getAbsolutePath(), testPlan);
			
			//Step-2: send back the message
			WorkflowMessage ackResponse = WorkflowMessageFactory.createAckMessage(message);
			ackResponse.putValue(RESULT, true);
			ackResponse.setSource(null);
			return transform(ackResponse);
		} catch(Exception e) {
			errorMsg = String.format("Exception occured while creating the test plan file. error message : %s", e.getMessage());
			logger.error(errorMsg, e);
			WorkflowMessage nackResponse = WorkflowMessageFactory.createNackMessage(message);
			nackResponse.setSource(null);
			nackResponse.putValue(ERROR_MESSAGE, errorMsg);
			nackResponse.putValue(RESULT, false);
			return transform(nackResponse);			
		}	
	}

	/**
	 * Runs one call and treats an XmlRpcException returned as the result value the same as a
	 * thrown one, so callers only need to catch. Any other result is passed back without a cast.
	 */
	private Object sendRequest(XmlRpcClient batonClient, String request,List<String> params) throws XmlRpcException {
		Object result = batonClient.execute(request, params);
		if ((result instanceof XmlRpcException)) {
			logger.error(String.format("Error occured when send request : %s, error message: %s", request,((XmlRpcException)result).getMessage()));
			throw (XmlRpcException) result;
		}
		return result;
	}

	/**
	 * Starts profiling the sourceFile path and returns the server-assigned id in the ack under
	 * profilerId. This is the same key that the other profile handlers read from their messages.
	 */
	private IAdaptorResponse profileFile(String url, WorkflowMessage message) {

		String mediaFilePath = message.getValue(SOURCEFILE);

		String errorMsg = "";
		try {
			XmlRpcClient baton = buildRPCClient(url);
			Vector<String> params = new Vector<String>();
			params.addElement(mediaFilePath);
			// A reply that is not a String fails this cast and is answered with a nack.
			String profilerId = (String) baton.execute("Baton.Profiles.profileFile", params);
			logger.debug("profilerId=" + profilerId);

			WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
			responseMessage.putValue(PROFILER_ID, profilerId);

			return transform(responseMessage);

		} catch(Exception e) {
			errorMsg =  e.getMessage(); 
			logger.error("Got exception while trying to profile a file", e);

			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
			responseMessage.setSource(null);
			responseMessage.putValue(ERROR_MESSAGE, errorMsg);
			return transform(responseMessage);
		}
	}

	/**
	 * Fetches the profile XML for profilerId and writes it to metaDataReportFile with '.xml'
	 * appended; for example, '/meta/clip' becomes '/meta/clip.xml'. The ack carries no extra
	 * values.
	 */
	private IAdaptorResponse getProfileReport(String url, WorkflowMessage message) {
		String profilerId = message.getValue(PROFILER_ID);
		
		String metaDataReport = message.getValue(METADATAREPORT);

		String errorMsg = "";

		try {
			XmlRpcClient baton = buildRPCClient(url);
			Vector<String> params = new Vector<String>();
			params.addElement(profilerId);
			Object result = baton.execute("Baton.Profiles.getProfile", params);
			// Same check as in sendRequest: a fault returned as a value is thrown so that the
			// catch below builds the nack.
			if ((result instanceof XmlRpcException)) {
				logger.debug("Exception: " + ((XmlRpcException) result).getMessage());
				throw (XmlRpcException) result;
			}
			String report = (String) result;
			File file = new File(metaDataReport + ".xml");
			RemoteContentNASFileUtil.writeFile(file.getAbsolutePath(), report);
			WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
			responseMessage.setSource(null);
			return transform(responseMessage);
		} catch(Exception e) {
			errorMsg =  e.getMessage(); 
			logger.error("Got exception while getting metadata file", e);
			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
			responseMessage.setSource(null);
			responseMessage.putValue(ERROR_MESSAGE, errorMsg);
			return transform(responseMessage);
		}
	}

	/**
	 * This function verifies the baton task status
	 * 
	 * @return the response message carrying the task status.
	 */
	private WorkflowMessage verifyTaskStatus(String url, WorkflowMessage message) {

		String taskId = message.getValue(TASKID);
		
		// The response starts as an ack. Failures and bad results switch it to nack on the same
		// object, keeping the request's correlation.
		WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
		
		String errorMsg = "";
		try {
			Vector<String> params = new Vector<String>();
			params.addElement(taskId);
			XmlRpcClient baton = buildRPCClient(url);
			// Baton.Tasks.status returns the state name first and its description second. A reply
			// that is shorter, or that is not an array, throws and falls into the catch-all nack.
			Object[] taskStatusObj = (Object[]) baton.execute("Baton.Tasks.status", params);
			String taskStatus = taskStatusObj[0].toString();
			String taskStatusDescription = taskStatusObj[1].toString();
			logger.debug("Task status : " + taskStatus);
			// A cancelled or aborted task returns at once as a nack with no task-update command,
			// so waitForTestPlan stops on its type check.
			if (taskStatus.equalsIgnoreCase("Cancelled") || taskStatus.equalsIgnoreCase("Aborted")) {
				responseMessage.setType(WorkflowMessage.MessageType.nack);                                                                                                
				responseMessage.putValue(ERROR_MESSAGE, taskStatusDescription);
				responseMessage.putValue(STATUS, taskStatus);
				responseMessage.putValue(DESCRIPTION, taskStatusDescription);
				return responseMessage;
			}

			// Progress and result are fetched only for live tasks. The same one-element params
			// vector serves all three calls.
			String percent = Integer.toString(((Integer) baton.execute("Baton.Tasks.progress", params)).intValue());
			logger.debug("Task status percent:" + percent);
			Object result = baton.execute("Baton.Tasks.result", params);
			Object[] verificationResultObj = (Object[]) result;
			logger.debug("task result return class = " + verificationResultObj.getClass().getName() + "toString()" + verificationResultObj.toString());
			String verificationStatus = verificationResultObj[0].toString();
			logger.debug("Task Result status:" + verificationStatus);
			String description = verificationResultObj[1].toString();
			logger.debug("Task Result description:" + description);
			// A verification result of unknown or Partial, ignoring case, gives a nack even while
			// the task is still running, and waitForTestPlan then stops polling.
			if (verificationStatus.equalsIgnoreCase("unknown") || verificationStatus.equalsIgnoreCase("Partial")) {
				responseMessage.setType(WorkflowMessage.MessageType.nack);
				responseMessage.putValue(ERROR_MESSAGE, description);
			}else{
				responseMessage.setType(WorkflowMessage.MessageType.ack);                                                                                                
			}
			// The task-update command carries the progress and the raw task state. waitForTestPlan
			// reads taskStatus from it to decide when to stop.
			WPCLCommand command = new WPCLCommand("task-update");
			command.addParameter(PERCENT, percent);
			command.addParameter(TASK_STATUS, taskStatus);
			responseMessage.setCommand(command);

			responseMessage.putValue(STATUS, verificationStatus);
			responseMessage.putValue(DESCRIPTION, description);
			responseMessage.setSource(null);
			return responseMessage;

		} catch(XmlRpcClientException e) {
			errorMsg =  e.getMessage(); 
			logger.error("Problem with XMLRPC method call from client side.", e);

		} catch(MalformedURLException e) {
			errorMsg =  e.getMessage(); 
			logger.error("URL of BATON Application is invalid.", e);

		} catch(XmlRpcException e) {
			errorMsg =  e.getMessage(); 
			logger.error("Problem with XMLRPC method call from client side.", e);
		} catch(IOException e) {
			errorMsg =  e.getMessage(); 
			logger.error("IO Problem", e);

		}
		catch(Exception e) {
			errorMsg =  e.getMessage(); 
			logger.error("Unable to handle message", e);

		}
		// Any failure ends here as a nack whose status is 'Error' and whose error-message holds
		// the exception text.
		responseMessage.setType(WorkflowMessage.MessageType.nack);
		responseMessage.putValue(STATUS, ERROR);
		
		responseMessage.putValue(ERROR_MESSAGE, errorMsg);
		responseMessage.setSource(null);
		return responseMessage;
	}

	/**
	 * Polls until the response is no longer an ack or the task status equals "Finished" exactly;
	 * this check is case-sensitive. Before each sleep, the interim response, with its task-update
	 * command, goes through ICommandExecutor so progress is published. An interrupted sleep
	 * restores the interrupt flag and ends polling with a nack.
	 */
	private IAdaptorResponse waitForTestPlan(String url, WorkflowMessage message) {
		// Delay in milliseconds; for example, a delay value of '5' gives 5000.
		long delayValue = getDelayValue(message);

		WorkflowMessage responseMessage = verifyTaskStatus(url,message);
		// status stays empty when the response has no command, as on a nack. The type test alone
		// then ends the loop.
		String status = "";
		if(responseMessage.getCommand() != null){
			status = responseMessage.getCommand().getParameterValue(TASK_STATUS);
		}
		logger.debug("Message type = " + responseMessage.getType() + " status = "+status);
		// The ack test already rules out nack, so any type other than ack stops polling.
		while (!responseMessage.getType().equals(WorkflowMessage.MessageType.nack) && responseMessage.getType().equals(WorkflowMessage.MessageType.ack) && !"Finished".equals(status)) {
			// The executor is looked up from the default ServiceRegistry on every pass.
			ICommandExecutor executor = ServiceRegistry.getDefault().lookup(ICommandExecutor.class);
			executor.execute(responseMessage);
			try {
				Thread.sleep(delayValue);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				responseMessage = WorkflowMessageFactory.createNackMessage(message);
				responseMessage.setSource(null);
				responseMessage.putValue(ERROR_MESSAGE, "Interrupted while waiting for test plan");
				break;
			}
			// The new response replaces the old one. If it has no command, status keeps its
			// previous value.
			responseMessage = verifyTaskStatus(url,message);
			if(responseMessage.getCommand() != null){
				status = responseMessage.getCommand().getParameterValue(TASK_STATUS);
			}
			logger.debug("Message type = " + responseMessage.getType() + " status = '"+status+"'");
		}
		return transform(responseMessage);
	}

	/**
	 * Polls until the profile status is "finished", "aborted" or "Error", all ignoring case, or no
	 * status is reported. Any failure in
	 * verifyProfileStatus sets status to "Error", so failures end the loop. Interim responses are
	 * published before each sleep, as in waitForTestPlan.
	 */
	private IAdaptorResponse waitForProfile(String url, WorkflowMessage message) {
		long delayValue = getDelayValue(message);

		WorkflowMessage responseMessage = verifyProfileStatus(url,message);
		// Here the stop state comes from the STATUS value, not from a command, because
		// verifyProfileStatus puts no taskStatus into its task-update command.
		String status = responseMessage.getValue(STATUS);
		// Example: 'Finished', 'ABORTED' or 'error' all end the loop, while a state such as
		// 'running' keeps polling.
		while (status != null && !status.equalsIgnoreCase(STATUS_FINISHED) && !status.equalsIgnoreCase(STATUS_ABORTED) && !status.equalsIgnoreCase(ERROR)) {
			ICommandExecutor executor = ServiceRegistry.getDefault().lookup(ICommandExecutor.class);
            executor.execute(responseMessage);
			try {
				Thread.sleep(delayValue);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				responseMessage = WorkflowMessageFactory.createNackMessage(message);
				responseMessage.setSource(null);
				responseMessage.putValue(ERROR_MESSAGE, "Interrupted while waiting for profile");
				break;
			}
			responseMessage = verifyProfileStatus(url,message);
			status = responseMessage.getValue(STATUS);
		}
		return transform(responseMessage);
	}

	/*
	 * Get delayValue parameter value from WorkflowMessage.
	 * The value should be greater than 0.
	 * The unit is one second.
	 * If value invalid, back it default to 60s.
	 */
	private long getDelayValue(WorkflowMessage message) {

		long delayValue = DEFAULT_DELAY*1000;
		String delay = message.getValue(DELAY);
		if (delay != null && !delay.trim().equals("")) {
			try {
				// Text that is not an integer, such as '5s', throws and is ignored, leaving the
				// 60000 ms default. Zero or negative values also keep the default.
				int intDelay = Integer.valueOf(delay);
				if(intDelay>0) {
					// Multiplying by 1000L widens to long, so large second counts do not overflow
					// int.
					delayValue = intDelay*1000L;
				}
			} catch (Exception e) {
			}
			
		}
		return delayValue;
	}

	/**
	 * This function verifies the baton profile status
	 * 
	 * @return the response message carrying the profile status.
	 */
	private WorkflowMessage verifyProfileStatus(String url, WorkflowMessage message) {

		String profilerId = message.getValue(PROFILER_ID);
		
		WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
		String errorMsg = "";
		
		try {
			Vector<String> params = new Vector<String>();
			params.addElement(profilerId);
			XmlRpcClient baton = buildRPCClient(url);
			// profileInfo replies with a map read here under the keys status, result and progress.
			Object result = baton.execute("Baton.Profiles.profileInfo", params);
			logger.debug("result=" + result + ".");
			// A reply that is not a HashMap, or one without a progress entry, throws here or at
			// the log line below and ends in the nack with status Error.
			Map<Object,Object> dictionary = (HashMap) result;
			String status = (String) dictionary.get(STATUS);
			String successResult = (String) dictionary.get(RESULT);
			Integer progress = (Integer) dictionary.get("progress");
			logger.debug("status=" + status + ", result=" + successResult + ", progress=" + progress.intValue());

			// Only the percent is published; waitForProfile decides when to stop from the STATUS
			// value instead.
			WPCLCommand command = new WPCLCommand("task-update");
			command.addParameter(PERCENT, progress.toString());
			responseMessage.setCommand(command);

			responseMessage.putValue(STATUS, status);
			responseMessage.putValue(RESULT, successResult);
			responseMessage.setSource(null);
			return responseMessage;
		} catch(XmlRpcClientException e) {
			errorMsg =  e.getMessage(); 
			logger.error("Problem with XMLRPC method call from client side.", e);

		} catch(MalformedURLException e) {
			errorMsg =  e.getMessage(); 
			logger.error("URL of BATON Application is invalid.", e);

		} catch(XmlRpcException e) {
			errorMsg =  e.getMessage(); 
			logger.error("Problem with XMLRPC method call from client side.", e);
		} catch(IOException e) {
			errorMsg =  e.getMessage(); 
			logger.error("IO Problem", e);

		} catch(Exception e) {
			errorMsg =  e.getMessage(); 
			logger.error("Unable to handle message", e);

		}
		responseMessage.setType(WorkflowMessage.MessageType.nack);
		responseMessage.putValue(STATUS, ERROR);
		
		responseMessage.putValue(ERROR_MESSAGE, errorMsg);
		responseMessage.setSource(null);
		return responseMessage;

	}

	/**
	 * Marshals the response to a DOM, serializes its root element to text and wraps that text as a
	 * string payload. Marshalling and transformation errors are only logged, so the payload is
	 * whatever reached the buffer, which is empty if marshalling failed.
	 */
	private IAdaptorResponse transform(WorkflowMessage responseMessage) {

		Marshaller marshaller = Marshaller.newMarshaller();
		// Marshal to a stream
		StringWriter sw = new StringWriter();

		try {
			Document responseDoc = marshaller.marshal(responseMessage);
			// A new TransformerFactory and Transformer are created for each response, so nothing
			// is shared between calls.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(responseDoc.getDocumentElement()), new StreamResult(sw));
		} catch(MarshalException e) {
			logger.error(e);
		} catch(TransformerException | TransformerFactoryConfigurationError e) {
			logger.error(e);
		}

		IMessage iMessage = new MessageImpl(new StringPayload(sw.getBuffer().toString()));
		return new AdaptorResponseImpl(iMessage);
	}

	/**
	 * Nothing to release, since each request builds its own XmlRpcClient.
	 */
	@Override
	public void destroy() {
	}

	/**
	 * Accepts a request only if its payload converts and its UID is in messages. A conversion
	 * failure is logged with the raw payload and refused, not thrown.
	 */
	@Override
	public boolean canDeliver(IAdaptorRequest request) {
		try{
    		WPCLConverter converter = new WPCLConverter();
    		WorkflowMessage wfsMessage = converter.convert(request.getMessage());
    		if (!messages.contains(wfsMessage.getMessageUID().getUID())) {
    			return false;
    		}   		
	    }catch(Exception ex){
	           logger.warn("Unable to handle message " + request.getMessage().getPayload().getContent(),ex);
	           return false;
	    }
		return true;
	}

	/* 
	 * Send request to execute testplan --- VerifyFile
	 * if success, update the task id and send back, 
	 * if error , send back nack response.	
	 */
	private IAdaptorResponse executeTestPlan(String url, WorkflowMessage message) {

		String testPlan = message.getValue(TESTPLANNAME);
		String srcFile = message.getValue(SOURCEFILE);
		String priority = message.getValue(PRIORITY);
		
		String description = "";		
		String errorMsg = "";
		try {
			// Unlike in getReport, a failed validation here is caught and returned as a nack with
			// status Error and an empty description.
			Util.validateRequired(message, new String[] { TESTPLANNAME, SOURCEFILE });
		} catch (RuntimeException e) {
			errorMsg =  e.getMessage(); 
			logger.error("please check param:testPlan and SourFile value, testPlan: " + testPlan + " srcFile:" + srcFile + "errorMsg " + errorMsg);
			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);

			responseMessage.putValue(STATUS, ERROR);
			responseMessage.putValue(DESCRIPTION, description);							
			responseMessage.putValue(ERROR_MESSAGE, errorMsg);
			responseMessage.setSource(null);
			return transform(responseMessage);	
		}

		try {
			XmlRpcClient batonClient = buildRPCClient(url);

			// verifyFile takes four positional arguments: plan name, TEST_PLAN_VERSION, priority
			// and media path. The priority falls back to the configured default and then to
			// 'Normal'.
			ArrayList<String> verifyFileParams = new ArrayList<String>();
			verifyFileParams.add(testPlan);
			verifyFileParams.add(TEST_PLAN_VERSION);
			if (priority != null && !priority.isEmpty()) {
				verifyFileParams.add(priority);
			} else {
				verifyFileParams.add(getDefaultPriority());
			}
			// For FTP sources the password and port are stripped from the path sent to the server;
			// UNC sources are cut to start at the double backslash.
			verifyFileParams.add(getMediaFilePath(srcFile));

			try {
				// The server's reply is stored unconverted as the taskId value.
				Object result = batonClient.execute("Baton.Tasks.verifyFile", verifyFileParams);
				logger.debug("Task Id: " + result);

				WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
				responseMessage.putValue(TASKID, result);
				responseMessage.setSource(null);
				return transform(responseMessage);
			} catch(XmlRpcException e) {
				// Only this server message triggers registration and a single retry. A second
				// failure propagates to the outer XmlRpcException catch.
				if (e.getMessage().startsWith("Task could not be scheduled. Reason: Content Location")) {
					String contentLocation = message.getValue(CONTENT_LOCATION);
					logger.warn("Content Location has not registed for " + srcFile);
					// A contentLocation value, when present, decides what gets registered;
					// otherwise the location is derived from srcFile.
					registerContentLocation(batonClient, srcFile, contentLocation);
					Object result = batonClient.execute("Baton.Tasks.verifyFile", verifyFileParams);
					logger.debug("Task Id: " + result);

					WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
					responseMessage.putValue(TASKID, result);
					responseMessage.setSource(null);
					return transform(responseMessage);
				} else {
					// Other server faults are wrapped with a prefix and handled by the outer
					// catch, which also copies the text into description.
					throw new XmlRpcException("Error excuting test plan, " + e.getMessage(), e);
				}
			}

		} catch(MalformedURLException e) {
			errorMsg =  e.getMessage();
			logger.error("URL of BATON Application is invalid.", e);

		} catch(XmlRpcClientException e) {
			errorMsg =  e.getMessage();
			logger.error("Problem with XMLRPC method call from client side.", e);
		} catch(XmlRpcException e) {
			errorMsg =  e.getMessage();
			logger.error("Problem with XMLRPC method call.", e);
			description =  e.getMessage();;
		} catch(FileNotFoundException e) {
			errorMsg =  e.getMessage();
			logger.error("sourceFile does not exist. "+errorMsg, e);
		}

		catch(Exception e) {
			errorMsg =  e.getMessage();
			logger.error("Couldn't connect to Baton XMLRPC Server. "+errorMsg, e);
		}

		// Every failure that reaches this point produces the same nack. Only errorMsg differs,
		// plus description for server faults.
		WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);

		responseMessage.putValue(STATUS, ERROR);
		responseMessage.putValue(DESCRIPTION, description);

		responseMessage.putValue(ERROR_MESSAGE, errorMsg);
		responseMessage.setSource(null);
		return transform(responseMessage);
	}

	/**
	 * Registers the place holding the media before verifyFile is retried. The kind of location is
	 * chosen from the text: 'FTP:' in any case, then a double backslash for UNC, otherwise a local
	 * path whose parent directory is registered.
	 */
	private void registerContentLocation(XmlRpcClient batonClient, String srcFile, String contentLocation) throws XmlRpcException, FileNotFoundException {
		Vector<String> locations = new Vector<String>();
		// Register ContentLocation
		if (contentLocation != null && !contentLocation.isEmpty()) {
			/* If the user supplied a contentLocation, register that location directly */
			Vector<Object> params = getContentLocationInfo(contentLocation);
			if (contentLocation.toUpperCase().contains("FTP:")) {
				registerLocation(batonClient, params, true);
			} else if (contentLocation.contains("\\\\")){
				// A colon with a UNC path marks credentials written in front. The first parameter
				// is replaced by the text from the double backslash on; for example,
				// u:p@\\host\share\f.mxf keeps \\host\share\f.mxf.
				if (contentLocation.contains(":")) {
					int indexOfDoubleSlash = contentLocation.indexOf("\\\\");
					params.setElementAt(contentLocation.substring(indexOfDoubleSlash),0);
				}else {
					params.setElementAt(contentLocation,0);
				}
				registerLocation(batonClient,params,false);
			} else {
				// Register FS(File System) location
				contentLocation = contentLocation.replaceAll("\\\\","/");
				//find the parent directory of the file, then use that for registration
				File mediaFile = new File(contentLocation);
				// A bare file name has no parent directory. The resulting exception is not caught
				// here and ends in executeTestPlan's catch-all nack.
				locations.addElement(mediaFile.getParentFile().getPath());
				registerLocation(batonClient,locations);
			}
		} else if (srcFile.toUpperCase().contains("FTP:")){
			// Without a contentLocation, FTP and UNC sources register their own connection details
			// as parsed by getContentLocationInfo.
			registerLocation(batonClient, getContentLocationInfo(srcFile), true);
		} else if (srcFile.contains("\\\\")) {
			registerLocation(batonClient, getContentLocationInfo(srcFile), false);
		} else{
			srcFile = srcFile.replaceAll("\\\\","/");
			//find the parent directory of the file, then use that for registration
			try {
				File mediaFile = new File(srcFile);
				locations.addElement(mediaFile.getParentFile().getPath());
			} catch(Exception e) {
				// In this branch a missing parent directory is reported as FileNotFoundException,
				// which executeTestPlan logs as a missing source file.
				logger.error("Got exception in Baton Adaptor's registerContentLocation, sourceFile is invalid: " + srcFile);
				throw new FileNotFoundException("Error occur during register ContentLocation, sourceFile is invalid.");
			}
			registerLocation(batonClient,locations);
		}
		// a failed registration surfaces as an XmlRpcException
	}

	private String getFTPPassword(	String contentLocation) {

		int indexOfDoubleSlash = contentLocation.indexOf("//");
		int indexOfAtSign = contentLocation.indexOf("@");
		String passWord = "";
		if (indexOfAtSign != -1) {
			String nameAndPAssword = contentLocation.substring(indexOfDoubleSlash+2,indexOfAtSign);
			int indexOfColon = nameAndPAssword.indexOf(":");
			if (indexOfColon != -1) {
				passWord = nameAndPAssword.substring(indexOfColon+1);
			} else {
				passWord = "";
			}
		}
		return passWord;
	}

	private String getFTPPort(String contentLocation) {
		int indexOfDoubleSlash = contentLocation.indexOf("//");
		int indexOfAtSign = contentLocation.indexOf("@");
		String port = "";
		String hostAndPort = contentLocation.substring(indexOfDoubleSlash+2);

		if (indexOfAtSign != -1) {
			hostAndPort = contentLocation.substring(indexOfAtSign+1)	;
		}
		int indexOfPort = hostAndPort.indexOf(":");

		int endIndexOfPort = hostAndPort.indexOf("/");
		port = hostAndPort.substring(indexOfPort+1,endIndexOfPort);
		return port;
	}

	/** get mediaFilePath of FTP and file system location
	 * @param contentLocation
	 * @return String: mediaFilePath
	 */
	private String getMediaFilePath(String contentLocation) {
		String mediaFilePath = "";

		if (contentLocation.toUpperCase().contains("FTP:")) { // FTP location
			String ftpPassword = getFTPPassword(contentLocation);
			mediaFilePath = (ftpPassword.isEmpty() ? contentLocation : contentLocation.replace(":"+ftpPassword,"")).replace(":"+getFTPPort(	contentLocation),"");

		} else if(contentLocation.contains("\\\\")) { // UNC location
			// Any prefix before the double backslash, such as credentials, is dropped from the
			// path sent to the server.
			int indexOfDoubleSlash = contentLocation.indexOf("\\\\");
			mediaFilePath = contentLocation.substring(indexOfDoubleSlash);
		} else {
			contentLocation.replaceAll("\\\\","/");
			File mediaFile = new File(contentLocation);
			mediaFilePath = mediaFile.toString();
		}

		return mediaFilePath;
	}

	/**
	 * Parses a location into positional registration arguments. FTP gives host, port as an
	 * Integer, user and password; UNC gives parent folder, user and password. Any other text
	 * yields an empty vector.
	 */
	private Vector<Object> getContentLocationInfo(String contentLocation) {

		Vector<Object> params = new Vector<Object>();

		String userName = "";
		String passWord = "";

		if (contentLocation.toUpperCase().contains("FTP:")) {// FTP location
			int indexOfDoubleSlash = contentLocation.indexOf("//");
			int indexOfAtSign = contentLocation.indexOf("@");

			// Starts as everything after '//'. When credentials are present it is reset below to
			// the text after '@'.
			String hostAndPort = contentLocation.substring(indexOfDoubleSlash+2);

			if (indexOfAtSign != -1) {
				String nameAndPAssword = contentLocation.substring(indexOfDoubleSlash+2,indexOfAtSign);
				//get userName and passWord

				int indexOfColon = nameAndPAssword.indexOf(":");
				if (indexOfColon != -1) {
					userName = nameAndPAssword.substring(0, indexOfColon);
					passWord = nameAndPAssword.substring(indexOfColon+1);
				} else {
					userName = nameAndPAssword;
					passWord = "";
				}

				hostAndPort = contentLocation.substring(indexOfAtSign+1);
			}

			// hostAndPort is format ipAddress:port/mediaFileLocation

			int indexOfPort = hostAndPort.indexOf(":");
			// A slash is appended when the host has no path, so that indexOf('/') finds the end of
			// the host and port.
			if (!hostAndPort.contains("/"))
				hostAndPort=hostAndPort+"/";
			int endIndexOfPort = hostAndPort.indexOf("/");
			boolean hasPort = indexOfPort != -1 && indexOfPort < endIndexOfPort;
			// Without an explicit port the standard FTP port is used.
			String ipAddress = hasPort ? hostAndPort.substring(0,indexOfPort) : hostAndPort.substring(0,endIndexOfPort);
			String port = hasPort ? hostAndPort.substring(indexOfPort+1,endIndexOfPort) : "21";

			//get ipAddress and port
			params.addElement(ipAddress);
			// A port that is not numeric throws NumberFormatException here, which reaches
			// executeTestPlan's catch-all nack.
			params.addElement(Integer.valueOf(port));
			// FTP Location register is need userName and passWord,if not input we set userName or passWord to be "".
			params.addElement(userName);
			params.addElement(passWord);



		} else if (contentLocation.contains("\\\\")){ // UNC file location
			int indexOfColon = contentLocation.indexOf(":");
			int indexOfDoubleSlash = contentLocation.indexOf("\\\\");

			String pathOfUNCFolder = contentLocation.substring(indexOfDoubleSlash);

			// The last backslash trims off the file name; for example, \\host\share\a.mxf becomes
			// \\host\share.
			int indexOfLastSlash = pathOfUNCFolder.lastIndexOf("\\");
			if (indexOfLastSlash > 0){
				pathOfUNCFolder = pathOfUNCFolder.substring(0, indexOfLastSlash);
			}
			// Credentials sit before the double backslash as user:password followed by one
			// separator character. For example, u:p@\\host\share\a.mxf gives user 'u' and password
			// 'p'.
			if (indexOfColon != -1) {
				userName = contentLocation.substring(0, indexOfColon);
				passWord = contentLocation.substring(indexOfColon+1, indexOfDoubleSlash-1);
			}
			params.addElement(pathOfUNCFolder);
			params.addElement(userName);
			params.addElement(passWord);
		}
		return params;
	}

	private void registerLocation(XmlRpcClient baton,
			Vector<Object> params, boolean isFTP) throws XmlRpcException {
		String location;
		if (isFTP)
			location = "ftp://" + params.get(2) + "@" + params.get(0);
		else 
			location = (String)params.get(0);

		if (!isRegistered(baton,location)) {
			logger.info("Location not found.  Registering...");

			if (isFTP)
				baton.execute("Baton.Setup.ContentLocations.registerFTPLocation",params);
			else
				baton.execute("Baton.Setup.ContentLocations.registerUNCLocation", params);
		}

	}

	/**
	 * Registers a local folder, the first element of params, after the same existence check.
	 */
	private void registerLocation(XmlRpcClient baton, Vector<String> params) throws XmlRpcException {
		if (!isRegistered(baton,params.firstElement())){
			logger.info("Location not found.  Registering...");
			baton.execute("Baton.Setup.ContentLocations.registerFSLocation", params);
			logger.info("Register done!");
		}
	}

	/**
	 * Any successful info reply counts as registered. Only a fault whose text contains 'Content
	 * Location <location> not found.' means unregistered; any other fault is rethrown with the
	 * location named.
	 */
	private boolean isRegistered(XmlRpcClient baton, String location) throws XmlRpcException{
		Vector<String> params = new Vector<String>();
		params.add(location);

		logger.debug("Checking registration status of content location: "+location);
		try {
			HashMap<Object,String> info = (HashMap) baton.execute("Baton.Setup.ContentLocations.info",params);
			return true;
		} catch(XmlRpcException e) {
			if(e.getMessage().contains("Content Location "+location+" not found.")){
				return false;
			}else{
				throw new XmlRpcException("Error trying to register location '" + location + "'.",e);
			}
		}
	} 

	/**
	 * Trims the text, then decodes it with the MIME decoder, which skips line breaks inside the
	 * data. Invalid input is logged and yields null.
	 */
	private static final byte[] b64decode(String data) {
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(data.trim());
			return bytes;
		} catch(IllegalArgumentException e) {
			logger.error(e.getMessage(), e);
			System.out.println("Exception caught when base64 decoding!" + e.toString());
			return null;
		}
	}
	
	private XmlRpcClient buildRPCClient(String url) throws Exception{
		XmlRpcClient client = new XmlRpcClient();
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		URL clientURL = new URL(url);
		String userInfo = clientURL.getUserInfo();
		if (userInfo!= null){
			// Splitting on ':' means user info without a colon, such as 'u', gets an empty
			// password.
			String[] user = userInfo.split(":");
			if (user != null){
				config.setBasicUserName(user[0]);
				config.setBasicPassword(user.length > 1 ? user[1] : "");
			}
		}
		config.setServerURL(new URL(stripUserInfo(url)));
		client.setConfig(config);
		// Replaces the client's default type factory with an XmlRpcTypeNil built around this
		// client, before the client is returned.
		XmlRpcTypeNil typeNil = new XmlRpcTypeNil(client);
		client.setTypeFactory(typeNil);
		return client;
	
	}
	
	private String stripUserInfo(String url)throws Exception{
		URL clientURL = new URL(url);
		return clientURL.getProtocol()+"://"+clientURL.getHost()+":"+clientURL.getPort()+clientURL.getFile();
	}
	
	/**
	 * Returns the DEFAULT_PRIORITY configuration value, or 'Normal' when it is absent. A value
	 * that is not a String fails the cast, which ends in executeTestPlan's catch-all nack.
	 */
	private  String getDefaultPriority() {
		String result = "Normal";
		
		Object obj = conf.getParameterValue("DEFAULT_PRIORITY");	
		
		if (obj != null ) {
			logger.debug("priority read from configuration: " + obj);
			result = (String)obj;
		}
		return result;
	}

}
