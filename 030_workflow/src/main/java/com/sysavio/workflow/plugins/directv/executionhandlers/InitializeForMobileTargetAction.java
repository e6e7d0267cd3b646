/*
 * Splits each of the three UNC house file paths (3GPP, MPEG-4, WMV) into a file name and a
 * directory and pairs each with a fixed encoder profile and container format for a later transcode
 * step. The input keys are the UNC keys that MobileTemplateCustomAction writes, which hold an
 * empty string when the mobile target is off.
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import org.apache.commons.io.FilenameUtils;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * This action handler will initialize all workflow variables that are used by a subsequent transcode service
 * if the mobile target will be encoded.
 */
public class InitializeForMobileTargetAction
    implements ActionHandler
{
    private static final long serialVersionUID = 1L;
    
    private static final String HOUSE_PATH_3GPP_UNC = "qcifHouseFormatFileNameUNC";
    private static final String HOUSE_PATH_MPEG4_UNC = "mpeg4HouseFormatFileNameUNC";
    private static final String HOUSE_PATH_WMV_UNC = "wmvHouseFormatFileNameUNC";
    
    private static final String OUTPUT_FILE_NAME_3GPP = "outputFileName3GPP";
    private static final String OUTPUT_DIR_3GPP = "outputDir3GPP";
    private static final String OUTPUT_FORMAT_3GPP = "outputFormat3GPP";
    private static final String PROFILE_3GPP = "profile3GPP";
    
    private static final String OUTPUT_FILE_NAME_MPEG4 = "outputFileNameMPEG4";
    private static final String OUTPUT_DIR_MPEG4 = "outputDirMPEG4";
    private static final String OUTPUT_FORMAT_MPEG4 = "outputFormatMPEG4";
    private static final String PROFILE_MPEG4 = "profileMPEG4";
    
    private static final String OUTPUT_FILE_NAME_WMV = "outputFileNameWMV";
    private static final String OUTPUT_DIR_WMV = "outputDirWMV";
    private static final String OUTPUT_FORMAT_WMV = "outputFormatWMV";
    private static final String PROFILE_WMV = "profileWMV";

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void execute(ExecutionContext ec) 
        throws Exception
    {
        // 3gpp
        String qcifHouseFormatFileNameUNC = (String)ec.getVariable( HOUSE_PATH_3GPP_UNC );        
        // getName keeps the text after the last slash or backslash, and getFullPath keeps
        // everything up to and including it. For \\host\mobile\A1.3gp this gives A1.3gp and
        // \\host\mobile\ respectively. Null input yields null, and an empty path yields empty
        // values.
        ec.setVariable( OUTPUT_FILE_NAME_3GPP, FilenameUtils.getName( qcifHouseFormatFileNameUNC ) );            
        ec.setVariable( OUTPUT_DIR_3GPP, FilenameUtils.getFullPath( qcifHouseFormatFileNameUNC ) );   
        // The profile and format are literal values handed unchanged to the transcode step.
        ec.setVariable( PROFILE_3GPP, "qcif_mobile" );
        ec.setVariable( OUTPUT_FORMAT_3GPP, "qt" );
        
        // mpeg4
        String mpeg4HouseFormatFileNameUNC = (String)ec.getVariable( HOUSE_PATH_MPEG4_UNC );        
        ec.setVariable( OUTPUT_FILE_NAME_MPEG4, FilenameUtils.getName( mpeg4HouseFormatFileNameUNC ) );            
        ec.setVariable( OUTPUT_DIR_MPEG4, FilenameUtils.getFullPath( mpeg4HouseFormatFileNameUNC ) );   
        ec.setVariable( PROFILE_MPEG4, "H264_CIF_mobile" );
        ec.setVariable( OUTPUT_FORMAT_MPEG4, "qt" );
        
        // wmv
        String wmvHouseFormatFileNameUNC = (String)ec.getVariable( HOUSE_PATH_WMV_UNC );        
        // Same split for WMV; its output format is "ms" rather than the "qt" used by the other two
        // targets.
        ec.setVariable( OUTPUT_FILE_NAME_WMV, FilenameUtils.getName( wmvHouseFormatFileNameUNC ) );            
        ec.setVariable( OUTPUT_DIR_WMV, FilenameUtils.getFullPath( wmvHouseFormatFileNameUNC ) );   
        ec.setVariable( PROFILE_WMV, "wmv_mobile" );
        ec.setVariable( OUTPUT_FORMAT_WMV, "ms" );
    }    
}
