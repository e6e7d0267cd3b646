/*
 * Moves a batch of files, pairing each source path with a destination path by position. Both lists
 * arrive as single string parameters, which FilePathResolver expands into lists. The handler
 * checks that the two lists have equal length, then hands them to the service in the same order.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.FilePathResolver;
import com.sysavio.workflow.webservice.common.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CreateFoldersAndMoveFilesMessageHandler extends FileManagementMessageHandler {
    static final String SRC_PATH_LIST = "SourcePathList";
    static final String DEST_PATH_LIST = "DestinationPathList";

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(CreateFoldersAndMoveFilesMessageHandler.class));

    @Override protected void performOperation(WorkflowMessage request, WorkflowMessage response) throws FileManagementException {


        // Created empty here because addPathToList fills a list the caller supplies; the sizes
        // logged below come from that filling.
        List<String> srcList = new ArrayList<String>() ;
        List<String> destList = new ArrayList<String>() ;

        Util.validateRequired(request, SRC_PATH_LIST, DEST_PATH_LIST);
        String input = getParameterValue(request, SRC_PATH_LIST);
        String output = getParameterValue(request, DEST_PATH_LIST);

        FilePathResolver.addPathToList(SRC_PATH_LIST, input, srcList) ;
        FilePathResolver.addPathToList(DEST_PATH_LIST, output, destList) ;

        logger.debug(SRC_PATH_LIST + " : " + input + " size : " + srcList.size());
        logger.debug(DEST_PATH_LIST + " : " + output + " size : " + destList.size());

        // Pairing is by index, so 3 sources with 2 destinations are rejected here, before the
        // service creates any folder or moves any file.
        if (srcList.size() != destList.size()) {
            throw new FileManagementException("Source paths size should be equal to destination paths size. ");
        }

        getService().createFoldersAndMoveFiles(srcList, destList);

    }

}
