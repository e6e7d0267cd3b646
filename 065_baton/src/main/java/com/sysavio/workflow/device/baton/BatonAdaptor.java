/*
 * Relays workflow commands to a remote XML-RPC server that runs test plans on media files,
 * profiles files and returns task status and reports. canDeliver and transmit both convert the
 * incoming request with WPCLConverter. transmit then picks a handler from the message UID and uses
 * the first destination's connection string as the server URL. Each handler builds a fresh client
 * through buildRPCClient, calls one or more remote methods, and turns the outcome into an ack or
 * nack WorkflowMessage that transform serializes to XML text. The two wait handlers poll the
 * status methods in a loop, passing each interim result to the registered command executor between
 * sleeps.
 */
package com.sysavio.workflow.device.baton;

import com.sysavio.watchpoint.communication.Util;
import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.adaptor.AdaptorResponseImpl;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;
import com.sysavio.workflow.comm.IDevice;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.util.WPCLConverter;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessage.MessageType;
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

public class BatonAdaptor implements IAdaptor {
	private static final Logger logger = Logger.getLogger(BatonAdaptor.class);

	/**
	 * Message UIDs handled by this adaptor. transmit maps each one to exactly one handler, and the
	 * messages list below holds all eleven for canDeliver.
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
	private static final String WAITFORTESTPLAN ="01bv10";
	private static final String WAITFORPROFILE = "01bv11";
	
	/**
	 * Keys read from incoming message values: the test plan name, the media source path and the
	 * base path for the profile report file.
	 */
	private static final String TESTPLANNAME = "testPlanName";
	private static final String SOURCEFILE = "sourceFile";
	private static final String METADATAREPORT = "metaDataReportFile";

	/**
	 * Keys and values used in response messages and task-update command parameters. STATUS is set
	 * to ERROR on the exception paths of the status and test plan handlers.
	 */
	private static final String STATUS = "status";
	private static final String TASK_STATUS = "taskStatus";
	private static final String ERROR = "Error";
	private static final String PERCENT = "percent";
	private static final String DESCRIPTION = "description";
	private static final String REPORTFILE = "reportFile";
	private static final String RESULT = "result";
	private static final String PROFILER_ID = "profilerId";
	/**
	 * Key for the poll interval in seconds. DEFAULT_DELAY is used when this value is absent,
	 * blank, not a number or not positive.
	 */
	private static final String DELAY = "delay";
	private static final int DEFAULT_DELAY = 60;
	
	private static final String STATUS_FINISHED = "finished";
	private static final String STATUS_ABORTED = "aborted";
	
	
	private static final String TASKID = "taskId";
	/**
	 * Sent as the second argument of every verifyFile call, between the plan name and the
	 * priority.
	 */
	public static final String TEST_PLAN_VERSION = "";
	public static final String PRIORITY = "priority";

	public static final String CONTENT_LOCATION = "contentLocation";

	/**
	 * canDeliver returns false for any UID not in this list.
	 */
	private static final List<String> messages = Arrays.asList(new String[]{EXECUTETESTPLAN,VERIFYTASKSTATUS,
			GET_PDF_REPORT,DELETETASK,GETPROFILE,GETXMLREPORT,PROFILE_FILE,VERIFY_PROFILE_STATUS,DELETE_PROFILE_TASK,WAITFORTESTPLAN,WAITFORPROFILE});
	/**
	 * Set by init and read only by getDefaultPriority. It stays null until init runs, so init must
	 * come before any test plan request that has no priority.
	 */
	IAdaptorConfiguration conf = null;

	public void init(IAdaptorConfiguration configuration) {
		this.conf = configuration;
		logger.info("Initialized");
	}

	/**
	 * Converts the request, then dispatches on the UID string. A conversion failure is wrapped in
	 * AdaptorException, and so is a UID that matches none of the eleven constants. The two verify
	 * handlers return a WorkflowMessage so that the wait loops can inspect it, which is why only
	 * those two are passed through transform here.
	 */
	public IAdaptorResponse transmit(IAdaptorRequest iar) throws AdaptorException {
		WorkflowMessage message = null;

		try {
			message = new WPCLConverter().convert(iar.getMessage());
		} catch (Exception e) {
			throw new AdaptorException(e);
		}

		IMessageUID messageUID = message.getMessageUID();
		logger.debug("Processing message["+messageUID.getUID()+"] - "+messageUID.getName());
		// Only the first destination is used. Its connection string becomes the XML-RPC URL and
		// may carry user info for basic authentication, which buildRPCClient splits off.
		String url = DeviceTypeUtil.getConnectionString((IDevice) iar.getDestinations().get(0));

		if (messageUID.getUID().equals(EXECUTETESTPLAN)){
			return this.executeTestPlan(url, message);
		}else if(messageUID.getUID().equals(VERIFYTASKSTATUS)){
			WorkflowMessage responseMessage = this.verifyTaskStatus(url, message);
			return this.transform(responseMessage);
		}else if(messageUID.getUID().equals(GET_PDF_REPORT)){
			return this.getReport(url, message);
		}else if(messageUID.getUID().equals(DELETETASK)){
			return this.deleteTask(url, message);
		}else if(messageUID.getUID().equals(GETPROFILE)){
			return this.getProfileReport(url, message);
		}else if(messageUID.getUID().equals(GETXMLREPORT)){
			return this.getReport(url, message, false);
		}else if(messageUID.getUID().equals(PROFILE_FILE)){
			return this.profileFile(url, message);
		}else if(messageUID.getUID().equals(this.DELETE_PROFILE_TASK)){
			return this.deleteProfileTask(url, message);
		}else if(messageUID.getUID().equals(VERIFY_PROFILE_STATUS)){
			WorkflowMessage responseMessage = this.verifyProfileStatus(url, message);
			return this.transform(responseMessage);
		}else if(messageUID.getUID().equals(WAITFORTESTPLAN)){
			return this.waitForTestPlan(url, message);				
		}else if(messageUID.getUID().equals(WAITFORPROFILE)){
			return this.waitForProfile(url, message);				
		}

		throw new AdaptorException(messageUID+" Is unknown");

	}

	/**
	 * Deletes a profiling job by profiler id. The remote call is expected to answer with a
	 * Boolean, whose text form goes under the result key of the ack. Any exception, including a
	 * failed cast, yields a nack carrying the exception message.
	 */
	private IAdaptorResponse deleteProfileTask(String url,
			WorkflowMessage message) {

		String profilerId = message.getValue(this.PROFILER_ID);

		String errorMsg = "";

		try{

			XmlRpcClient baton = buildRPCClient(url);

			Vector<String> params = new Vector<String>();
			params.addElement(profilerId);

			Object result = baton.execute("Baton.Profiles.deleteProfile", params);

			logger.debug("delete task result return class = "+result.getClass().getName() + ", toString()="+result.toString());

			WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);

			logger.debug("delete profile result="+(Boolean)result+".");
			responseMessage.putValue("result", ((Boolean)result).toString());

			responseMessage.setSource(null);

			return this.transform(responseMessage);


		}catch(Exception e){
			errorMsg = e.getMessage();
			logger.error("Got exception while deleting the task",e);
			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
			responseMessage.setSource(null);
			responseMessage.putValue("error-message", errorMsg);
			return this.transform(responseMessage);
		}
	}
	/**
	 * Removes a completed task. The remote method takes one array argument, so the single-element
	 * list is wrapped in an Object array. The reply is an array whose first entry, if present, is
	 * echoed under the taskId key; an empty reply echoes an empty value.
	 */
	private IAdaptorResponse deleteTask(String url,
			WorkflowMessage message) {

		String taskId = message.getValue(TASKID);

		String errorMsg = "";

		try{

			XmlRpcClient baton = buildRPCClient(url);

			ArrayList<String> params = new ArrayList<String>();
			params.add(new String(taskId));
			
			Object[] result = (Object[])baton.execute("Baton.Tasks.deleteCompletedTasks", new Object[]{params});

			logger.debug("delete task result return class = "+result.getClass().getName() + ", toString()="+result.toString());

			WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);

			if(result == null || result.length<=0){
				responseMessage.putValue(TASKID, "");

			}else{
				logger.debug("delete result="+result[0].toString()+".");
				responseMessage.putValue(TASKID, result[0].toString());
			}

			responseMessage.setSource(null);

			return this.transform(responseMessage);


		}catch(Exception e){
			errorMsg = e.getMessage();
			logger.error("Got exception while deleting the task",e);
			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
			responseMessage.setSource(null);
			responseMessage.putValue("error-message", errorMsg);
			return this.transform(responseMessage);
		}
	}

	private IAdaptorResponse getReport(String url, WorkflowMessage message) {
		return this.getReport(url, message, true);
	}

	/**
	 * Fetches a task report and writes it to disk at the reportFile value plus an extension. With
	 * PDFReport true the server's PDF method is called and '.pdf' is appended; otherwise the XML
	 * report method is called and '.xml' is appended. For a reportFile of out/r and a PDF request,
	 * the file written is out/r.pdf. The ack carries no extra values, and any failure, including
	 * I/O, gives a nack with the exception message.
	 */
	private IAdaptorResponse getReport(String url, WorkflowMessage message, boolean PDFReport) {

		String reportFileName = message.getValue(REPORTFILE);
		String taskId = message.getValue(TASKID);

		String errorMsg = "";

		try{
			XmlRpcClient baton = buildRPCClient(url);

			Vector<String> params = new Vector<String>();
			params.addElement(taskId);

			Object result;

			if(PDFReport){
				result = (String)baton.execute("Baton.Tasks.reportInPDF", params);
				reportFileName = reportFileName + ".pdf";
			}else{
				result = (String)baton.execute("Baton.Tasks.report", params);
				reportFileName = reportFileName + ".xml";
			}

			if (result instanceof XmlRpcException) {
				throw (XmlRpcException) result;
			}

			String report = (String) result;
			File file = new File(reportFileName);
			File fileParent = file.getParentFile();
			// Missing parent folders are created so that the write below does not fail on a new
			// path.
			if (!fileParent.exists()){
				fileParent.mkdirs();
			}

			FileOutputStream fos = new FileOutputStream(file);

			// PDF reports arrive base64 encoded
			try{
				if(PDFReport){
					byte[] reportArray = b64decode(report);
					fos.write(reportArray);
				}else{
					// The XML text is encoded with the platform default charset, as
					// String.getBytes() with no argument does.
					fos.write(report.getBytes());
				}
			}finally{
				fos.close();
			}
			
			WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
			
			responseMessage.setSource(null);

			return this.transform(responseMessage);

		}catch(Exception e){
			errorMsg = e.getMessage();
			logger.error("Got exception while writing the file",e);
			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
			responseMessage.setSource(null);
			responseMessage.putValue("error-message", errorMsg);
			return this.transform(responseMessage);
		}

	}

	/**
	 * Starts profiling of the media file named by sourceFile and returns the profiler id the
	 * server hands back under PROFILER_ID. This is the same key that the profile status, wait,
	 * report and delete handlers read their id from.
	 */
	private IAdaptorResponse profileFile(String url, WorkflowMessage message) {

		String mediaFilePath =  message.getValue(SOURCEFILE);

		String errorMsg = "";

		try{

			XmlRpcClient baton = buildRPCClient(url);			

			Vector<String> params = new Vector<String>();
			params.addElement(mediaFilePath);

			String profilerId = (String)baton.execute("Baton.Profiles.profileFile", params);

			logger.debug("profilerId="+profilerId);

			WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
			responseMessage.putValue(PROFILER_ID, profilerId);

			return this.transform(responseMessage);

		}catch(Exception e){
			errorMsg = e.getMessage();
			logger.error("Got exception while trying to profile a file",e);
			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
			responseMessage.setSource(null);
			responseMessage.putValue("error-message", errorMsg);
			return this.transform(responseMessage);
		}

	}

	/**
	 * Downloads the profile for a profiler id as XML text and writes it to metaDataReportFile plus
	 * '.xml', so a value of m/p lands in m/p.xml. A close failure is only logged and the ack
	 * stands. A write failure reaches the outer catch and produces a nack.
	 */
	private IAdaptorResponse getProfileReport(String url, WorkflowMessage message) {
		String profilerId = message.getValue(PROFILER_ID);
		String metaDataReport = message.getValue(METADATAREPORT);
		
		String errorMsg = "";

		try{
			XmlRpcClient baton = buildRPCClient(url);			

			Vector<String> params = new Vector<String>();
			params.addElement(profilerId);

			Object result = baton.execute("Baton.Profiles.getProfile", params);

			if (result instanceof XmlRpcException) {
				logger.debug("Exception: "+((XmlRpcException) result).getMessage());
				throw (XmlRpcException) result;
			}

			String report = (String) result;
			File file = new File(metaDataReport + ".xml");		
			FileOutputStream fos = null;						
				
			
			try {
				fos = new FileOutputStream(file);
				fos.write(report.getBytes());
				fos.flush();			
			}	finally{			
				if (fos != null){
					try {
						fos.close();
					} catch (Exception e) {
						logger.warn("Failed to close file: " + metaDataReport+".xml", e);
					}
				}
			}
			
			WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
			responseMessage.setSource(null);

			return this.transform(responseMessage);

		}catch(Exception e){
			errorMsg = e.getMessage();
			logger.error("Got exception while getting metadata file",e);
			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
			responseMessage.setSource(null);
			responseMessage.putValue("error-message", errorMsg);
			return this.transform(responseMessage);
		}
	}

	/**
	 * Polls a task with up to three remote calls on the same parameters: status, then progress,
	 * then result. The returned message is an ack only when the task is neither cancelled nor
	 * aborted and its result is neither unknown nor partial. Every other outcome, including any
	 * exception, is a nack.
	 */
	private WorkflowMessage verifyTaskStatus(String url, WorkflowMessage message) {
		String taskId = message.getValue(TASKID);

		WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);

		String errorMsg = "";

		try {			

			Vector<String> params = new Vector<String>();
			params.addElement(taskId);

			XmlRpcClient baton = buildRPCClient(url);

			Object[] taskStatusObj = (Object[])baton.execute("Baton.Tasks.status",
					params);

			// The status reply is a two-element array: the status word first, then its
			// description.
			String taskStatus = taskStatusObj[0].toString();
			String taskStatusDescription = taskStatusObj[1].toString();

			logger.debug("Task status : " + taskStatus);

			// Cancelled or aborted tasks return at once, skipping the progress and result calls,
			// so the message has no task-update command. waitForTestPlan then keeps its previous
			// status but leaves its loop because of the nack type.
			if(taskStatus.equalsIgnoreCase("Cancelled") || taskStatus.equalsIgnoreCase("Aborted")){
				responseMessage.setType(MessageType.nack);
				responseMessage.putValue("error-message", taskStatusDescription);
				responseMessage.putValue("status", taskStatus);
				responseMessage.putValue(DESCRIPTION, taskStatusDescription);
				return responseMessage;
			}
			
			// Progress comes back as an Integer and is turned into text for the command parameter;
			// for example, 42 becomes '42'.
			String percent = Integer.toString((Integer)baton.execute("Baton.Tasks.progress",
					params));

			logger.debug("Task status percent:" + percent);

			Object[]  result = (Object[])baton.execute("Baton.Tasks.result",
					params);
			
			logger.debug("task result return class = "+result.getClass().getName() + "toString()"+result.toString());
			
			String verificationStatus = result[0].toString();

			logger.debug("Task Result status:" + verificationStatus);

			String description = result[1].toString();

			logger.debug("Task Result description:" + description);

			// The comparison ignores case, so a result of UNKNOWN or partial both give a nack
			// whose error text is the server's description.
			if(verificationStatus.equalsIgnoreCase("unknown") || verificationStatus.equalsIgnoreCase("Partial")){
				responseMessage.setType(MessageType.nack);
				responseMessage.putValue("error-message", description);
			}else{
				responseMessage.setType(MessageType.ack);
			}
			
			// The task-update command carries the percent and the raw task status. waitForTestPlan
			// reads TASK_STATUS from it, and the command executor receives the whole message.
			WPCLCommand command = new WPCLCommand("task-update");
			command.addParameter(PERCENT, percent);
			command.addParameter(TASK_STATUS, taskStatus);
			responseMessage.setCommand(command);
			responseMessage.putValue(STATUS, verificationStatus);
			responseMessage.putValue(DESCRIPTION, description);
			responseMessage.setSource(null);

			return responseMessage;
		} catch (XmlRpcClientException e) {
			errorMsg = e.getMessage();
			logger.error("Problem with XMLRPC method call from client side.",e);
		} catch (MalformedURLException e) {
			errorMsg = e.getMessage();
			logger.error("URL of BATON Application is invalid.",e);
		} catch (XmlRpcException e) {
			errorMsg = e.getMessage();
			logger.error("Problem with XMLRPC method call from client side.",e);
		} catch (IOException e) {
			errorMsg = e.getMessage();
			logger.error("IO Problem",e);
		} catch(Exception e) {
			errorMsg = e.getMessage();
			logger.error("Unable to handle message",e);
		}

		// Reached only from a catch block, because the success and cancelled paths return earlier.
		// The ack created at the start is turned into a nack with STATUS Error.
		responseMessage.setType(MessageType.nack);
		responseMessage.putValue(STATUS, ERROR);
		responseMessage.putValue("error-message", errorMsg);
		responseMessage.setSource(null);

		return responseMessage;
	}

	/**
	 * Blocks until the task reports status Finished or a poll yields a nack, calling
	 * verifyTaskStatus every delay seconds. The last polled message is serialized and returned, so
	 * the caller sees either the finished ack or the nack that ended the wait.
	 */
	private IAdaptorResponse waitForTestPlan(String url, WorkflowMessage message) {
				
		long delayValue = this.getDelayValue(message);
		
		WorkflowMessage responseMessage = this.verifyTaskStatus(url, message);
		String status = "";
		if(responseMessage.getCommand() != null){	
			status = responseMessage.getCommand().getParameterValue(this.TASK_STATUS);			
		}
		
		logger.debug("Message type = "+responseMessage.getType()+" status = "+status);
		
		// The loop repeats only while the latest message is an ack and the status is not exactly
		// 'Finished'. This comparison is case-sensitive, unlike the one in the profile loop. An
		// ack with any other status text repeats the loop; a nack, for instance from a partial
		// result or a failed call, ends it.
		while(!responseMessage.getType().equals(MessageType.nack) && responseMessage.getType().equals(MessageType.ack) && !"Finished".equals(status)){
			
			// The executor is looked up on each pass and given the interim message, which carries
			// the task-update command with the current percent and status.
			ICommandExecutor executor = (ICommandExecutor)ServiceRegistry.getDefault().lookup(ICommandExecutor.class);
			
			executor.execute(responseMessage);
			
			try{
				Thread.sleep(delayValue);
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
				responseMessage.setType(MessageType.nack);
				responseMessage.putValue("error-message", "Interrupted while waiting for test plan");
				break;
			}catch(Exception e){}
			
			// Polls again with the original request message, so the same taskId is sent on every
			// pass.
			responseMessage = this.verifyTaskStatus(url, message);
			
			if(responseMessage.getCommand() != null){	
				status = responseMessage.getCommand().getParameterValue(this.TASK_STATUS);			
			}
			
			logger.debug("Message type = "+responseMessage.getType()+" status = '"+status+"'");

		}
		return this.transform(responseMessage);
	}
	
	/**
	 * Profile counterpart of waitForTestPlan. It polls verifyProfileStatus every delay seconds and
	 * hands each interim message to the command executor until the loop condition below ends it.
	 */
	private IAdaptorResponse waitForProfile(String url, WorkflowMessage message) {
		long delayValue = this.getDelayValue(message);
		WorkflowMessage responseMessage = this.verifyProfileStatus(url, message);
		
		
		// The status is read from the message values rather than from the command, because
		// verifyProfileStatus puts only the percent into its task-update command.
		String status = responseMessage.getValue(STATUS);
		
		
		// Stops on "finished", "aborted" or "Error", case-insensitive, or when no status is
		// reported. verifyProfileStatus puts "Error" in
		// STATUS on any failure, so a failing poll also ends the loop rather than spinning.
		while(status != null && !(status.equalsIgnoreCase(this.STATUS_FINISHED)) && !(status.equalsIgnoreCase(this.STATUS_ABORTED)) && !(status.equalsIgnoreCase(this.ERROR))){
			ICommandExecutor executor = (ICommandExecutor)ServiceRegistry.getDefault().lookup(ICommandExecutor.class);		
			executor.execute(responseMessage);
			
			try{
				Thread.sleep(delayValue);
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
				responseMessage.setType(MessageType.nack);
				responseMessage.putValue("error-message", "Interrupted while waiting for profile");
				break;
			}catch(Exception e){}
			
			responseMessage = this.verifyProfileStatus(url, message);
			status = responseMessage.getValue(STATUS);
		}
		
		return this.transform(responseMessage);
	}
	
	/**
	 * Returns the poll interval in milliseconds. A delay value of '5' gives 5000. A missing,
	 * blank, non-numeric, zero or negative value keeps the default of 60 seconds, that is 60000.
	 * Parse errors are swallowed so that a bad value never fails the wait.
	 */
	private long getDelayValue(WorkflowMessage message){
		long delayValue = DEFAULT_DELAY * 1000;
		String delay = message.getValue(DELAY);
		if(delay != null && !delay.trim().equals("")){
			try{
				int intDelay = Integer.valueOf(delay);
				if(intDelay > 0){
					delayValue = intDelay * 1000;
				}
			}catch(Exception e){}
		}
		return delayValue;
	}
	/**
	 * Reads profiling progress from the server's profile info call, whose reply is a map with
	 * status, result and progress entries. The ack copies status and result into message values
	 * and progress into a task-update command. Any exception, such as a missing progress entry or
	 * a reply of another type, gives a nack with STATUS Error.
	 */
	private WorkflowMessage verifyProfileStatus(String url, WorkflowMessage message) {
		String profilerId = message.getValue(PROFILER_ID);

		WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
		String errorMsg = "";

		try{
			Vector<String> params = new Vector<String>();
			params.addElement(profilerId);

			XmlRpcClient baton = buildRPCClient(url);
			Object result = baton.execute("Baton.Profiles.profileInfo", params);

			logger.debug("result="+result+".");

			@SuppressWarnings("unchecked")
			Map<Object, Object> dictionary = (HashMap)result;

			String status = (String)dictionary.get(STATUS);
			String successResult = (String)dictionary.get(RESULT);
			Integer progress = (Integer)dictionary.get("progress");
			logger.debug("status="+status+", result="+successResult+", progress="+progress.intValue());

			WPCLCommand command = new WPCLCommand("task-update");
			command.addParameter(PERCENT, progress.toString());
			responseMessage.setCommand(command);
			responseMessage.putValue(STATUS, status);
			responseMessage.putValue(RESULT, successResult);
			responseMessage.setSource(null);

			return responseMessage;
		} catch (XmlRpcClientException e) {
			errorMsg = e.getMessage();
			logger.error("Problem with XMLRPC method call from client side.",e);
		} catch (MalformedURLException e) {
			errorMsg = e.getMessage();
			logger.error("URL of BATON Application is invalid.",e);
		} catch (XmlRpcException e) {
			errorMsg = e.getMessage();
			logger.error("Problem with XMLRPC method call from client side.",e);
		} catch (IOException e) {
			errorMsg = e.getMessage();
			logger.error("IO Problem",e);
		} catch(Exception e) {
			errorMsg = e.getMessage();
			logger.error("Unable to handle message",e);
		}

		responseMessage.setType(MessageType.nack);
		responseMessage.putValue(STATUS, ERROR);
		responseMessage.putValue("error-message", errorMsg);
		responseMessage.setSource(null);
		
		return responseMessage;

	}

	/**
	 * Marshals the message to a DOM and writes its root element out as text with a default
	 * identity Transformer. Marshalling or transformation errors are only logged. The response is
	 * then built from whatever text the writer holds.
	 */
	private IAdaptorResponse transform(WorkflowMessage responseMessage) {
		Marshaller m = Marshaller.newMarshaller();
		StringWriter sw = new StringWriter();

		try {
			Document responseDoc = m.marshal(responseMessage);

			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(responseDoc.getDocumentElement()), new StreamResult(sw));
		} catch (MarshalException e) {
			logger.error(e);
		} catch (TransformerException e) {
			logger.error(e);
		} catch (TransformerFactoryConfigurationError e) {
			logger.error(e);
		}

		IMessage iMessage = new MessageImpl(new StringPayload(sw.getBuffer().toString()));
		return new AdaptorResponseImpl(iMessage);
	}

	public void destroy() {
	}


	/**
	 * Accepts a request only if it converts to a WorkflowMessage and its UID is in the messages
	 * list. A conversion failure is logged with the raw payload and answered with false rather
	 * than thrown.
	 */
	public boolean canDeliver(IAdaptorRequest request) {
		try{
			WPCLConverter converter = new WPCLConverter();

			WorkflowMessage wfsMessage  = converter.convert(request.getMessage());

			if(!messages.contains(wfsMessage.getMessageUID().getUID())){
				return false;
			}

		} catch (Exception ex){
			logger.warn("Unable to handle message "+request.getMessage().getPayload().getContent(),ex);
			return false;
		}

		return true;
	}

	/**
	 * Schedules a test plan run for a media file and returns the new task id under taskId.
	 * testPlanName and sourceFile are required, and the priority falls back to the configured
	 * default when the message has none.
	 */
	@SuppressWarnings("unchecked")
	private IAdaptorResponse executeTestPlan(String url,WorkflowMessage message){
		String testPlan = message.getValue(TESTPLANNAME);
		String srcFile = message.getValue(SOURCEFILE);
		String priority = message.getValue(PRIORITY);
		String description = "";
		String errorMsg = "";
		try{
			// A missing required value is answered with a nack at once, before any client for the
			// server is built.
			Util.validateRequired(message, new String[]{this.TESTPLANNAME,this.SOURCEFILE});
		}catch (RuntimeException e){
			errorMsg = e.getMessage();
			logger.error("please check param:testPlan and SourFile value, testPlan: "+ testPlan+" srcFile:"+ srcFile+ "errorMsg "+errorMsg);
			WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
			responseMessage.putValue(STATUS,ERROR);
			responseMessage.putValue(DESCRIPTION,description);
			responseMessage.putValue("error-message", errorMsg);
			responseMessage.setSource(null);
			return this.transform(responseMessage);
		}

		try {
			XmlRpcClient batonClient = buildRPCClient(url);

			// The remote verifyFile call takes its arguments in this order: plan name, version,
			// priority, media path. getMediaFilePath removes any FTP password and port from the
			// source path before it is sent.
			ArrayList<String> params = new ArrayList<String>();
			params.add(testPlan);
			params.add(TEST_PLAN_VERSION);
			if(priority != null && !priority.isEmpty()){
				params.add(priority);
			}else{
				params.add(getDefaultPriority());
			}

			params.add(getMediaFilePath(srcFile));
			
			try{
				Object result = batonClient.execute("Baton.Tasks.verifyFile", params);

				logger.debug("Task Id: " + result);

				WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
				responseMessage.putValue(TASKID, result);
				responseMessage.setSource(null);
				return this.transform(responseMessage);
			}catch (XmlRpcException e){
				// Register the missing content location, then retry once
				if(e.getMessage().startsWith("Task could not be scheduled. Reason: Content Location")){
					String contentLocation = message.getValue(CONTENT_LOCATION);
					logger.warn("Content Location has not registed for "+ srcFile);
					registerContentLocation(batonClient, srcFile, contentLocation);
					// Only one retry is made. If it fails too, its exception goes to the outer
					// catch blocks and becomes a nack.
					Object result = batonClient.execute("Baton.Tasks.verifyFile", params);

					logger.debug("Task Id: " + result);

					WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(message);
					responseMessage.putValue(TASKID, result);
					responseMessage.setSource(null);

					return this.transform(responseMessage);
				}else{
					// Any other scheduling error is rethrown with a prefix, so the outer handler
					// records it as both the error message and the description.
					throw new XmlRpcException("Error excuting test plan, "+ e.getMessage(),e);
				}
			}

		} catch (MalformedURLException e) {
			errorMsg = e.getMessage();
			logger.error("URL of BATON Application is invalid.",e);
		} catch (XmlRpcClientException e) {
			errorMsg = e.getMessage();
			logger.error("Problem with XMLRPC method call from client side.",e);
		} catch (XmlRpcException e) {
			errorMsg = e.getMessage();
			logger.error("Problem with XMLRPC method call.",e);
			description = e.getMessage();

		} catch(FileNotFoundException e){
			errorMsg = e.getMessage();
			logger.error("sourceFile does not exist. " + errorMsg,e);
		} catch (Exception e) {
			errorMsg = e.getMessage();
			logger.error("Couldn't connect to Baton XMLRPC Server. " + errorMsg,e);
		}
		// Shared nack for every caught failure, carrying STATUS Error and the captured message.
		WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
		responseMessage.putValue(STATUS, ERROR);
		responseMessage.putValue(DESCRIPTION,description);
		responseMessage.putValue("error-message", errorMsg);
		responseMessage.setSource(null);

		return this.transform(responseMessage);
	}

	/**
	 * Registers the location holding the media on the server, ahead of the retry in
	 * executeTestPlan. An explicit contentLocation takes precedence over srcFile. Both are classed
	 * the same way: text containing FTP: in any case is an FTP location, text with a double
	 * backslash is a UNC share, and anything else is a file system path whose parent folder is
	 * registered.
	 */
	private void registerContentLocation(XmlRpcClient batonClient, String srcFile, String contentLocation) throws XmlRpcException, FileNotFoundException {
		Vector<String> locations = new Vector<String>();
		if(contentLocation!=null && !contentLocation.isEmpty()){
			Vector<Object> params = getContentLocationInfo(contentLocation);
			if(contentLocation.toUpperCase().contains("FTP:")){
				registerLocation(batonClient, params,true);
			}else if(contentLocation.contains("\\\\")){
				// When a colon precedes the share, element 0 is replaced by the full path from the
				// double backslash onward, overriding the folder computed by
				// getContentLocationInfo. Without a colon, the whole text is used.
				if (contentLocation.contains(":")){
					int indexOfDoubleSlash = contentLocation.indexOf("\\\\");
					params.setElementAt(contentLocation.substring(indexOfDoubleSlash), 0);
				}else{
					params.setElementAt(contentLocation, 0);
				}
				registerLocation(batonClient, params,false);
			}else{
				// Backslashes become forward slashes before the parent is taken, so a\b\c
				// registers a/b.
				contentLocation = contentLocation.replaceAll("\\\\", "/");
				File mediaFile = new File(contentLocation);
				locations.addElement(mediaFile.getParentFile().getPath());
				registerLocation(batonClient, locations);
			}
		}else{
			if(srcFile.toUpperCase().contains("FTP:")){
				registerLocation(batonClient, getContentLocationInfo(srcFile),true);
			}else if(srcFile.contains("\\\\")){
				registerLocation(batonClient, getContentLocationInfo(srcFile),false);
			}else{
				srcFile = srcFile.replaceAll("\\\\", "/");
				// A source path with no parent folder makes getParentFile return null. The
				// resulting failure is turned into FileNotFoundException, which executeTestPlan
				// reports in its own catch.
				try {
					File mediaFile = new File(srcFile);
					locations.addElement(mediaFile.getParentFile().getPath());
				} catch (Exception e) {
					logger.error("Got exception in Baton Adaptor's registerContentLocation, sourceFile is invalid: "+ srcFile);
					throw new FileNotFoundException("Error occur during register ContentLocation, sourceFile is invalid.");
				}
				registerLocation(batonClient, locations);
			}	
		}
	}

	/**
	 * Extracts the password between the first colon after '//' and the '@'. For text u:p@h:2121/d
	 * after the '//', the password is p. With no '@', or no colon before it, the result is empty.
	 */
	private String getFTPPassword(String contentLocation){
		int indexOfDoubleSlash = contentLocation.indexOf("//");
		int indexOfAtSign = contentLocation.indexOf("@");
		String passWord = "";
		if(indexOfAtSign!=-1){
			String nameAndPAssword = contentLocation.substring(indexOfDoubleSlash+2, indexOfAtSign);
			int indexOfColon = nameAndPAssword.indexOf(":");
			if(indexOfColon!=-1){
				passWord = nameAndPAssword.substring(indexOfColon+1);
			}else{
				passWord = "";
			}
		}
		return passWord;
	}

	/**
	 * Extracts the port between the first colon and the first slash of the part after '@', or
	 * after '//' when there is no '@'. For u:p@h:2121/d after the '//', the host part is h:2121/d
	 * and the port is 2121.
	 */
	private String getFTPPort(String contentLocation){
		int indexOfDoubleSlash = contentLocation.indexOf("//");
		int indexOfAtSign = contentLocation.indexOf("@");
		String port = "";
		String hostAndPort = contentLocation.substring(indexOfDoubleSlash+2);
		if(indexOfAtSign!=-1){
			hostAndPort = contentLocation.substring(indexOfAtSign+1);
		}	
		int indexOfPort = hostAndPort.indexOf(":");
		int endIndexOfPort = hostAndPort.indexOf("/");
		port = hostAndPort.substring(indexOfPort+1, endIndexOfPort);
		return port;
	}

	/**
	 * Produces the path sent to the server. For FTP text, the ':' plus password and ':' plus port
	 * substrings are removed, so u:p@h:2121/d after the '//' becomes u@h/d. For UNC text, anything
	 * before the double backslash is dropped. Other paths have backslashes turned into slashes and
	 * are then passed through File, which normalizes separators for the platform.
	 */
	private String getMediaFilePath(String contentLocation){
		String mediaFilePath = "";
		if(contentLocation.toUpperCase().contains("FTP:")){
			String ftpPassword = getFTPPassword(contentLocation);
			mediaFilePath = (ftpPassword.isEmpty() ? contentLocation : contentLocation.replace(":"+ftpPassword, "")).replace(":"+getFTPPort(contentLocation), "");
		}else if(contentLocation.contains("\\\\")){
			int indexOfDoubleSlash = contentLocation.indexOf("\\\\");
			mediaFilePath = contentLocation.substring(indexOfDoubleSlash);
		}else{
			contentLocation = contentLocation.replaceAll("\\\\", "/");
			File mediaFile = new File(contentLocation);
			mediaFilePath = mediaFile.toString();
		}
		return mediaFilePath;
	}

	/**
	 * Builds the argument list for the FTP or UNC registration calls. FTP text yields host, port
	 * as an Integer, user and password, in that order. A UNC path yields folder, user and
	 * password. Text that is neither gives an empty list.
	 */
	private Vector<Object> getContentLocationInfo(String contentLocation){
		Vector<Object> params = new Vector<Object>();
		String userName = "";
		String passWord = "";
		if(contentLocation.toUpperCase().contains("FTP:")){
			int indexOfDoubleSlash = contentLocation.indexOf("//");
			int indexOfAtSign = contentLocation.indexOf("@");
			// Host and port follow the '//', or the '@' when credentials are present. A slash is
			// appended if missing, so the host part always ends at a slash: h:2121 gives host h
			// and port 2121, and h alone gives host h and port 21.
			String hostAndPort = contentLocation.substring(indexOfDoubleSlash+2);
			if(indexOfAtSign!=-1){
				String nameAndPAssword = contentLocation.substring(indexOfDoubleSlash+2, indexOfAtSign);
				int indexOfColon = nameAndPAssword.indexOf(":");
				if(indexOfColon!=-1){
					userName = nameAndPAssword.substring(0,indexOfColon);
					passWord = nameAndPAssword.substring(indexOfColon+1);
				}else{
					userName = nameAndPAssword;
					passWord = "";
				}
				hostAndPort = contentLocation.substring(indexOfAtSign+1);
			}	
			int indexOfPort = hostAndPort.indexOf(":");
			if(!hostAndPort.contains("/")){
				hostAndPort = hostAndPort+"/";
			}		
			int endIndexOfPort = hostAndPort.indexOf("/");
			// A colon after the first slash belongs to the path, not to a port, so it is ignored
			// here.
			boolean hasPort = indexOfPort != -1 && indexOfPort < endIndexOfPort;
			// Without an explicit port the standard FTP port is used.
			String ipAddress = hasPort ? hostAndPort.substring(0,indexOfPort) : hostAndPort.substring(0,endIndexOfPort);
			String port = hasPort ? hostAndPort.substring(indexOfPort+1, endIndexOfPort) : "21";
			params.addElement(ipAddress);
			params.addElement(Integer.valueOf(port));
			params.addElement(userName);
			params.addElement(passWord);
		}else if(contentLocation.contains("\\\\")){
			int indexOfColon = contentLocation.indexOf(":");
			int indexOfDoubleSlash = contentLocation.indexOf("\\\\");
			// For u:p@\\h\s\f the folder is \\h\s, because the last backslash segment is cut off.
			// With the colon at index 1 and the double backslash at index 4, the user is u and the
			// password is the single character at index 2, p.
			String pathOfUNCFolder = contentLocation.substring(indexOfDoubleSlash);
			int indexOfLastSlash = pathOfUNCFolder.lastIndexOf("\\");
			if(indexOfLastSlash > 0){
				pathOfUNCFolder = pathOfUNCFolder.substring(0,indexOfLastSlash);
			}
			if(indexOfColon != -1){
				// Credentials come from text before the UNC path. The user is everything before
				// the first colon. The password runs from after the colon
				// to two characters before the "\\" (the "\\" at -1 is excluded as well).
				userName = contentLocation.substring(0, indexOfColon);
				passWord = contentLocation.substring(indexOfColon+1, indexOfDoubleSlash-1 );
			}
			params.addElement(pathOfUNCFolder);
			params.addElement(userName);
			params.addElement(passWord);			
		}
		return params;
	}

	private void registerLocation(XmlRpcClient baton,
			Vector<Object> params, boolean isFTP) throws XmlRpcException {
		String location = "";
		if(isFTP){
			location = "ftp://"+params.get(2)+"@"+params.get(0);
		}else{
			location = (String)params.get(0);
		}
		if(!isRegistered(baton, location)){
			logger.info("Location not found.  Registering...");
			if(isFTP){
				baton.execute("Baton.Setup.ContentLocations.registerFTPLocation", params);
			}else{
				baton.execute("Baton.Setup.ContentLocations.registerUNCLocation", params);
			}
		}
	}

	/**
	 * Register a file system content location if it is not registered yet
	 * @param baton Client to Baton system.
	 * @throws XmlRpcException
	 */
	private void registerLocation(XmlRpcClient baton, Vector<String> params) throws XmlRpcException {

		// The first element serves both as the lookup key and as the single argument of the file
		// system registration call.
		if (!isRegistered(baton, params.firstElement())) {
			logger.info("Location not found.  Registering...");
			baton.execute("Baton.Setup.ContentLocations.registerFSLocation", params);
			logger.info("Register done!");
		}
	}

	/**
	 * Check if content location is registered on the Baton system
	 * @param baton Client to Baton system.
	 * @return true if registered, false if not.
	 * @throws XmlRpcException
	 */
	private boolean isRegistered(XmlRpcClient baton, String location) throws XmlRpcException {
		Vector<String> params = new Vector<String>();
		params.add(location);

		logger.debug(
				"Checking registration status of content location: "
				+ location);

		// Any successful info reply counts as registered; its content is not inspected.
		try {
			@SuppressWarnings("unchecked")
			HashMap<Object, String> info = (HashMap<Object, String>) 
			baton.execute("Baton.Setup.ContentLocations.info", params);
		} catch (XmlRpcException e) {
			// Only a failure whose text contains 'Content Location <location> not found.' means
			// unregistered. Any other error is rethrown with the location in the message.
			if (e.getMessage().contains("Content Location " + location + " not found.")) {
				return false;
			}
			else {
				throw new XmlRpcException("Error trying to register location '" + location + "'.", e);
			}
		}
		return true;
	}

	/**
	 * Trims surrounding whitespace, then decodes with the MIME decoder, which ignores line breaks
	 * and other characters outside the base64 alphabet. Invalid input is logged and printed, and
	 * null is returned instead of an exception being thrown.
	 */
	private static final byte[] b64decode(String data) {
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(data.trim());
			return bytes;
		} catch (IllegalArgumentException e) {
			logger.error(e.getMessage(), e);
			System.out.println("Exception caught when base64 decoding!"
					+ e.toString());
			return null;
		}
	}

	/**
	 * Builds a new client on each call. User info in the URL becomes basic-auth credentials, split
	 * at the colon: user info a:b gives user a and password b, and a alone gives user a with an
	 * empty password. The server URL is the same URL with the user info removed.
	 */
	private XmlRpcClient buildRPCClient(String url) throws Exception{
		XmlRpcClient client = new XmlRpcClient();
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();

		URL clientURL = new URL(url);
		String userInfo = clientURL.getUserInfo();
		if(userInfo != null){
			String[] user = userInfo.split(":");
			if(user != null){
				config.setBasicUserName(user[0]);
				config.setBasicPassword(user.length > 1 ? user[1] : "");
			}
		}
		config.setServerURL(new URL(stripUserInfo(url)));
		client.setConfig(config);

		return client;
	}

	private String stripUserInfo(String url) throws Exception{
		URL clientURL = new URL(url);
		// Rebuilds the URL from protocol, host, port, path and query. The port is left out when
		// the URL has no explicit port, so the scheme's default applies.
		return  clientURL.getProtocol()+"://"+clientURL.getHost()+(clientURL.getPort() != -1 ? ":"+clientURL.getPort() : "")+clientURL.getFile();
	}

	/**
	 * Reads DEFAULT_PRIORITY from the adaptor configuration, which must be a String if present.
	 * When it is absent, the priority Normal is sent.
	 */
	private String getDefaultPriority(){
		Object obj =  conf.getParameterValue("DEFAULT_PRIORITY");
		if(obj!=null){
			logger.debug("priority read from configuration: " +obj);
			return (String)obj;
		}else{
			return "Normal";
		}		
	}
}
