package com.sysavio.workflow.web.util;

import com.sysavio.workflow.monitor.Recorders;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds dated png paths under the recorder file-system root; nothing is created on disk here.
 */
public class ImageLoader {

    private static final String FILE_FORMAT = "yyyyMMdd";
    
    
    /**
     * Every call for the same queue on the same day yields the same file.
     */
    public static File forResourceGroupQueue(String queueName){
        File location = new File(Recorders.defaultFileSystemRoot() + File.separator + "Queue");
        File newImageFile = new File(location,getCurrentFileName(queueName,"png"));
        return newImageFile;
    }
    
    /**
     * This generates a file name based on the given name and the current
     * date in <i>yyyyMMdd</i> format, appended with the file extension
     * as provided by the callee.
     * @param processDefinitionName the name of the process whose image is to be stored.
     * @param extn the file extension for e.g. png, bmp, pdf etc
     * @return the file name for the image.
     */
    private static String getCurrentFileName(String processDefinitionName,String extn){
        // A new formatter per call, since SimpleDateFormat is not thread-safe. For example, name
        // "encode" gives "encode_<yyyyMMdd>.png".
        SimpleDateFormat sdf = new SimpleDateFormat(FILE_FORMAT);
        String dateString = sdf.format(new Date());
        String pattern = String.format("%s_%s", processDefinitionName,dateString);
        return pattern + "." + extn;
    }
    
    public static File forMetricsPage(String processDefinitionName){
        File location = new File(Recorders.defaultFileSystemRoot() + File.separator + "Page");
        File newImageFile = new File(location,getCurrentFileName(processDefinitionName,"png"));
        return newImageFile;
    }
}
