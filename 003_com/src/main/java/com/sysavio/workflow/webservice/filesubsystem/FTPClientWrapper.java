/*
 * Extends the Commons Net FTP client with a connect-and-login step and whole-file transfers
 * between a local path and a remote path. The transfers assume the open, logged-in session that
 * connLogin sets up.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClientWrapper extends FTPClient 
{
	
	public boolean connLogin(String host, String userName, String password) throws IOException, UnknownHostException, FTPConnectionClosedException
	{
		connect(host);
		if(FTPReply.isPositiveCompletion(getReplyCode()))
        {
			// A refused login disconnects before returning false; a non-positive reply to connect
			// returns false without attempting login.
			if(login(userName,password))
				return true;
			else
			{
				disconnect();
				return false;
			}
        }
		else
			return false;
	}
	
	
	public boolean downloadFile(String remoteFile, String locFile) throws IOException, FTPConnectionClosedException
	{
		// Passive mode and binary type are set before each transfer so bytes are copied unchanged;
		// the local stream is closed even when the transfer throws.
		enterLocalPassiveMode();
		setFileType(FTP.BINARY_FILE_TYPE);
		FileOutputStream out = new FileOutputStream(locFile);
		boolean result;
		try
		{
			result = retrieveFile(remoteFile, out);
		}
		finally
		{
			out.close();
		}
		return result;
	}
	
	public boolean uploadFile(String locFile, String remoteFile)throws IOException, FTPConnectionClosedException
	{
			enterLocalPassiveMode();
			setFileType(FTP.BINARY_FILE_TYPE);
			FileInputStream in = new FileInputStream(locFile);
			boolean result;
			try
			{
				result = storeFile(remoteFile, in);
			}
			finally
			{
				in.close();
			}
			return result;
		}
	}
