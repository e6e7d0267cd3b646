package com.sysavio.workflow.webservice.watchfolder;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 
 * Process class that will check whether a copied file is mobile or not. 
 * If the file is not mobile, then it will be sent to the failed folder for checking manually
 * If the file is mobile, this class will not do anything.
 * 
 */
public class NonMobileFilesMonitoringProcess implements IProcess {
  private static final Logger logger = Logger.getLogger(AbstractNonTarFilesMonitoringProcess.class);
  
  protected static final String SOURCE_URL = "SourceURL";
  protected static final String UNKNOWN_VALUE = "Unknown";
  protected static final String FAILED_FOLDER = "FailedFolder";

  private static final String AAF_MESSAGE_UID = "NonMobileFilesMonitoringProcess.AAFMessageUID";
  private static final String VALID_MOBILE_FILE_EXTENSION = "NonMobileFilesMonitoringProcess.validFileNamePattern";
  private static final String THREAD_SLEEP_TIME = "NonMobileFilesMonitoringProcess.ThreadSleepTime";
  private static final String MAX_COPY_WAIT_TIME = "NonMobileFilesMonitoringProcess.MaxCopyWaitTime";

  
/**
  *  Handles failure by-
  *  1. Sending an asset arrival failure message to Workflow.
  *  2. Moving the non-mobile file to the Failed Folder.
  */
 public void handleFailure(String errorMessage, String filePath) {
       //send an asset arrival failure message to Workflow
       this.sendAssetArrivalFailure(errorMessage);
       // The failure message goes out before the move, so Workflow hears of the file even if the
       // move throws. Move errors are only logged.
       try{
          //move the non-mobile file to the failed folder
          String failedFolder = getProperty(FAILED_FOLDER) + "\\";
          ProcessUtil.newInstance().moveFile(filePath, failedFolder);
       }catch(Exception e){
          logger.error("Exception while moving the non-mobile file to the failed folder", e);
       }
 }
   
 /**
  * Sends asset arrival failure message to Workflow
  * 
  */
 private void sendAssetArrivalFailure(String errorMessage){
    logger.info("Sending Asset Arrival Failure message to Workflow");
    
    try{
          // Any error while building or dispatching the message is logged and swallowed, so
          // callers never see it.
          WorkflowMessage message = new WorkflowMessage(
                      new MessageUIDImpl(this.getProperty(AAF_MESSAGE_UID)),
                      WorkflowMessage.MessageType.control);
          message.setSource(new HTTPDevice(getProperty(SOURCE_URL)));
          message.putValue("providerId", UNKNOWN_VALUE);
          message.putValue("packageAssetId", UNKNOWN_VALUE);
          message.putValue("error-message", errorMessage);
         
          Dispatcher.send(message); 
    }catch(Exception e){
          logger.error("Exception while sending Asset Arrival Failure messsage to Workflow", e);
    }
 }
   
  public void fileCreated(FileInfo fileInfo){
    logger.info("File created event called for: " + fileInfo.getAbsolutePath());
    
    try{
       // Both the pattern and the file name are lower-cased, so matching ignores case.
       // Pattern.matches must match the whole name; for example ".*\.mp4" matches "CLIP.MP4".
       String regExpExtension = getProperty(VALID_MOBILE_FILE_EXTENSION).toLowerCase();
             
       // Mobile and XML files are left where they are, with no wait and no message. ".*xml"
       // matches any name ending in xml, even without a dot.
       if(isMobileOrXmlFile(fileInfo.getName(), regExpExtension)){
             logger.debug(fileInfo.getAbsolutePath() + " is a Mobile or xml file");
             return;
       }
       
       // Both values are in seconds, since waitTillFileCopyComplete multiplies them by 1000. A
       // missing or non-numeric value throws, is caught below, and leaves the file in place.
       int threadSleepTime = Integer.parseInt(getProperty(THREAD_SLEEP_TIME));
       int maxCopyTime = Integer.parseInt(getProperty(MAX_COPY_WAIT_TIME));
       String failedFolder = getProperty(FAILED_FOLDER) + "\\";
       
       // True only after size and modified time stop changing and a full read of the file
       // succeeds.
       if(ProcessUtil.newInstance().waitTillFileCopyComplete(fileInfo.getAbsolutePath(), threadSleepTime, maxCopyTime)){
          logger.info(failedFolder + fileInfo.getName() + " is not a Mobile or xml file.");
          this.handleFailure(failedFolder + fileInfo.getName() + " is not a Mobile or xml file.", fileInfo.getAbsolutePath());
             
       }else{
             // On timeout or a vanished file, only the message is sent and nothing is moved.
             String errorMessage = "File not found or Max wait time for completion of file copy exceeded for: " +
                                        fileInfo.getAbsolutePath();
             logger.error(errorMessage);
             this.sendAssetArrivalFailure(errorMessage);
       }
    }catch(Exception e){
       // Errors are logged rather than rethrown, so the calling task ends normally.
       logger.error("Exception while processing fileCreated event for: " +
                      fileInfo.getAbsolutePath(), e);
    }
   }

   public void fileDeleted(FileInfo fileInfo){
     logger.info("File deleted event called for: " + fileInfo.getAbsolutePath());
   }

   public void fileUpdated(FileInfo fileInfo) {
      logger.info("File updated event called for: " + fileInfo.getAbsolutePath());
   }

   /**
    *  Checks whether a file is a Mobile file or an XML file or not
    *  
    * @param fileName
    * @param regExpExtension
    * @return true if the file name matches the mobile pattern or ends with xml
    */
   private boolean isMobileOrXmlFile(String fileName, String regExpExtension){
      return (Pattern.matches(regExpExtension, fileName.toLowerCase()) ||
             Pattern.matches(".*xml", fileName.toLowerCase()));
   }
  protected String getProperty(String propertyName) throws InvalidPropertiesFormatException, IOException {
    return NonMobileFilesProcessProperties.getInstance().getProperty(propertyName);
  }
}
