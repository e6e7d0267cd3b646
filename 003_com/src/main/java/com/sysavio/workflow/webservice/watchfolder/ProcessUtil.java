package com.sysavio.workflow.webservice.watchfolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

/**
 *
 * Utility class for waiting on file copy completion and for
 * copying, moving and deleting files.
 * 
 */
public class ProcessUtil {
  private static final Logger logger = Logger.getLogger(ProcessUtil.class);
  /**
   * The -1 starting values make the first isUpdated call always report a change. A file is
   * therefore checked at least twice, threadSleepTime apart, before it counts as complete.
   * newInstance gives fresh state to every wait.
   */
  private long size = -1;
  private long lastModified = -1;
  
  /**
   * non public constructor as the object has to be created using newInstance
   * 
   */
  ProcessUtil(){
  }
  
  /**
   * instantiates and returns a new ProcessUtil object
   */ 
  public static ProcessUtil newInstance(){
     return new ProcessUtil();
  }
      
 /**
  * A boolean method that will keep sleeping and checking if the file copy is complete. 
  * It checks the file size and modified time. 
  * If those no longer change, then the file copy is complete. 
  * Next, will check if the file is intact. 
  * If anything goes wrong before completion of file copy like , if the file is deleted 
  * or if the max wait time exceeds, then this method returns false
  * 
  */
 public boolean waitTillFileCopyComplete(String filePath, int threadSleepTime, int maxCopyTime){
    // For example, maxCopyTime 600 gives a deadline 600000 ms from now.
    long endTime = System.currentTimeMillis() + maxCopyTime * 1000;

    while(true){
      try{
        //check if the file's modification time or size has changed.
        if(!isUpdated(filePath)){
           logger.debug("No Update. Checking if file is intact..."); 
           // A read failure throws IOException. It is handled below like any other I/O error
           // during the wait.
           isFileIntact(filePath);
           logger.debug("File is intact...");
           return true;
           
        }else{
           logger.debug("File is being updated");
        }
      }catch (IOException ioe0){
         logger.debug("IOException caught: " + ioe0.getMessage(), ioe0);
         // A vanished file ends the wait at once. Other IOExceptions, such as a file still held
         // open by the writer, are retried on the next pass.
         if (!new File(filePath).exists()){
            logger.error("File does not exist");
            return false; 
         }else{
            logger.debug("File exists");
         }
      }
      
      // The deadline is checked after each pass, so a pass that finds the file stable still
      // succeeds. Once the deadline has passed, no further sleep happens.
      if(System.currentTimeMillis() >= endTime) break;
      
      logger.debug("Sleeping for " + threadSleepTime + " seconds");
               
      try{
          //Sleeping for the specified time
          Thread.sleep(threadSleepTime * 1000);
      }catch (InterruptedException e){
         logger.error("Interrupted exception caught while sleeping", e);
         Thread.currentThread().interrupt();
         return false;
      } 
    }//while
        
    logger.debug("Timeout");
    return false;
 }
      
 /**
  * Checks if a file has been updated or not. 
  * If the file size or modification time has changed, it returns true otherwise false.
  * 
  * @throws FileNotFoundException
  * 
  */
 private boolean isUpdated(String filePath) throws FileNotFoundException{
    File file = new File(filePath);
    if(!file.exists()){
      throw new FileNotFoundException("File: " + filePath + " does not exist");
    }
      
    long currentSize = file.length();
    long currentLastModified = file.lastModified();

    // A change in either size or modified time counts as an update, and the new values are stored
    // for the next comparison.
    if(currentSize != size || currentLastModified != lastModified){
      size = currentSize;
      lastModified = currentLastModified;
      return true;
         
    }else{
      return false;
    }
 }
     
 /**
  * Checks if the file is corrupted or not
  * Use this method to read the file end to end
  *   
  * @param filePath
  * @throws IOException
  */
 private void isFileIntact(String filePath) throws IOException{
    FileInputStream fis = new FileInputStream(filePath);
    logger.debug("FileInputStream obtained");
    try{
          File file = new File(filePath);
          logger.debug("File Size: " + file.length());
          logger.debug("Available Data: " + fis.available());
          logger.debug("Skipping...");
          // Skips ahead by available() until nothing more is skipped, then reads whatever remains
          // to EOF. Any I/O error on the way propagates to the caller.
          while(fis.available() > 0 && fis.skip(fis.available()) != 0){
          }

          logger.debug("Reading...");
          // 512 * 1024 = 524288 bytes per read.
          byte[]  buffer = new byte[512*1024];
          while (fis.read(buffer) != -1) {
          } 
          logger.debug("Finished reading till EOF...");
    }catch(IOException ioe){
          logger.error("IOException caught while reading FileInputStream" + ioe);
          throw ioe;
    }finally{
       try{
          fis.close();
       }catch(IOException e){
          logger.error("IOException caught while closing FileInputStream" + e);
       }
    }
 }
 
 
  /**
  *  Deletes a file using File class
  *  
  */
 public void deleteFile(String filePath){
    File file = new File(filePath);
    if(file.delete()){
       logger.debug("File: " + filePath + " is deleted");
    }else{
       logger.error("Deletion failed for file: " + filePath);
    }
 }
   
  /**
  *  Copies the content of the srcFile into a destFile  
  *  
  */
  public void copyFile(String srcFilePath, String destDirectory){
    File srcFile = new File(srcFilePath);
    // destDirectory is joined directly to the file name, so it must end with a separator.
    File destFile = new File(destDirectory + srcFile.getName());
  
    FileInputStream in = null;
    FileOutputStream out = null;
    try{
       try{ 
              in = new FileInputStream(srcFile);
       }catch(FileNotFoundException ex){
              String msg = "Failed to open file: "
              + srcFile
              + " for copying.";
             // Open and copy failures are rethrown as unchecked RuntimeExceptions carrying the
             // file names.
             throw new RuntimeException(msg, ex);
       }
    try{
              out = new FileOutputStream(destFile);
    }catch(FileNotFoundException ex){
              String msg = "Cannot open destination file: " 
              + destFile
              + " for copying.";
             throw new RuntimeException(msg, ex);
    }
    FileChannel inputChannel = in.getChannel();
    FileChannel outputChannel = out.getChannel();
    // 64 MiB minus 32 KiB = 67076096 bytes at most per transferTo call.
    long maxCount = (64*1024*1024) -(32*1024);
    long inputChannelSize = inputChannel.size();
    long position =0;
    // transferTo may move fewer bytes than asked, so the loop advances by what was actually moved.
    // An empty source skips the loop and leaves an empty destination file.
    while (position < inputChannelSize){
          position += inputChannel.transferTo(position, maxCount, outputChannel);
    }

   }catch(IOException ioe){
          String msg = "Failed while copying the contents of file: "
           + srcFile
             + " to destination: " + destFile;
           throw new RuntimeException(msg, ioe);
   }finally{
          if(in != null){
           try{
                in.close();
           }catch(IOException ioe){
                logger.warn("Failed to close input stream for file: "
                     + srcFile + " after reading the file contents.", ioe);
           }
          }
          if(out != null){
           try{
          out.close();
        }catch(IOException ioe){
                    logger.warn("Failed to close output stream for file: "
                    + destFile + " after writing the copied file contents.", ioe);
                  }
             }
           }
          logger.info("Copied File: " + srcFile.getAbsolutePath() + " to: "
                                + destFile.getAbsolutePath());
   }
   
   /**
    *  Moves the file from srcFilePath to destDirectory
    *  
    */
   public void moveFile(String srcFilePath, String destDirectory){
      // If the copy throws, the delete never runs and the source stays. If the delete fails, it is
      // only logged and both copies remain.
      this.copyFile(srcFilePath, destDirectory);
      this.deleteFile(srcFilePath);
   }
}
