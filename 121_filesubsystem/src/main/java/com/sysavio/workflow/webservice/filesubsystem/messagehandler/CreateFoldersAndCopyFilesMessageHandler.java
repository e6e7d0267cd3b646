/*
 * Copies each source path to the destination at the same position in a message's two path lists,
 * then removes the sources. Parent folders for every destination are created before any copy
 * starts. If creating a folder or copying a file fails, the parent folder of every destination is
 * deleted and a FileManagementException is raised. Source removal runs last and only logs its
 * failures.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.ConfiguredAssetFolderHelper;
import com.sysavio.workflow.webservice.common.util.FilePathResolver;
import com.sysavio.workflow.webservice.common.util.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class CreateFoldersAndCopyFilesMessageHandler extends FileManagementMessageHandler {

	private static final String SRC_PATH_LIST = "SourcePathList";
	private static final String DEST_PATH_LIST = "DestinationPathList";
	private static final Logger logger = Logger.getLogger(CreateFoldersAndCopyFilesMessageHandler.class);

	@Override
	protected void performOperation(WorkflowMessage workflowMessage,
			WorkflowMessage responseMessage) throws FileManagementException {

		final List<String> srcList = new ArrayList<>();
		final List<String> destList = new ArrayList<>();
		final String srcListStr = getParameterValue(workflowMessage, SRC_PATH_LIST);
		final String destListStr = getParameterValue(workflowMessage, DEST_PATH_LIST);

		FilePathResolver.addPathToList(SRC_PATH_LIST, srcListStr, srcList);
		FilePathResolver.addPathToList(DEST_PATH_LIST, destListStr, destList);

		logger.debug(SRC_PATH_LIST + " : " + srcListStr + " size : " + srcList.size());
		logger.debug(DEST_PATH_LIST + " : " + destListStr + " size : " + destList.size());

		// The check runs after both lists are parsed, so a missing or empty list ends the
		// operation quietly with nothing copied or deleted.
		if (Util.isNullOrEmpty(srcListStr) || Util.isNullOrEmpty(destListStr)) {
			return;
		}

		// Paths are paired by index. For example, two sources and one destination throw here
		// before any folder is created.
		if (srcList.size() != destList.size()) {
			throw new FileManagementException("Source paths size should be equal to destination paths size. ");
		}

		// All folders are made before any copy, so a folder that cannot be created stops the run
		// before a single file is copied.
		for (String dest : destList) {
			try {
				getService().createDirectory(Paths.get(dest).getParent().toString());
			} catch (Exception e) {
				logger.error("Failed to create directory for : " + dest, e);
				// The cleanup covers the parents of every destination in the list, not only those
				// processed before the failure.
				removePaths(destList);
				throw new FileManagementException("Failed to create directory for : " + dest, e);
			}
		}

		// Index i pairs srcList.get(i) with destList.get(i), which the size check above guarantees
		// exists.
		for (int i = 0; i < srcList.size(); i++) {
			String src = srcList.get(i);
			String dest = destList.get(i);

			try {
				getService().copyFile(src, dest);
			} catch (Exception e) {
				logger.error("Failed to copy file: " + src + " to: " + dest, e);
				removePaths(destList);
				throw new FileManagementException("Failed to copy file: " + src + " to: " + dest, e);
			}
		}

		// now remove/delete src paths
		removeFilesAndEmptyParentDirs(srcList);
	}

	/**
	 * Each delete error is logged and skipped, so every path is tried and the caller's own
	 * exception is what propagates.
	 */
	private void removePaths(Collection<String> pathList) {
		pathList.forEach(path -> {
			try {
				getService().deleteDirectory(Paths.get(path).getParent().toString());
			} catch (FileManagementException e) {
				logger.error("Failed to delete directory : " + path, e);
			}
		});
	}
	/**
	 * Deletes each file or folder together with its empty parents below the configured root path.
	 *
	 * @param paths List of file/folder
	 * @throws FileManagementException FileManagementException
	 */
	private void removeFilesAndEmptyParentDirs(List<String> paths) throws FileManagementException {

		for (String pathStr : paths) {
			if (pathStr == null) {
				throw new FileManagementException("Source cannot be null. ");
			}

			// The absolute form lets the configured-root lookup match the full path. The sub path
			// is then taken relative to that root.
			Path path = Paths.get(pathStr).toAbsolutePath();

			Path rootPath = ConfiguredAssetFolderHelper.getInstance().getRootPath(path);
			Path subPath = ConfiguredAssetFolderHelper.getInstance().getSubPath(path, rootPath);

			try {
				getService().deleteFileOrDirectoryAndEmptySubParent(rootPath.toString(), subPath.toString());
			} catch (Exception e) {
				// The error is only logged, so the copy still counts as done even if a source
				// remains.
				logger.error("Failed to delete file " + path + ", error: " + e.getMessage(), e);
			}
		}
	}


}
