/*
 * Holds the key strings that the file message handlers read from requests and write to responses.
 * The final class with a private constructor can be neither instantiated nor extended.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

public final class MessageParameters {

	public static final String SOURCE_PATH = "SourcePath";
	public static final String SOURCE_FILES = "SourceFiles";
	public static final String IS_DIRECTORY = "IsDirectory";
	public static final String DESTINATION_PATH = "DestinationPath";
	public static final String DESTINATION_FILENAME = "DestinationName";
	/**
	 * MultipleFileRemoveMessageHandler treats every parameter whose name starts with this value as
	 * a path, and that includes "PathList".
	 */
	public static final String PATH = "Path";
	public static final String REMOVE_EMPTY_PARENT_DIR = "RemoveEmptyParentDir";
	
	public static final String DRIVE_ID = "DriveId";
	
	public static final String ERROR_MESSAGE = "error-message";
	public static final String ERROR_STACK = "error-stack";
	
	public static final String FILE_SIZE = "FileSize";
	public static final String FILE_CONTENT = "FileContent";
	/**
	 * The constant name and the key differ: PartitionSize writes the partition capacity under
	 * "Size".
	 */
	public static final String CAPACITY = "Size";
	public static final String RESULT = "Result";

	public static final String DRIVE_FREE_SPACE = "FreeSpace";
	
	public static final String HOST = "Host";
	
    public static final String USERNAME = "Username";
    
    /**
     * Read by the SFTP handlers as an optional value; it is never in their required-parameter
     * lists.
     */
    public static final String PASS_WORD = "Password";
	
	public static final String CHECKSUM = "checksum";
	
	public static final String DESTINATION_DIRECTORY = "DestinationDirectory";
	
	public static final String URL = "Url";
	
	public static final String FILE_NAME_PATTERN = "FileNamePattern";
	public static final String FROM_FILE_NAME = "FromName";
	public static final String TO_FILE_NAME = "ToName";
	public static final String IS_EXISTING = "IsExisting";
	public static final String PERCENT = "percent";
	
	public static final String ROOT_PATH = "rootPath";
	public static final String SUB_PATH = "subPath";
	public static final String CONTENT = "Content";

    /**
     * The constant keeps this spelling while its key is "PrivateKeyPath"; senders must use the key
     * string, not the name.
     */
    public static final String PRIVAT_KEY_PATH = "PrivateKeyPath";
    
    public static final String PASSPHRASE = "Passphrase";
	
	private MessageParameters() {}
}
