/*
 * Builds the root cnpsXML element of a command, which carries the API version, task type, GUID and
 * the job command it wraps. A header can only be built with a task type.
 */
package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * Class to take care of the header information from the command 
 *
 */
public class cnpsXMLHeader {
    
    public static final String ALIAS = "cnpsXML";
    public static final String CARBONAPIVERTAG = "CarbonAPIVer";
    public static final String TASKTYPETAG = "TaskType";
    public static final String GUIDTAG = "GUID";
    
    /**
     * Every header gets 1.2, since no setter changes this value.
     */
    private String CarbonAPIVer = "1.2";
    private String TaskType = null;
    private String JobName = null;
    private String GUID = null;
    private String AgentIP = null;
    private JobCommand JobCommand = null;
    
    
    /**
     * Private, so callers outside the class must supply a task type.
     */
    private cnpsXMLHeader(){
    
    }
    
    public cnpsXMLHeader( String TaskType  ){
        
        // Any casing of version becomes Version, so VERSION turns into Version. Other task types
        // are kept as given, and a null task type throws NullPointerException here.
        if( TaskType.equalsIgnoreCase("Version"))
           this.TaskType = "Version";
        else
           this.TaskType = TaskType;
        
        
    }

    public String getTaskType() {
        return TaskType;
    }

    
    public void setJobCommand(JobCommand jobCommand) {
        JobCommand = jobCommand;
    }
    
    
    public void setGUID( String guid ){
        this.GUID = guid;
    }
    
}
