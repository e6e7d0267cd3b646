package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

/**
 * Class Containing all the keywords that are used by Message Processors
 * to retrieve information from WorkFlow messages.
 */
public final class MessageParameters {
	private MessageParameters() {
		/*
		 * Default Constructor
		 */
	}

	/**
	 * Parameter Name for the Source Path for Move Operations 
	 */	
public static final String SOURCE_PATH = "SourcePath";

	/**
	 * Parameter Name for the Destination Path for Move Operations 
	 */
	public static final String DESTINATION_PATH = "DestinationPath";

	/**
	 * Parameter Name for the Destination Filename for Move Operations 
	 */
	public static final String DESTINATION_FILENAME = "DestinationName";

	/**
	 * Parameter Name for the Path for Various Operations 
	 */
	public static final String PATH = "Path";

	/**
	 * Parameter Name for the Drive Id for Various Operations.
	 * Drive Id will be the string denoting the drive. In windows
	 * it can be "C" for drive C.
	 */
	public static final String DRIVE_ID = "DriveId";
	
	/**
	 * Constant for Error message
	 */
	public static final String ERROR_MESSAGE = "error-message";
	
	/**
	 * Constant for Error stack trace
	 */
	public static final String ERROR_STACK = "error-stack";
	
	/**
	 * Parameter Name for the Filesize
	 */
	public static final String FILE_SIZE = "FileSize";
	
	/**
	 * Parameter Name for the Folder Size
	 */
	public static final String FOLDER_SIZE = "FolderSize";
	
	/**
	 * Parameter Name for the operation result
	 */
	public static final String RESULT = "Result";
	
	/**
	 * Parameter Name for the free space of a drive
	 */
	public static final String DRIVE_FREE_SPACE = "FreeSpace";
	
	/**
	 * Parameter for Host. Currently used for FTP Operations
	 */
	public static final String HOST = "Host";
	
	/**
	 * Parameter for user name. Currently used for FTP Operations
	 */
	public static final String USERNAME = "Username";
	
	/**
	 * Parameter for password. Currently used for FTP Operations
	 */
	public static final String PASSWORD = "Password";
}
