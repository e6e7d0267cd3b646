/*
 * Writes or moves message files into a "rejected" folder beneath the configured directory. Before
 * a file is placed there, any existing file of the same name is renamed with a nanosecond-time
 * suffix. I/O failures are logged at debug level and not thrown.
 */
package com.sysavio.workflow.driver.message.queue;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MessageWriter {
    protected static final Logger LOGGER = Logger.getLogger(MessageWriter.class);

    private String dir;

    public MessageWriter(String dir){
        this.dir = dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public void moveToRejectedFolder(File file){
        try {
            File rejectedFile = new File(getRejectedMessageDir(), file.getName());
            renameExistedFile(file.getName(), rejectedFile);
            // The final true creates the rejected folder if it does not exist yet.
            FileUtils.moveFileToDirectory(file, new File(getRejectedMessageDir()), true);
        } catch (IOException e1) {
            LOGGER.debug("Fail to move the message to rejected folder:" +  file.getAbsolutePath(), e1);
        }
    }

	public String writeRejectedMessage(String messageId, String content) {
		// Write the message to the rejected folder.
		final String fileName = messageId + ".xml";
		File rejectedFile = new File(getRejectedMessageDir(), fileName);
		try {
			renameExistedFile(fileName, rejectedFile);
			FileUtils.write(rejectedFile, content);
			return rejectedFile.getAbsolutePath();
		} catch (IOException e1) {
			LOGGER.debug("Fail to move the message to rejected folder:" + rejectedFile.getAbsolutePath(), e1);
			// A null return tells the caller the content was not written.
			return null;
		}
	}

	private void renameExistedFile(String fileName, File rejectedFile) {
		if(rejectedFile.exists()){
			// For example, "abc.xml" becomes "abc-<nanoTime>.xml". A name without ".xml" keeps its
			// full name and still gets ".xml" appended.
			String newFileName = StringUtils.removeEnd(fileName, ".xml") + "-" + System.nanoTime() + ".xml";
			 rejectedFile.renameTo(new File(getRejectedMessageDir(), newFileName));
		}
	}
    
    String getRejectedMessageDir() {
        return dir + File.separator + "rejected";
    }
}
