/*
 * Holds the source part of a job command: a local file name, two remote file name forms and eleven
 * transcode filter slots, Filter_0 to Filter_10. Each slot is a separate field with its own getter
 * and setter rather than a list, so each keeps a fixed name such as Filter_3. An unset slot stays
 * null. The class only stores values and has no other logic.
 */
package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * Class to contain the JobCommand/Source/Attributes
 *
 */
public class SourceAttr {
    /**
     * Holds the same string as TranscodeFilterModule.ALIAS.
     */
    public static final String ALIAS =  "Module_0";

    /**
     * Matches the Filename field name exactly, so it can name that field wherever a field name is
     * expected.
     */
    public static final String FILENAME =  "Filename";
    
    /**
     * Null until set, so getFilename returns null for a command built without a source file.
     */
    private String Filename = null;
    private String RemoteFilename = null;
    private String RemoteFTPFilename = null;
    /**
     * Slots are independent: Filter_2 can be set while Filter_0 and Filter_1 stay null, and
     * nothing checks that the filled slots are contiguous.
     */
    private TranscodeFilter Filter_0 = null;
    private TranscodeFilter Filter_1 = null;
    private TranscodeFilter Filter_2 = null;
    private TranscodeFilter Filter_3 = null;
    private TranscodeFilter Filter_4 = null;
    private TranscodeFilter Filter_5 = null;
    private TranscodeFilter Filter_6 = null;
    private TranscodeFilter Filter_7 = null;
    private TranscodeFilter Filter_8 = null;
    private TranscodeFilter Filter_9 = null;
    private TranscodeFilter Filter_10 = null;
    
    public TranscodeFilter getFilter_0() {
        return Filter_0;
    }

    public void setFilter_0(TranscodeFilter filter_0) {
        Filter_0 = filter_0;
    }

    public TranscodeFilter getFilter_1() {
        return Filter_1;
    }

    public void setFilter_1(TranscodeFilter filter_1) {
        Filter_1 = filter_1;
    }

    public TranscodeFilter getFilter_2() {
        return Filter_2;
    }

    public void setFilter_2(TranscodeFilter filter_2) {
        Filter_2 = filter_2;
    }

    public TranscodeFilter getFilter_3() {
        return Filter_3;
    }

    public void setFilter_3(TranscodeFilter filter_3) {
        Filter_3 = filter_3;
    }

    public TranscodeFilter getFilter_4() {
        return Filter_4;
    }

    public void setFilter_4(TranscodeFilter filter_4) {
        Filter_4 = filter_4;
    }

    public TranscodeFilter getFilter_5() {
        return Filter_5;
    }

    public void setFilter_5(TranscodeFilter filter_5) {
        Filter_5 = filter_5;
    }

    public TranscodeFilter getFilter_6() {
        return Filter_6;
    }

    public void setFilter_6(TranscodeFilter filter_6) {
        Filter_6 = filter_6;
    }

    public TranscodeFilter getFilter_7() {
        return Filter_7;
    }

    public void setFilter_7(TranscodeFilter filter_7) {
        Filter_7 = filter_7;
    }

    public TranscodeFilter getFilter_8() {
        return Filter_8;
    }

    public void setFilter_8(TranscodeFilter filter_8) {
        Filter_8 = filter_8;
    }

    public TranscodeFilter getFilter_9() {
        return Filter_9;
    }

    public void setFilter_9(TranscodeFilter filter_9) {
        Filter_9 = filter_9;
    }

    public TranscodeFilter getFilter_10() {
        return Filter_10;
    }

    /**
     * Filter_10 is the last slot. A twelfth filter needs a new field with its own getter and
     * setter.
     */
    public void setFilter_10(TranscodeFilter filter_10) {
        Filter_10 = filter_10;
    }

    public String getFilename() {
        return Filename;
    }

    public void setFilename(String filename) {
        Filename = filename;
    }

    public String getRemoteFilename() {
        return RemoteFilename;
    }

    public void setRemoteFilename(String remoteFilename) {
        RemoteFilename = remoteFilename;
    }

    public String getRemoteFTPFilename() {
        return RemoteFTPFilename;
    }

    /**
     * No check is made here, so the value is stored as given, including null.
     */
    public void setRemoteFTPFilename(String remoteFTPFilename) {
        RemoteFTPFilename = remoteFTPFilename;
    }
    
    
}
