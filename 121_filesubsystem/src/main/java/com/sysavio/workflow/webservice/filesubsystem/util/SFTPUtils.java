package com.sysavio.workflow.webservice.filesubsystem.util;

public class SFTPUtils
{

	private SFTPUtils()
	{
	}

	public static final String SFTP_URL_PREFIX = "sftp://";

	public static final String SFTP_PATH_SEPERATOR = "/";

	public static String getHostFromSftpUrl(String sftpUrl)
	{
		int startIndex = SFTP_URL_PREFIX.length();
		int index = sftpUrl.indexOf(SFTP_PATH_SEPERATOR, startIndex);
		return index != -1 ? sftpUrl.substring(startIndex, index) : sftpUrl.substring(startIndex);
	}

	public static String getFilePathFromSftpUrl(String sftpUrl)
	{
		int startIndex = SFTP_URL_PREFIX.length();
		int index = sftpUrl.indexOf(SFTP_PATH_SEPERATOR, startIndex);
		return index != -1 ? sftpUrl.substring(index) : SFTP_PATH_SEPERATOR;
	}

	/**
	 * Returns the parent part of the path for the given absolute path.
	 */
	public static String getParentPathForSftpFile(String sftpPath)
	{
		// Keeps the trailing slash: "/a/b.txt" gives "/a/", and a path with no slash gives an
		// empty string.
		return sftpPath.substring(0, sftpPath.lastIndexOf(SFTP_PATH_SEPERATOR) + 1);
	}
}
