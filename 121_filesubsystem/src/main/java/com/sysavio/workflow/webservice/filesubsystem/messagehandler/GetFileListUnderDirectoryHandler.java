/*
 * Lists the absolute paths found under a requested directory. performOperation reads Directory,
 * Filter and IsSubFolderIncluded and normalises the filter. getFileList then asks the file service
 * for all entry types and decides whether directories stay in the result.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.sanmanager.dto.AbstractSANFile;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.ListFileType;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class GetFileListUnderDirectoryHandler extends FileManagementMessageHandler {
    static final String DIRECTORY = "Directory";
    private static final String FILTER = "Filter";
    private static final String FILE_LIST = "FileList";
    private static final String IS_SUB_FOLDER_INCLUDED = "IsSubFolderIncluded";

    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        Util.validateRequired(message, new String[]{DIRECTORY});

        String directory = message.getPayload().getValue(DIRECTORY);
        String filter = getParameterValue(message, FILTER);
        // A blank filter and the literal text "null" after trimming, e.g. " null ", both mean no
        // filter, so the service gets a real null instead of a pattern.
        if (StringUtils.isBlank(filter) || "null".equals(filter.trim())) {
            filter = null;
        }
        
        String isSubFolderIncluded = getParameterValue(message, IS_SUB_FOLDER_INCLUDED);
        
        // BooleanUtils.toBoolean accepts "true", "yes" or "on" in any case; null or any other text
        // gives false, so subfolders are left out by default.
        response.putValue(FILE_LIST, getFileList(directory, filter, BooleanUtils.toBoolean(isSubFolderIncluded)));
    }

    protected List<String> getFileList(String dir, String filter, boolean isSubFolderIncluded) throws FileManagementException{
        Collection<AbstractSANFile> fileList = getService().getBaseFileList(dir, ListFileType.ALL, filter, isSubFolderIncluded, false);
        // With a filter or a recursive listing, only non-directory entries are kept. A plain
        // listing of one directory, with no filter and subfolders off, returns files and
        // directories alike.
        if(StringUtils.isNotBlank(filter) || isSubFolderIncluded) {
            return fileList.stream().filter(f -> !f.isDirectory()).map(AbstractSANFile::getAbsolutePath).collect(Collectors.toList());
        } else {
            return fileList.stream().map(AbstractSANFile::getAbsolutePath).collect(Collectors.toList());
        }
    }
}
