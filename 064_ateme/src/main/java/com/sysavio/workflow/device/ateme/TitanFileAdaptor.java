/*
 * Connects workflow messages to a Titan file transcoder, reached through a BEEPSession opened on
 * the URL of the request's first destination. Both canDeliver and transmit convert the request
 * with WPCLConverter. transmit then picks a handler by message UID: submit a job, read its status,
 * or wait for it to finish. Each handler builds an XML request string, sends it, reads the reply
 * through GetReplyCode and returns an ack or nack WorkflowMessage, which transmit converts back
 * into the adaptor response. init must run before a wait request, because waiting reads the
 * polling interval from the stored configuration, and progress while waiting is pushed to the
 * workflow through the registered ICommandExecutor.
 */
package com.sysavio.workflow.device.ateme;

import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.adaptor.AdaptorResponseImpl;
import com.sysavio.workflow.adaptor.AdaptorRuntimeException;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.message.util.WPCLConverter;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class TitanFileAdaptor implements IAdaptor {
  /**
   * Last fallback for the polling interval, in seconds, since waitForJobCompletion multiplies the
   * chosen interval by 1000 for Thread.sleep.
   */
  private final static long DEFAULT_POLLING_INTERVAL = 60;
  private static final Logger logger = Logger.getLogger(TitanFileAdaptor.class);
  private static final String POLLING_INTERVAL = "POLLING_INTERVAL";
  private static final String ERROR_MESSAGE = "error-message";
  private static final String CODE = "code";
  private static final String CODE_TEXT = "code_text";
  private static final String DELAY = "delay";
  private static final String PERCENT = "percent";
  private static final String STATUS = "status";
  /**
   * Set by init and read only when a wait request looks up POLLING_INTERVAL; it stays null until
   * init runs.
   */
  private IAdaptorConfiguration conf = null;

  public void destroy() {
  }

  public boolean canDeliver(IAdaptorRequest msg) {

    try {

      WorkflowMessage request = new WPCLConverter().convert(msg.getMessage());

      // Only UIDs listed in Constants.MESSAGE_LIST are accepted, and a message that fails
      // conversion is logged and answered with false instead of an exception.
      if (!(Constants.MESSAGE_LIST.contains(request.getMessageUID().getUID()))) {

        return false;
      }

      return true;
    } catch (Exception ex) {

      logger.warn("Unable to handle message " + msg.getMessage().getPayload().getContent(), ex);
    }

    return false;
  }

  public void init(IAdaptorConfiguration conf) {

    this.conf = conf;
    logger.info("Titan Resource Type initialized");
  }

  public IAdaptorResponse transmit(IAdaptorRequest request) throws AdaptorException {

    WorkflowMessage m = null;
    try {

      // A conversion failure is wrapped as a checked AdaptorException, while an unknown UID below
      // raises the unchecked AdaptorRuntimeException.
      m = new WPCLConverter().convert(request.getMessage());
    } catch (Exception e) {

      throw new AdaptorException(e);
    }

    IMessageUID messageUID = m.getMessageUID();

    logger.debug("Processing message[" + messageUID.getUID() + "] - " + messageUID.getName());

    WorkflowMessage responseMessage = null;

    if (messageUID.getUID().equals(Constants.SUBMIT_JOB)) {
      // The destination URL is resolved inside each branch, so an unknown UID fails before the
      // destinations are looked at.
      responseMessage = submitJob(m, getAdaptorURL(request));
    } else if (messageUID.getUID().equals(Constants.GET_JOB_STATUS)) {

      responseMessage = getJobStatus(m, getAdaptorURL(request));
    } else if (messageUID.getUID().equals(Constants.WAIT_FOR_JOB_COMPLETION)) {
      responseMessage = waitForJobCompletion(m, getAdaptorURL(request));
    } else {

      throw new AdaptorRuntimeException("Cannot process message[" + messageUID.getUID() + "] - " + messageUID.getName());
    }

    try {
      // A failure converting the reply is logged by message only and replaced by a generic
      // AdaptorException that does not carry the cause.
      return new AdaptorResponseImpl(new WPCLConverter().convert(responseMessage));
    } catch (Exception e) {

      logger.error(e.getMessage());
      throw new AdaptorException("Problem sending response message.");
    }

  }

  protected IAdaptorConfiguration getConfiguration() {
    return conf;
  }

  /**
   * Returns the URL of the first destination, which must be an HTTP device.
   */
  private String getAdaptorURL(IAdaptorRequest request) {

    List<IDestination> destinations = request.getDestinations();

    // Only the first destination is used, and any others are ignored; an empty list or a first
    // entry that is not an HTTPDevice stops the request with an AdaptorRuntimeException.
    if (destinations.size() == 0) {
      throw new AdaptorRuntimeException("No destinations found for adaptor");
    }

    if (!(destinations.get(0) instanceof HTTPDevice)) {

      throw new AdaptorRuntimeException("Adaptor should be an instance of HTTPDevice");
    }
    HTTPDevice dest = (HTTPDevice) destinations.get(0);

    return dest.getUrl();

  }

  /**
   * Accepts any string that UUID.fromString parses, so "123e4567-e89b-12d3-a456-426614174000"
   * gives true while null or "abc" gives false.
   */
  public static boolean isValidUUID(String uuid) {

    if (uuid != null)
      try {
        UUID.fromString(uuid);
        return (true);
      } catch (IllegalArgumentException e) {
        return (false);
      }
    else
      return (false);
  }

  private WorkflowMessage waitForJobCompletion(WorkflowMessage m, String adaptorURL) {
    // The job id is read with getParameterValue here, whereas getJobStatus reads it with getValue.
    String uuid = (String) m.getParameterValue("uuid");

    String delayValue = m.getValue(DELAY);
    // A delay that is not a number throws NumberFormatException, which is not caught here and
    // leaves transmit unchecked.
    Long delay = delayValue != null ? Long.valueOf(Long.parseLong(delayValue)) : null;

    Long pollingInterval;
    // The interval is chosen in order: the message's delay, then the configured POLLING_INTERVAL,
    // then 60. For example, delay "5" sleeps 5000 ms between polls, and with no delay but a
    // configured "30" it sleeps 30000 ms.
    if (delay != null)
      pollingInterval = delay;
    else {
      Object configuredInterval = this.getConfiguration().getParameterValue(POLLING_INTERVAL);
      Long delayInAdaptor = configuredInterval != null ? Long.valueOf(configuredInterval.toString()) : null;
      if (delayInAdaptor != null)
        pollingInterval = delayInAdaptor;
      else
        pollingInterval = DEFAULT_POLLING_INTERVAL;
    }

    WorkflowMessage responseMsg = null;

    if (isValidUUID(uuid)) {

      String request = "<job_get_update uuid='" + uuid + "' />";
      // One session is created per call and reused for the first request and every poll in the
      // loop.
      BEEPSession titanFileTranscoder = new BEEPSession(adaptorURL);
      String xmlResponse = titanFileTranscoder.sendRequest(request);
      logger.debug("Titan job-get-update Response = <" + xmlResponse + ">");
      JobStatus jobStatus = GetReplyCode.getJobStatus(xmlResponse);

      // Poll the transcoder and report progress until the job stops running
      while (jobStatus.isRunning()) {
        logger.info("Transcode Status for job # " + uuid + ": " + jobStatus);

        // Each running status is sent to the workflow as an ack carrying a task-update command
        // with the percentage, before the sleep, so progress is reported at once.
        WorkflowMessage percentageUpdateMsg = createAckMessage(m, jobStatus);
        sendMessageToWorkflow(percentageUpdateMsg);

        try {
          // An interrupt stops polling and the interrupt flag is kept set for the caller.
          Thread.sleep(pollingInterval * 1000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }

        xmlResponse = titanFileTranscoder.sendRequest(request);
        jobStatus = GetReplyCode.getJobStatus(xmlResponse);
      }

      // Reached when the job stops running or the sleep is interrupted; only isComplete yields an
      // ack, and any other final status yields a nack carrying the error message, status and
      // percentage.
      if (jobStatus.isComplete()) {
        logger.info("Transcode Status = " + jobStatus.getStatus() + ", Sending an Ack for job " + uuid);
        responseMsg = createAckMessage(m, jobStatus);
      } else {
        logger.info("Transcode Status = " + jobStatus.getStatus() + ", Sending a Nack for job " + uuid);
        responseMsg = createNackMessage(m, jobStatus);
      }

    } else {

      // An invalid id is rejected without contacting the transcoder.
      responseMsg = WorkflowMessageFactory.createNackMessage(m);
      responseMsg.putValue(ERROR_MESSAGE, "The <" + uuid + "> is not a valid UUID.");
      logger.warn("The " + uuid + "is not a valid UUID.");
    }
    return responseMsg;
  }

  private void sendMessageToWorkflow(WorkflowMessage msg) {

    // The executor is looked up in the default registry on every call, so none is cached in the
    // adaptor.
    ICommandExecutor executor = ServiceRegistry.getDefault().lookup(ICommandExecutor.class);
    executor.execute(msg);

  }

  private WorkflowMessage createAckMessage(WorkflowMessage workflowMessage, JobStatus jobStatus) {
    // Serves both the progress updates and the final ack: the percentage goes into the task-update
    // command as a parameter, while the status is stored as a plain value.
    WorkflowMessage result = WorkflowMessageFactory.createAckMessage(workflowMessage);
    WPCLCommand command = new WPCLCommand("task-update");
    command.addParameter(PERCENT, jobStatus.getPercentage());
    result.setCommand(command);
    result.putValue("status", jobStatus.getStatus());
    return (result);
  }

  private WorkflowMessage createNackMessage(WorkflowMessage m, JobStatus jobStatus) {
    // Unlike the ack, the nack has no command, and error message, status and percentage are all
    // stored as values.
    WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(m);
    responseMessage.putValue(ERROR_MESSAGE, jobStatus.getErrorMessage());
    responseMessage.putValue(STATUS, jobStatus.getStatus());
    responseMessage.putValue(PERCENT, jobStatus.getPercentage());

    return (responseMessage);
  }

  private WorkflowMessage getJobStatus(WorkflowMessage m, String URL) {

    String uuid = m.getValue("uuid");
    WorkflowMessage responseMessage = null;

    if (isValidUUID(uuid)) {

      String request = "<job_get_update uuid='" + uuid + "' />";

      try {
        BEEPSession titanFileTranscoder = new BEEPSession(URL);

        String response = titanFileTranscoder.sendRequest(request);

        // In this reply, index 0 holds the percentage and index 1 the job state, as they are
        // copied into PERCENT and STATUS.
        String[] serverResponse = GetReplyCode.getServerResponse(response);
        if (serverResponse[1] != null) {
          // Only these states, compared without regard to case, give an ack. Any other non-null
          // state is returned as the error message. A missing state also gives a nack.
          String[] successStatus = { "waiting", "pending", "starting", "encoding", "complete", "probing" };
          boolean sendAck = false;
          for (int i = 0; i < successStatus.length; i++) {
            if (serverResponse[1].equalsIgnoreCase(successStatus[i])) {
              sendAck = true;
              break;
            }
          }
          if (sendAck) {
            // send Ack Message
            responseMessage = WorkflowMessageFactory.createAckMessage(m);
            responseMessage.putValue(PERCENT, serverResponse[0]);
            responseMessage.putValue(STATUS, serverResponse[1]);
            return responseMessage;
          } else {
            // send Nack Message
            responseMessage = WorkflowMessageFactory.createNackMessage(m);
            responseMessage.putValue(ERROR_MESSAGE, serverResponse[1]);
            logger.error("Trancoder response for Get Job Update for " + uuid + " : " + serverResponse[1]);
            return responseMessage;
          }
        } else {
          responseMessage = WorkflowMessageFactory.createNackMessage(m);
          responseMessage.putValue(ERROR_MESSAGE, "The state field is null");
          logger.warn("The state field for job_get_update for " + uuid + " is null");
        }
      } catch (Exception e) {
        // Any exception from the session or from parsing the reply becomes a nack with its message
        // and is not rethrown.
        responseMessage = WorkflowMessageFactory.createNackMessage(m);
        responseMessage.putValue(ERROR_MESSAGE, "Exception occured: " + e.getMessage());
        logger.error("Error receiving Get Job Update response for " + uuid + " from transcoder: " + e.getMessage());
      }

    } else {

      responseMessage = WorkflowMessageFactory.createNackMessage(m);
      responseMessage.putValue(ERROR_MESSAGE, "The " + uuid + "is not a valid UUID.");
      logger.warn("The " + uuid + "is not a valid UUID.");
    }

    return responseMessage;
  }

  private WorkflowMessage submitJob(WorkflowMessage m, String URL) {

    // A value missing from the message stays null, and escapeXml passes null through, so string
    // concatenation writes it into the request as the text null.
    String jobName = m.getValue("JobName");
    String presetName = m.getValue("PresetName");

    String inputFilePath = m.getValue("InputFilePath");
    String outputFilePath = m.getValue("OutputFilePath");

    WorkflowMessage responseMessage = null;

    // The id is generated here, before the file check, so it also appears in the rejection log. On
    // success it is returned in the ack under "uuid" for later status and wait requests.
    UUID uuid = GetUUID.getUUID();

    // The extension check runs before any network contact.
    if (isValidSupportedFile(inputFilePath)) {

      // Every caller-supplied value is escaped before being placed in attributes or element text;
      // the generated UUID string holds only hex digits and dashes.
      String request = "<job_merge uuid='" + uuid + "' name='" + escapeXml(jobName) + "' preset='" + escapeXml(presetName) + "' >" + "<input>"
          + escapeXml(inputFilePath) + "</input>" + "<output>" + escapeXml(outputFilePath) + "</output>" + "</job_merge>";

      try {

        BEEPSession titanFileTranscoder = new BEEPSession(URL);
        String response = titanFileTranscoder.sendRequest(request);

        String[] serverResponse = GetReplyCode.getServerResponse(response);

        // The reply code at index 0 must equal "ok" exactly, case included, and both code and text
        // are returned either way. A null code throws NullPointerException, which the catch below
        // turns into a nack.
        if (serverResponse[0].equals("ok")) {
          responseMessage = WorkflowMessageFactory.createAckMessage(m);
          responseMessage.putValue("uuid", uuid.toString());

          responseMessage.putValue(CODE, serverResponse[0]);
          responseMessage.putValue(CODE_TEXT, serverResponse[1]);
        } else {
          responseMessage = WorkflowMessageFactory.createNackMessage(m);
          responseMessage.putValue(CODE, serverResponse[0]);
          responseMessage.putValue(CODE_TEXT, serverResponse[1]);
          logger.warn("Error submitting job " + uuid + "to transcoder: " + serverResponse[0] + " " + serverResponse[1]);
        }

      } catch (Exception e) {
        responseMessage = WorkflowMessageFactory.createNackMessage(m);
        responseMessage.putValue(ERROR_MESSAGE, e.getMessage());
        logger.error("Error submitting job " + uuid + "to server: " + e.getMessage());
      }

    } else {
      responseMessage = WorkflowMessageFactory.createNackMessage(m);
      responseMessage.putValue(ERROR_MESSAGE, "File not supported");
      logger.warn("Error submitting job " + uuid + "to transcoder: " + "File not supported");

    }

    return responseMessage;
  }

  /**
   * Escapes XML special characters so a value can be embedded in a request.
   */
  private static String escapeXml(String value) {
    if (value == null) {
      return null;
    }
    // "&" is replaced first so the entities added after it are not escaped again. For example,
    // "a'b&c" becomes "a&apos;b&amp;c". A null value returns null.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
  }

  /**
   * Compares the part after the last dot of the file name, ignoring the directories, against
   * Constants.FILE_EXTENSION_LIST without regard to case. For example, "/media/in/Clip.Final.MXF"
   * gives "mxf", and a name without a dot such as "clip" is compared whole.
   */
  public static boolean isValidSupportedFile(String inputFilePath) {

    if (inputFilePath != null) {
      logger.debug("inputFilePath : " + inputFilePath);
      File fileLocal = new File(inputFilePath);
      // split takes a regular expression, so the dot is escaped to split on a literal dot.
      String[] file = fileLocal.getName().split("\\.");
      String extension = file[file.length - 1].toLowerCase();
      for (int i = 0; i < Constants.FILE_EXTENSION_LIST.length; i++) {
        if (Constants.FILE_EXTENSION_LIST[i].equalsIgnoreCase(extension))
          return true;
      }

    }
    return false;
  }

}
