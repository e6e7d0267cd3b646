/*
 * Copies workorder process log directories from the application server over SFTP into the local
 * log directory. Offline mode and an empty id list both download nothing and return true. For each
 * id the remote directory is listed first, and only when it has files is the local directory
 * deleted, recreated and filled file by file. getWorkorderIds always returns an empty list.
 */
package com.sysavio.workflow.log;

import com.jcraft.jsch.ChannelSftp;
import com.sysavio.workflow.core.CMSPlatform;
import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.SearchMode;
import com.sysavio.workflow.log.file.Directories;
import com.sysavio.workflow.tools.SftpHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class FileLogServiceImpl extends AbstractWorkflowLogService {
	
	private static final String WORK_ORDER_PROCESS_LOG_DIR = "/opt/sysavio/cms/workflow/history/process";
	
	private static Logger logger = Logger.getLogger(FileLogServiceImpl.class);
	
	public FileLogServiceImpl(final String rootdir, final CMSServer server, final SearchMode mode) {
		super(rootdir, server, mode);
	}

	@Override
	public boolean downloadLogFiles(final List<Long> workorderIds) {
		
		boolean success = true;
		if(workorderIds.isEmpty()) return true;
		if(mode == SearchMode.MODE_ON_LINE) {
			new SftpHelper() {
				@Override
				protected void doSftp(ChannelSftp sftp) {
					for(Long id : workorderIds) {
						
						// The same processLogDir layout is used on both sides; backslashes are
						// turned into forward slashes for the SFTP path.
						String remoteDir = processLogDir(WORK_ORDER_PROCESS_LOG_DIR, id).replace("\\", "/");
						String localDir = processLogDir(localLogDir, id);
						List<String> fileList = listDir(remoteDir, sftp);
						// An empty remote directory leaves any existing local copy untouched.
						if(!fileList.isEmpty()) {
							File file = new File(localDir);
							if(file.exists()) {
								Directories.deleteRecursively(file);
							}		
							file.mkdirs();							
							// Entering the remote directory first lets download take bare file
							// names from the listing.
							chgDir(remoteDir, sftp);
							for(String fileName : fileList) {
								String savedFile = localDir + File.separator + fileName;
								logger.info("downloading file: " +  fileName);
								download(fileName, savedFile, sftp);
							}
						}
					}
					
				}
				
			}.sftp(appServer.getAppIpAddr(), 22, appServer.getFtpUser(), appServer.getFtpPassword());
		}
		return success;
	}

	@Override
	public List<Long> getWorkorderIds(Long titleId) {
		return Collections.EMPTY_LIST;
	}

	/**
	 * Uses offline mode, so downloadLogFiles opens no SFTP connection and only files already under
	 * rootDir are used.
	 */
	public static void main(String[] args) {
		String rootDir = System.getProperty("user.home") + File.separator + ".prepack/CMS_162";
		CMSServer server = new CMSServer("CMS93","",System.getProperty("cms.host", "localhost"),System.getProperty("cms.host", "localhost"),"root","<password>",CMSPlatform.CMS_4_0);
		IWorkflowLogService logSrv = new FileLogServiceImpl(rootDir, server,SearchMode.MODE_OFF_LINE);
		logSrv.saveLogs(Arrays.asList(198L,199L), System.getProperty("user.home") + File.separator + ".prepack/destDir");

	}

	



}
