/*
 * Maps one output path of a command to the local file the command should write. A blob URL gets a
 * new folder under /tmp named from the current millis and a random UUID; any other path is used as
 * is. CommonProcessService later reads the original directory and the temp folder to upload and
 * then delete.
 */
package com.sysavio.workflow.webservice.common.process;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.mediakind.neptune.common.util.BlobContentUtility;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class OutputPathWrapper {
    private static final Logger logger=new TitleWoContextLogger(Logger.getLogger(OutputPathWrapper.class));
    private String originalPath;
    private String originalPathDir;
    /**
     * Set only for blob paths and null otherwise, like originalPathDir.
     */
    private String tempLocalFolder;
    private String tempLocalFile;


    private static final String TEMP_LOCAL_OUTPUT_FOLDER = "/tmp/";

    public OutputPathWrapper(String originalPath){
        this.originalPath=originalPath;
        initOutput();
    }

    private void initOutput() {
        if(BlobContentUtility.isBlob(this.originalPath)){
            this.originalPathDir=FilenameUtils.getPath(this.originalPath);
            this.tempLocalFolder=TEMP_LOCAL_OUTPUT_FOLDER+System.currentTimeMillis()+"-"+UUID.randomUUID()+"/";
            File folder=new File(this.tempLocalFolder);
            if (!folder.exists()){
                // mkdir creates only the last level, directly under /tmp.
                folder.mkdir();
            }
            // For example, ".../out.mp4" becomes /tmp/<millis>-<uuid>/out.mp4.
            this.tempLocalFile=this.tempLocalFolder+FilenameUtils.getName(this.originalPath);
        }
        else{
            this.tempLocalFile=this.originalPath;
        }

        logger.debug(String.format("original path is:%s, temp folder is: %s, temp file is: %s",originalPath,tempLocalFolder,tempLocalFile));

    }

    public String getOriginalPath(){
        return this.originalPath;
    }

    public String getOriginalPathDir() {
        return originalPathDir;
    }

    public String getTempLocalFolder() {
        return tempLocalFolder;
    }

    public String getTempLocalFile() {
        return tempLocalFile;
    }


}
