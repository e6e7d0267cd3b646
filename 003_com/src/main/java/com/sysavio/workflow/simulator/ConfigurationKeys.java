/*
 * Lists the property keys and default values the simulator reads. SimulatorProperties installs
 * DEFAULT_TITLE and DEFAULT_MESSAGE_COUNT as fallback defaults after it loads its XML file.
 */
package com.sysavio.workflow.simulator;

public interface ConfigurationKeys {

  public static final String SIMULATOR_TITLE = "SimulatorTitle";
  public static final String MESSAGE_COUNT = "MessageTypeCount";
  
  public static final String MESSAGE_TYPE_PREFIX = "MessageType";
  public static final String MESSAGE_NAME_SUFFIX = ".Name";
  public static final String MESSAGE_FILEPATH_SUFFIX = ".FilePath";
  public static final String SOAP_ACTION_SUFFIX = ".SoapAction";
  public static final String ALLOW_ATTACHMENT_SUFFIX = ".AllowAttachment";
  
  public static final String DEFAULT_TITLE = "SubSystem Simulator";
  /**
   * Stored as a string, like every Properties value, so a file without MessageTypeCount reads back
   * as "0".
   */
  public static final String DEFAULT_MESSAGE_COUNT = "0";

  public static final String RECEIVED_MESSAGE_PATH = "IncomingMessageFolderPath";
  public static final String POLLING_FREQUENCY = "PollingFrequency";
  public static final String DESTINATION_URL = "DestinationURL";
  
  public static final String SIMULATOR_TYPE = "SimulatorType";
  public static final String WORKFLOW_SIMULATOR_TYPE = "WFS";
  
  public static final String XPORT_RETURN_SERVICE_URL = "XPortReEncodingCallbackURL";
  
}
