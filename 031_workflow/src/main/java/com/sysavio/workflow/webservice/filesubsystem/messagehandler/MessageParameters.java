package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

/**
 * Defines all the required fields that can be sent to the file management broker 
 * via a message.
 */
public final class MessageParameters {

    /** the parameter name for the completed/source file that must exist prior to the rename/move/copy.*/
    public static final String SOURCE_PATH = "SourcePath";
    
    /** the parameter name for the target path to move the completed file to. */
    public static final String DESTINATION_PATH = "DestinationPath";
    
    /** the parameter name for the target file name to use to rename the completed file.  */
    public static final String DESTINATION_FILENAME = "DestinationName";

    /** the parameter name for the path used to perform the operation on. */
    public static final String PATH = "Path";

    /** the parameter name for the drive id. */
    public static final String DRIVE_ID = "DriveId";

    /** the error message returned by the File Management Service when something goes wrong. */
    public static final String ERROR_MESSAGE = "error-message";
    
    /** the error stack returned by the File Management Service when something goes wrong. */
    public static final String ERROR_STACK = "error-stack";
    
    /** the file size of the file.  */
    public static final String FILE_SIZE = "FileSize";
    
    /** the folder size of the folder.  */
    public static final String FOLDER_SIZE = "FolderSize";
    
    /** the result in serialized XML format for file and folder listing. */
    public static final String RESULT = "Result";
    
    /**
     * Private constructor to prevent instantiation.
     */
    private MessageParameters() {        
    } 
}
