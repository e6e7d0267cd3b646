/*
 * Runs file operations on paths under a CMS mount by calling HTTP CGI endpoints on an Isilon NAS:
 * MD5 checksum, folder copy, file copy, tar archive and tar extract. Each operation reads the
 * shared base URL and its own endpoint path from IsilonFileManagerProperties. It then maps every
 * path argument from the CMS base folder to the NAS base folder, URL-encodes it and sends one GET
 * through HttpUtils. Success is judged from the response text alone, and every failure, including
 * a rejected path, surfaces as FileManagementException.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import com.sysavio.workflow.webservice.filesubsystem.util.HttpUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Implementation of a ApplicationService for interacting with underlying file system (isilon) to
 * perform file operations like copy files, extract files etc.
 */
public class IsilonFileManager extends FileManagementServiceAdapter {
	private static final Logger logger= Logger.getLogger(IsilonFileManager.class);
	/**
	 * Created eagerly when the class loads; the private constructor keeps other classes from
	 * making more, so callers share this one through getInstance.
	 */
	private static IsilonFileManager instance= new IsilonFileManager();
	private static final String KEY_CGI_BASEURL= "isilon.cgi.baseurl";
	private static final String KEY_CGI_CHECKSUM= "isilon.cgi.checksum";
	private static final String KEY_CGI_COPYFOLDER = "isilon.cgi.copyfolder";
	private static final String KEY_CGI_COPYFILE = "isilon.cgi.copyfile";
	private static final String KEY_CGI_ARCHIVEFILES = "isilon.cgi.archivefiles";
	private static final String KEY_CGI_EXTRACTFILE = "isilon.cgi.extractfile";
	private static final String KEY_ISILON_NAS = "isilon.nas.basefolder";
	private static final String KEY_CMS_NAS = "cms.nas.basefolder";
	/**
	 * Used with matches(), so the whole response must be hex digits; "3fa9" passes, while "3fa9
	 * file.txt", a trailing newline or an empty response fails.
	 */
	private static final String REG_HEX_DIGIT= "\\p{XDigit}+";

	/**
	 * Default private constructor to hide implementation
	 */
	private IsilonFileManager() {
	}
	
	/**
	 * Utility method to get the MD5 check sum
	 * @return String check sum
	 */
	@Override
	public String computeMD5Checksum(String filePath) throws FileManagementException
	{
		/**
		 * Throws exception if cant compute check sum
		 */
		try
		{
			// Define the http get request
			String baseurl= IsilonFileManagerProperties.getProperty(KEY_CGI_BASEURL);
			String checksum_url= IsilonFileManagerProperties.getProperty(KEY_CGI_CHECKSUM);
			// This query starts with "?", while the other operations start their parameters with
			// "&".
			String params =  "?filename=" + convertPathCmsToNasWithURLEncode(filePath);
			
			// Get the response
			String response= HttpUtils.submitGetRequest(baseurl+checksum_url+params);
			Matcher m = Pattern.compile(REG_HEX_DIGIT).matcher(response);
			if (!m.matches()) {
				throw new FileManagementException("Failed to calculate file MD5 checksum.");
			}
			logger.debug("Checksum calculated for File: " +filePath +"=" +response);
			return response;
		}
		catch(Exception ex)
		{
			// Also wraps the FileManagementException thrown above, so callers see it nested inside
			// another one.
			throw new FileManagementException(ex);
		}
	}

	/**
	 * Swaps the CMS prefix for the NAS folder and URL-encodes the whole result, separators
	 * included; with cms "/mnt/cms", nas "/ifs/data" and "/mnt/cms/a/b.txt", this gives
	 * "%2Fifs%2Fdata%2Fa%2Fb.txt".
	 */
	private static String convertPathCmsToNasWithURLEncode(String filepath) throws Exception
	{
		String nas_server_path = IsilonFileManagerProperties.getProperty(KEY_ISILON_NAS);
		String cms_nas_path = IsilonFileManagerProperties.getProperty(KEY_CMS_NAS);
		// Forcing a trailing separator stops "/mnt/cms" from matching "/mnt/cms2/x" as a prefix,
		// and it leaves the relative path without a leading separator.
		if(!nas_server_path.endsWith(File.separator))
		{
			nas_server_path += File.separator;
		}
		if(!cms_nas_path.endsWith(File.separator))
		{
			cms_nas_path += File.separator;
		}
		if(!filepath.startsWith(cms_nas_path))
		{
			throw new Exception("Passed in file path does not start with mount point prefix: " + cms_nas_path);
		}
		String relativePath = filepath.substring(cms_nas_path.length());
		// Rejects paths that climb out of the mount with "..", before any request is sent.
		if(leavesBaseFolder(relativePath))
		{
			throw new Exception("Passed in file path is not inside mount point: " + cms_nas_path);
		}
		String convertedPathCmsToNas = nas_server_path + relativePath;
		String convertedPathCmsToNasWithURLEncode = URLEncoder.encode(convertedPathCmsToNas, "UTF-8");
		return convertedPathCmsToNasWithURLEncode;
	}

	/**
	 * Walks the segments and keeps a depth count: a name adds one, ".." takes one away, and empty
	 * or "." segments are skipped; "a/../../x" goes 1, 0, -1 and returns true, while "a/./../b"
	 * returns false.
	 */
	private static boolean leavesBaseFolder(String relativePath)
	{
		int depth = 0;
		// Maps the platform separator to '/' so a single split works everywhere; on Unix a
		// backslash stays part of the segment.
		for (String segment : relativePath.replace(File.separatorChar, '/').split("/")) {
			if (segment.equals("..")) {
				if (--depth < 0) {
					return true;
				}
			} else if (!segment.isEmpty() && !segment.equals(".")) {
				depth++;
			}
		}
		return false;
	}

	@Override
	public void copyDirectory(String sourcePath, String destinationPath, String filter) throws FileManagementException
	{
		try {
			// Define the http get request
			String baseurl = IsilonFileManagerProperties.getProperty(KEY_CGI_BASEURL);
			String folderCopy_url = IsilonFileManagerProperties.getProperty(KEY_CGI_COPYFOLDER);
			
			// Both paths are checked, so either one lying outside the mount fails before the GET.
			String params =  "&source=" + convertPathCmsToNasWithURLEncode(sourcePath) +
			                 "&destination=" + convertPathCmsToNasWithURLEncode(destinationPath);
			// A null filter leaves the parameter out completely.
			if (filter != null) {
				params += "&filter=" + URLEncoder.encode(filter, "UTF-8");
			}

			// Get the response
			String response= HttpUtils.submitGetRequest(baseurl+folderCopy_url+params);
			// Needs an exact, case-insensitive match, so extra whitespace or text in the response
			// counts as failure.
			if(!response.equalsIgnoreCase("Successful"))
				throw new FileManagementException(response);
			logger.debug("Copied folder " +sourcePath +" to " +destinationPath);
		} catch (Exception ex) {
			throw new FileManagementException(ex);
		}
	}


	@Override
	public void copyFile(String sourcefilePath, String destinationPath)
			throws FileManagementException
	{
		try {
			// Define the http get request
			String baseurl = IsilonFileManagerProperties.getProperty(KEY_CGI_BASEURL);
			String fileCopy_url = IsilonFileManagerProperties.getProperty(KEY_CGI_COPYFILE);
			
			String params =  "&source=" + convertPathCmsToNasWithURLEncode(sourcefilePath) +
			                 "&destination=" + convertPathCmsToNasWithURLEncode(destinationPath);
			
			// Get the response
			String response= HttpUtils.submitGetRequest(baseurl+fileCopy_url+params);
			if(!response.equalsIgnoreCase("Successful"))
				throw new FileManagementException(response);
			logger.debug("Copied file " +sourcefilePath +" to " +destinationPath);
		} catch (Exception ex) {
			throw new FileManagementException(ex);
		}
	}

	@Override
	public void archiveFiles(String sourceFiles, String destinationPath)
			throws FileManagementException
	{
		try {
			// Define the http get request
			String baseurl = IsilonFileManagerProperties.getProperty(KEY_CGI_BASEURL);
			String archivefiles_url = IsilonFileManagerProperties.getProperty(KEY_CGI_ARCHIVEFILES);
			String params =  "&sourcefiles=" + convertPathCmsToNasWithURLEncode(sourceFiles) +
			                 "&destpath=" + convertPathCmsToNasWithURLEncode(destinationPath);

			// Get the response
			String response= HttpUtils.submitGetRequest(baseurl+archivefiles_url+params);
			
			// Only needs the phrase to appear somewhere in the response, unlike the exact match
			// used by the copy operations.
			if(!response.contains("Create tar file successfully"))
				throw new FileManagementException(response);
			logger.debug("Create tar file:" +destinationPath +" for " + sourceFiles + " successfully" + response);
		} catch (Exception ex) {
			throw new FileManagementException(ex);
		}
	}

	@Override
	public void extractFile(String filePath, String destinationDirectory)
			throws FileManagementException
	{
		try {
			// Define the http get request
			String baseurl = IsilonFileManagerProperties.getProperty(KEY_CGI_BASEURL);
			String extractfile_url = IsilonFileManagerProperties.getProperty(KEY_CGI_EXTRACTFILE);
			String params =  "&sourcefile=" + convertPathCmsToNasWithURLEncode(filePath) +
			                 "&destdir=" + convertPathCmsToNasWithURLEncode(destinationDirectory);
			// Get the response
			String response= HttpUtils.submitGetRequest(baseurl+extractfile_url+params);
			// Any response without this phrase, error text included, is passed on as the exception
			// message.
			if(!response.contains("Extract tar file successfully"))
				throw new FileManagementException(response);
			logger.debug("Extract tar file:" +filePath +" to " + destinationDirectory + " successfully" + response);
		} catch (Exception ex) {
			throw new FileManagementException(ex);
		}
	}
	
	/**
	 * Returns the shared instance built at class load; it is never null.
	 */
	public static IsilonFileManager getInstance()
	{
		return instance;
	}

}
