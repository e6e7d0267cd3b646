/*
 * Splits the VC1 UNC house path into a file name and a directory and stores them with the fixed
 * profile vc1_web and format ms for a later transcode step.
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import org.apache.commons.io.FilenameUtils;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * This action handler will initialize all workflow variables that are used by a subsequent transcode service
 * if the VC1 will be encoded.
 */
public class InitializeForVC1TargetAction
    implements ActionHandler
{
    private static final long serialVersionUID = -1333454961125855467L;    
    
    private static final String HOUSE_PATH_VC1_UNC = "vc1HouseFormatFileNameUNC";
    
    private static final String OUTPUT_FILE_NAME_VC1 = "outputFileNameVC1";
    private static final String OUTPUT_DIR_VC1= "outputDirVC1";
    private static final String OUTPUT_FORMAT_VC1 = "outputFormatVC1";
    private static final String PROFILE_VC1 = "profileVC1";

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void execute(ExecutionContext ec) 
        throws Exception
    {
        // vc1
        String vc1HouseFormatFileNameUNC = (String)ec.getVariable( HOUSE_PATH_VC1_UNC );        
        // When VC1 was not targeted, MobileTemplateCustomAction stores an empty path here, so the
        // name and directory come out empty. A null path gives null for both.
        ec.setVariable( OUTPUT_FILE_NAME_VC1, FilenameUtils.getName( vc1HouseFormatFileNameUNC ) );            
        ec.setVariable( OUTPUT_DIR_VC1, FilenameUtils.getFullPath( vc1HouseFormatFileNameUNC ) );   
        // The profile and format literals are passed through unchanged.
        ec.setVariable( PROFILE_VC1, "vc1_web" );
        ec.setVariable( OUTPUT_FORMAT_VC1, "ms" );
        
    }    
}
