package com.sysavio.workflow.device.ateme;

import java.util.Arrays;
import java.util.List;

/**
 * Message UIDs of the Titan File adaptor and the media file types it accepts as input.
 */
public interface Constants {

    String SUBMIT_JOB = "01TF01";
    String GET_JOB_STATUS = "01TF02";
    String WAIT_FOR_JOB_COMPLETION = "01TF03";

    List<String> MESSAGE_LIST = Arrays.asList(SUBMIT_JOB, GET_JOB_STATUS, WAIT_FOR_JOB_COMPLETION);

    /** Input file extensions, compared without regard to case. */
    String[] FILE_EXTENSION_LIST = { "mxf", "mov", "mp4", "m4v", "ts", "m2ts", "mpg", "mpeg", "m2v", "avi", "wmv", "mkv", "gxf", "dv" };
}
