/*
 * Downloads the content at a URL into a local directory and returns the saved file's absolute path
 * under Path. The parsed URL is kept in a field, and writeToFile copies the connection's input
 * stream into a file named from the message key, the current time and the URL's extension. Any
 * failure is rethrown as a FileManagementException that carries the URL text.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;

public class RetrieveFileFromURLHandler extends FileManagementMessageHandler {
	/**
	 * Set by performOperation before writeToFile runs; getImageFileName reads it, so it must be
	 * assigned first.
	 */
	private URL url;
	
	@Override
	protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
		WorkflowPayload payload = message.getPayload();
        Util.validateRequired(message, new String[]{MessageParameters.URL, MessageParameters.DESTINATION_PATH});
	
        String urlString = payload.getValue(MessageParameters.URL);
        String destPath = payload.getValue(MessageParameters.DESTINATION_PATH);
        
        try {
        	this.url = new URL(urlString);
    		URLConnection conn = url.openConnection();
    		InputStream inputStream = conn.getInputStream();
    		
    		String filePath = writeToFile(inputStream, destPath, message.getKey().toString());
    		WorkflowPayload responsePayload = response.getPayload();
    		responsePayload.putValue(MessageParameters.PATH, filePath);
    	} catch (Exception ex) {
    		throw new FileManagementException(
    				"Unable to retrieve image from URL: " + urlString
    				+ "Reason: " + ex.getMessage(), ex);
    	}
	}
	
	private String getFileExtension(String filePath) {
		// url.getFile() keeps the query, so the text is cut at the first "?" before the last path
		// segment is taken. For example, "/img/photo.jpg?v=2" becomes "photo.jpg" and yields
		// ".jpg", while "/a.b/file" yields "".
		filePath = filePath.split("\\?", 2)[0];
		filePath = filePath.substring(filePath.lastIndexOf('/') + 1);
		int index = filePath.lastIndexOf('.');
		// No extension in the URL file part
		if (index < 0) {
			return "";
		}
		return filePath.substring(index, filePath.length());
	}
	
	private String getImageFileName(String tokenId) {
		// With key "abc" and a clock of 1000 ms the name is "abc_1000" plus the extension, e.g.
		// "abc_1000.jpg".
		return tokenId + "_" + System.currentTimeMillis() + getFileExtension(url.getFile());
	}
	
	private String writeToFile(InputStream inputStream, String dirPath, String tokenId) throws Exception {
		File imageDir = new File(dirPath);
		// Missing directories, parents included, are created, and an existing one is reused.
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
		
		File imageFile = new File(imageDir, getImageFileName(tokenId));
		FileUtils.copyInputStreamToFile(inputStream, imageFile);
		return imageFile.getAbsolutePath();
	}

}
