/*
 * Defines fixed string constants naming message parameters for file, drive, error, credential and
 * checksum data, held in a final class that cannot be instantiated.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

/**
 * Message Parameters
 * 
 */
public final class MessageParameters {

	public static final String SOURCE_PATH = "SourcePath";
	public static final String SOURCE_FILES = "SourceFiles";
	public static final String IS_DIRECTORY = "IsDirectory";
	public static final String DESTINATION_PATH = "DestinationPath";
	/**
	 * The value is "DestinationName", not a spelling of the constant's name, so peers must use
	 * this exact string.
	 */
	public static final String DESTINATION_FILENAME = "DestinationName";
	public static final String PATH = "Path";
	public static final String DRIVE_ID = "DriveId";
	/**
	 * The error keys and the checksum key are lowercase, unlike the rest, so case-sensitive
	 * lookups must match exactly.
	 */
	public static final String ERROR_MESSAGE = "error-message";
	public static final String ERROR_STACK = "error-stack";
	public static final String FILE_SIZE = "FileSize";
	/**
	 * CAPACITY maps to "Size", which is distinct from FILE_SIZE's "FileSize".
	 */
	public static final String CAPACITY = "Size";
	public static final String RESULT = "Result";
	public static final String DRIVE_FREE_SPACE = "FreeSpace";
	public static final String HOST = "Host";
	public static final String USERNAME = "Username";
	public static final String PASSWORD = "Password";
	public static final String CHECKSUM = "checksum";
	public static final String DESTINATION_DIRECTORY = "DestinationDirectory";
	public static final String URL = "Url";

	/**
	 * The private constructor means the constants are reached only through static access.
	 */
	private MessageParameters() {};
}
