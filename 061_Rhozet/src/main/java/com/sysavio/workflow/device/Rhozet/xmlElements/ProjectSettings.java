/*
 * Holds the project settings block of a job command: a target overwrite value, a priority and a
 * tag string, each null until set. The constants pair each field name with a dotted name such as
 * Priority.DWD so the field can be mapped to that XML name, and the underscore constants must
 * match the field names exactly.
 */
package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * Class to define the JobCommand/ProjectSetting attributes
 *
 */
public class ProjectSettings {
    
    public static final String TARGETOVERWRITE_DWDTAG = "TargetOverWrite_DWD";
    public static final String TARGETOVERWRITE_DOT_DWDTAG = "TargetOverWrite.DWD";
    public static final String PRIORITY_DWD = "Priority_DWD";
    public static final String PRIORITY_DOT_DWD = "Priority.DWD";
    public static final String ASSIGNED_TAGS = "AssignedTags";
    
    
    private Integer TargetOverWrite_DWD = null;
    private Integer Priority_DWD = null;
    private String AssignedTags = null;

    public Integer getTargetOverWrite_DWD() {
        return TargetOverWrite_DWD;
    }

    public void setTargetOverWrite_DWD(Integer targetOverWrite_DWD) {
        TargetOverWrite_DWD = targetOverWrite_DWD;
    }

    public Integer getPriority_DWD() {
        return Priority_DWD;
    }

    public void setPriority_DWD(Integer priority_DWD) {
        Priority_DWD = priority_DWD;
    }

    public String getAssignedTags() {
        return AssignedTags;
    }

    public void setAssignedTags(String assignedTags) {
        AssignedTags = assignedTags;
    }

}
