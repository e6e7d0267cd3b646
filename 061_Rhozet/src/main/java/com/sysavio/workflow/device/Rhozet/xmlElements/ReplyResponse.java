/*
 * Models the Reply element returned for a command: a success flag, a version, a GUID, error text
 * and job information held as a QueryInfoReply.
 */
package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * Class to take care of the response to the Command.
 *
 */
public class ReplyResponse {
    
    public static final String ALIAS = "Reply";
    public static final String SUCCESSTAG = "Success";
    public static final String VERSIONTAG = "Version";
    public static final String GUIDTAG = "GUID";
    public static final String ErrorTAG = "Error";
    
    /**
     * A primitive boolean, so a reply without a Success value reads as false.
     */
    protected boolean Success;
    private String Version = null;
    private String GUID = null;
    private String Error = null;
    
    private QueryInfoReply JobInfo = null;

    public String getGUID() {
        return GUID;
    }


    public boolean isSuccess() {
        return Success;
    }

    public String getVersion() {
        return Version;
    }

    public String getError() {
        return Error;
    }

    /**
     * Returns the JobInfo field, which is null when the reply carries none.
     */
    public QueryInfoReply getQueryInfoResult() {
        return JobInfo;
    }
    
    
    
}
