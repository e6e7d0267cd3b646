package com.sysavio.workflow.webservice.filesubsystem;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

/**
 * Adds connect and transfer helpers to FTPClient. The caller owns connecting, logging out and
 * disconnecting.
 */
public class FTPClientWrapper extends FTPClient {
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(FTPClientWrapper.class));
	
	/**
     * Connect  and login to the server.
     * @param host The server host.
     * @param userName The userName required for user
     * @param password The passwd of userName
     * @return true if successfully completed, false if not
     */
	public boolean connLogin(String host, String userName, String password) throws IOException {
		// Uses the default port. A negative greeting returns false without disconnecting. A failed
		// login disconnects.
		boolean isConnected = false;
		connect(host);
		if (FTPReply.isPositiveCompletion(getReplyCode())) {
			if (login(userName, password)) {
				isConnected = true;
			} else {
				disconnect();
			}
		}
		return isConnected;
	}

	/**
     * Download a file from the FTP Server
     *
     * @param remoteFile path of the file on the server
     * @param locFile path of the local file
     * @return true if downloaded successfully, false otherwise
     */
	public boolean downloadFile(String remoteFile, String locFile) throws IOException {
		boolean isSuccess;
		
		/**
		 * In many cases when you deal with Internet traffic you deal with
		 * Firewalls. If you are running your client behind a Firewall
		 * then you can't use Active mode. The reason for this is that
		 * when the client requests the server for a file transfer, the
		 * server will reply by trying to establish a new TCP connection
		 * with the client. If the client is behind a Firewall this TCP
		 * request from the server will be blocked.
		 * Instead you should use Passive mode. This will grant that the
		 * server will not try to open a new TCP connection with the
		 * client.
		 **/
		this.enterLocalPassiveMode();
		// Binary type keeps file bytes unchanged during transfer.
		this.setFileType(FTP.BINARY_FILE_TYPE);

		// The local file is created or truncated even when retrieval fails.
		try (FileOutputStream out = new FileOutputStream(locFile)){
			isSuccess = this.retrieveFile(remoteFile, out);
		}
		return isSuccess;
	}
	
	/**
	 * Upload a file to the FTP Server
	 * @param locFile path of the local file
	 * @param remoteFile path of the file on the server
	 * @return true if uploaded successfully, false otherwise
	 * @throws IOException
	 */
	public boolean uploadFile(String locFile, String remoteFile) throws IOException {
		this.enterLocalPassiveMode();
		this.setFileType(FTP.BINARY_FILE_TYPE);
		try (FileInputStream in = new FileInputStream(locFile)) {
			boolean result;
			result = this.storeFile(remoteFile, in);
			// Read right after storeFile, this is the server's reply to the transfer.
			int replyCode = this.getReplyCode();
			logger.debug("File upload with FTPClient.storeFile. replyCode:" + replyCode);
			if(!result)
				logger.info("File upload failed in FTPClient.storeFile. replyCode:" + replyCode); 
			return result;
		}
	}
}
