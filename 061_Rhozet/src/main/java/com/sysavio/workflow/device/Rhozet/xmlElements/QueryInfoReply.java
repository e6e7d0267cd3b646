/*
 * Models a job status reply read from XML, with name, GUIDs, state, progress, priority, check-in,
 * start and completion times, and a nested failures element. setXstreamObj must be run on an
 * XStream instance before that instance parses a reply. It makes the scalar fields XML attributes,
 * maps dotted attribute names onto the underscore fields and registers the error and warning
 * converter. The class has only getters, so its values come from the parser writing the fields
 * directly.
 */
package com.sysavio.workflow.device.Rhozet.xmlElements;

import com.sysavio.workflow.device.Rhozet.converters.RhozetErrorNWarningConverter;
import com.thoughtworks.xstream.XStream;

/**
 * This class contains the attributes from a QueryInfo from a Carbon Server 
 * 
 */

public class QueryInfoReply {
    
    /**
     * Each tag constant here equals a field name character for character, because useAttributeFor
     * and aliasField find fields by name. Renaming a field without its constant leaves that field
     * unmapped.
     */
    public static final String NAMETAG = "Name";
    public static final String GUIDTAG = "GUID";
    public static final String STATETAG = "State";
    public static final String STATUSTAG = "Status";
    public static final String PROGRESS_DWDTAG = "Progress_DWD";
    public static final String DESCRIPTIONTAG = "Description";
    public static final String USERTAG = "User";
    public static final String SOURCEDESCRIPTIONTAG = "SourceDescription";
    public static final String AGENTIPTAG = "AgentIP";
    /**
     * GUIDTAG and this constant name two separate fields that differ only by case; this one maps
     * the lowercase Guid field.
     */
    public static final String GUIDAGENTTAG = "Guid";
    
    public static final String PRIORITY_DWDTAG = "Priority_DWD";
    public static final String DELETEPROCESSEDSOURCE_DWDTAG = "DeleteProcessedSource_DWD";
    public static final String CHECKINTIMETAG = "CheckInTime";
    public static final String CHECKINTIME_CNLTTAG = "CheckInTime_CNLT";
    public static final String CHECKINTIME_SCMTAG = "CheckInTime_SCM";
    public static final String STARTTIMETAG = "StartTime";
    public static final String STARTTIME_CNLTTAG = "StartTime_CNLT";
    public static final String STARTTIME_SCMTAG = "StartTime_SCM";
    public static final String COMPLETEDTIMETAG = "CompletedTime";
    public static final String COMPLETEDTIME_CNLTTAG = "CompletedTime_CNLT";
    public static final String COMPLETEDTIME_SCMTAG = "CompletedTime_SCM";
    
    
    /**
     * Dotted names as they appear in the XML. aliasField maps each one to the underscore field of
     * the same meaning, so Priority.DWD="3" in a reply makes getPriority_DWD() return 3.
     * CheckInTime, StartTime and CompletedTime have no dotted form and are read under their own
     * names.
     */
    public static final String PRIORITYDOTDWDTAG = "Priority.DWD";
    public static final String PROGRESSDOTDWDTAG = "Progress.DWD";
    public static final String DELETEPROCESSSOURCEDOTDWDTAG = "DeleteProcessedSource.DWD";
    public static final String CHECKINTIMEDOTCNLTTAG = "CheckInTime.CNLT";
    public static final String CHECKINTIMEDOTSCMTAG = "CheckInTime.SCM";
    public static final String STARTTIMEDOTCNLTTAG = "StartTime.CNLT";
    public static final String STARTTIMEDOTSCMTAG = "StartTime.SCM";
    public static final String COMPLETEDTIMEDOTCNLTTAG = "CompletedTime.CNLT";
    public static final String COMPLETEDTIMEDOTSCMTAG = "CompletedTime.SCM";
    

    
    
    /**
     * Fields are final, start null and have no setters; a field stays null when the reply lacks
     * its attribute.
     */
    private final String Name = null;
    private final String GUID = null;
    private final String State = null;
    private final String Status = null;
    /**
     * Integer rather than int, so a missing attribute reads as null instead of zero.
     */
    private final Integer Progress_DWD = null;
    private final String Description = null;
    private final String User = null;
    private final String SourceDescription = null;
    private final String AgentIP = null;
    private final String Guid = null;
    
    private final Integer Priority_DWD = null;
    private final Integer DeleteProcessedSource_DWD = null;
    private final String CheckInTime = null;
    private final String CheckInTime_CNLT = null;
    private final String CheckInTime_SCM = null;
    private final String StartTime = null;
    private final String StartTime_CNLT = null;
    private final String StartTime_SCM = null;
    private final String CompletedTime = null;
    private final String CompletedTime_CNLT = null;
    private final String CompletedTime_SCM = null;
    /**
     * Failures is not listed in setXstreamObj, so it is read as a child element rather than an
     * attribute.
     */
    private final Failures Failures = null;
    
    
    /**
     * Changes the configuration of the given XStream instance in place; call it before reading a
     * reply with that instance.
     */
    public static void setXstreamObj( XStream xstream ){
        
        
        // Without these calls XStream expects each value as a child element, so attribute values
        // in the reply would not reach the fields.
        xstream.useAttributeFor( QueryInfoReply.class, NAMETAG);
        xstream.useAttributeFor( QueryInfoReply.class, GUIDTAG);
        xstream.useAttributeFor( QueryInfoReply.class, STATETAG);
        xstream.useAttributeFor( QueryInfoReply.class, STATUSTAG);
        xstream.useAttributeFor( QueryInfoReply.class, PROGRESS_DWDTAG);
        xstream.useAttributeFor( QueryInfoReply.class, DESCRIPTIONTAG);
        xstream.useAttributeFor( QueryInfoReply.class, USERTAG);
        xstream.useAttributeFor( QueryInfoReply.class, SOURCEDESCRIPTIONTAG);
        xstream.useAttributeFor( QueryInfoReply.class, AGENTIPTAG);
        xstream.useAttributeFor( QueryInfoReply.class, GUIDAGENTTAG);
        
        xstream.useAttributeFor( QueryInfoReply.class, PRIORITY_DWDTAG);
        xstream.useAttributeFor( QueryInfoReply.class, DELETEPROCESSEDSOURCE_DWDTAG);
        xstream.useAttributeFor( QueryInfoReply.class, CHECKINTIMETAG);
        xstream.useAttributeFor( QueryInfoReply.class, CHECKINTIME_CNLTTAG);
        xstream.useAttributeFor( QueryInfoReply.class, CHECKINTIME_SCMTAG);
        xstream.useAttributeFor( QueryInfoReply.class, STARTTIMETAG);
        xstream.useAttributeFor( QueryInfoReply.class, STARTTIME_CNLTTAG);
        xstream.useAttributeFor( QueryInfoReply.class, STARTTIME_SCMTAG);
        xstream.useAttributeFor( QueryInfoReply.class, COMPLETEDTIMETAG);
        xstream.useAttributeFor( QueryInfoReply.class, COMPLETEDTIME_CNLTTAG);
        xstream.useAttributeFor( QueryInfoReply.class, COMPLETEDTIME_SCMTAG);
        
        // The aliases are needed because a dot is not legal in a Java field name. Each alias
        // targets a field already marked as an attribute above, so the dotted name is read as an
        // attribute.
        xstream.aliasField( PRIORITYDOTDWDTAG, QueryInfoReply.class, PRIORITY_DWDTAG);
        xstream.aliasField( PROGRESSDOTDWDTAG, QueryInfoReply.class, PROGRESS_DWDTAG);
        xstream.aliasField( DELETEPROCESSSOURCEDOTDWDTAG, QueryInfoReply.class, DELETEPROCESSEDSOURCE_DWDTAG);
        xstream.aliasField( CHECKINTIMEDOTCNLTTAG, QueryInfoReply.class, CHECKINTIME_CNLTTAG);
        xstream.aliasField( CHECKINTIMEDOTSCMTAG, QueryInfoReply.class, CHECKINTIME_SCMTAG);
        xstream.aliasField( STARTTIMEDOTCNLTTAG, QueryInfoReply.class, STARTTIME_CNLTTAG);
        xstream.aliasField( STARTTIMEDOTSCMTAG, QueryInfoReply.class, STARTTIME_SCMTAG);
        xstream.aliasField( COMPLETEDTIMEDOTCNLTTAG, QueryInfoReply.class, COMPLETEDTIME_CNLTTAG);
        xstream.aliasField( COMPLETEDTIMEDOTSCMTAG, QueryInfoReply.class, COMPLETEDTIME_SCMTAG);
        
        
        // The converter is registered on the whole XStream instance, so it applies to every type
        // it handles in any document that instance parses, not only to this class.
        xstream.registerConverter( new RhozetErrorNWarningConverter() );
            
    }
    
    
    public String getName() {
        return Name;
    }

    public String getGUID() {
        return GUID;
    }

    public String getState() {
        return State;
    }

    public String getStatus() {
        return Status;
    }

    public Integer getProgress_DWD() {
        return Progress_DWD;
    }

    public String getDescription() {
        return Description;
    }

    public String getUser() {
        return User;
    }

    public String getSourceDescription() {
        return SourceDescription;
    }

    public String getAgentIP() {
        return AgentIP;
    }

    public String getGuid() {
        return Guid;
    }

    public Integer getPriority_DWD() {
        return Priority_DWD;
    }

    public Integer getDeleteProcessedSource_DWD() {
        return DeleteProcessedSource_DWD;
    }

    public String getCheckInTime() {
        return CheckInTime;
    }

    public String getCheckInTime_CNLT() {
        return CheckInTime_CNLT;
    }

    public String getCheckInTime_SCM() {
        return CheckInTime_SCM;
    }

    public String getStartTime() {
        return StartTime;
    }

    public String getStartTime_CNLT() {
        return StartTime_CNLT;
    }

    public String getStartTime_SCM() {
        return StartTime_SCM;
    }

    public String getCompletedTime() {
        return CompletedTime;
    }

    public String getCompletedTime_CNLT() {
        return CompletedTime_CNLT;
    }

    public String getCompletedTime_SCM() {
        return CompletedTime_SCM;
    }

    /**
     * Returns null when the reply had no failures element.
     */
    public Failures getFailures() {
        return Failures;
    }

}
