package com.sysavio.workflow.webservice.filesubsystem.util;

public class FTPUtils
{

	private FTPUtils()
	{
	}

	public static final String SECURE_FTP_URL_PREFIX = "sftp://";
	public static final String FTP_URL_PREFIX = "ftp://";

	public static final String FILE_NOT_FOUND_ERROR_MSG = "remote file or directory is not existing";
	public static final String FTP_PATH_SEPERATOR = "/";

	public static final int SECURE_FTP_URL_PREFIX_LENGTH = SECURE_FTP_URL_PREFIX.length();
	public static final int FTP_URL_PREFIX_LENGTH = FTP_URL_PREFIX.length();

	public static String getHostFromFtpUrl(String ftpUrl)
	{
		int startIndex = ftpUrl.startsWith(SECURE_FTP_URL_PREFIX)? SECURE_FTP_URL_PREFIX_LENGTH: FTP_URL_PREFIX_LENGTH;
		int index = ftpUrl.indexOf(FTP_PATH_SEPERATOR, startIndex);
		return index != -1 ? ftpUrl.substring(startIndex, index) : ftpUrl.substring(startIndex);
	}

	public static String getFilePathFromFtpUrl(String ftpUrl)
	{
		int startIndex = ftpUrl.startsWith(SECURE_FTP_URL_PREFIX)? SECURE_FTP_URL_PREFIX_LENGTH: FTP_URL_PREFIX_LENGTH;
		int index = ftpUrl.indexOf(FTP_PATH_SEPERATOR, startIndex);
		// With no slash after the host, the root "/" is returned.
		return index != -1 ? ftpUrl.substring(index) : FTP_PATH_SEPERATOR;
	}

	/**
	 * Returns the parent part of the path for the given absolute path.
	 */
	public static String getParentPathForFtpFile(String ftpPath)
	{
		return ftpPath.substring(0, ftpPath.lastIndexOf(FTP_PATH_SEPERATOR) + 1);
	}
}
