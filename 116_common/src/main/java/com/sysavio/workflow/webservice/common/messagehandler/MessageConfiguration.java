package com.sysavio.workflow.webservice.common.messagehandler;

import com.sysavio.workflow.webservice.common.util.FileExistenceCheckPathParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for one configured message UID. A new instance is synchronous, has no response UID,
 * skips the file-existence check and has an empty path list. The reader changes these only when
 * the matching XML elements are present.
 */
public class MessageConfiguration {
	/** 
	    URI of the Workflow message
	*/
	private String uid;
	/** 
	    Name of the MessageHandler class that is configured for this Workflow message
	*/
	private String handlerClassName;
	/** 
	    Whether or not this messages should be processed synchronously.
	    Default value for this member is <b>true</b>.
	    @see boolean
	*/
	private boolean isSynchronous = true;
	/**
	 *  Holds the response UID (URI).  When this field is populated it
	 *  indicates a message should be processed asynchronously and
	 *  the manager service can return an accepted response.
	 *  Default value for this member is <b>null</b>.
	 */
	private String responseUID = null;
	/**
	 *  Whether the manager should check for file existence before processing.
	 *  The default is false.
	 */
	private boolean checkFileExist = false;
	/**
	 *  List of parameters that should be checked for file existence before processing.
	 */
	private List<FileExistenceCheckPathParameter> pathParamList = new ArrayList<FileExistenceCheckPathParameter>();
	
	/**
	 * Leaves uid and handlerClassName null until they are set.
	 */
	public MessageConfiguration() {
		// default constructor
	}
	
	/**
	 *     Constructor that initializes the UID of the message configuration object, which is the URI of the message.
	 *     @param messageUID {@link String} value for the message UID (URI).
	 */
	public MessageConfiguration(String messageUID) {
		this.uid = messageUID;
	}
	
	/**
	 *     Used by the Message Handler configuration reader to initialize this member.
	 *     @param handlerClassName {@link String} value for the handler class name member.
	 */
	public void setHandlerClassName(String handlerClassName) {
		this.handlerClassName = handlerClassName;
	}
	
	/**
	 *     Returns the name of the Message Handler class configured for this message/URI.
	 *     @return {@link String} value of handler class name member.
	 */
	public String getHandlerClassName() {
		return this.handlerClassName;
	}
	
	/**
	 *     Determines if this message is to be processed synchronously or asynchronously.
	 *     @return {@link boolean} value of true if synchronously otherwise false.
	 */
	public boolean isSynchronous() {
		return this.isSynchronous;
	}

	/**
	 *     Defines how this message is to be processed synchronously or asynchronously.
	 *     @param isSynchronous {@link boolean} value of true indicates synchronously otherwise asynchronous.
	 */
	public void setSynchronous(boolean isSynchronous) {
		// This is independent of responseUID. Making a message asynchronous here does not require
		// or set a response UID.
		this.isSynchronous = isSynchronous;
	}

	/**
	 *     Get the URI/UID of the message configuration.
	 *     @return {@link String} value for the message UID/URI.
	 */
	public String getUid() {
		return uid;
	}

	/**
	 *     Set the URI/UID of the message configuration.
	 *     @param uid {@link String} value for the message UID/URI.
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 *     Get the response URI/UID of the message configuration.
	 *     @return {@link String} value for the response message UID/URI.
	 */
	public String getResponseUID() {
		return responseUID;
	}

	/**
	 *     Set the response URI/UID of the message configuration.
	 *     @param responseUID {@link String} value for the response URI/UID.
	 */
	public void setResponseUID(String responseUID) {
		// Nothing ties this value to isSynchronous. The reader sets both together when it finds an
		// Async element.
		this.responseUID = responseUID;
	}	
	
	/**
	 *     Determine whether the manager service should check for file existence for this Workflow message before processing.
	 *     @return {@link boolean} value for checking file existence.
	 */
	public boolean isCheckFileExist() {
		return checkFileExist;
	}

	/**
	 *     Set whether the manager service should check for file existence for this Workflow message before processing.
	 *     @param checkFileExist {@link boolean} value for checking file existence.
	 */
	public void setCheckFileExist(boolean checkFileExist) {
		this.checkFileExist = checkFileExist;
	}

	/**
	 *     Returns the list of path parameters that should have there file existence checked before the Workflow message is processed.
	 *     @return {@link List<FileExistenceCheckPathParameter>} list of path parameters.
	 */
	public List<FileExistenceCheckPathParameter> getPathParamList() {
		// This returns the live list, not a copy, so a caller's changes alter this configuration
		// directly.
		return pathParamList;
	}

	/**
	 *     Add a path parameter that should have there file existence checked before the Workflow message is processed.
	 *     @param pathParam {@link FileExistenceCheckPathParameter} object representing the path parameter.
	 */
	public void addPathParam(FileExistenceCheckPathParameter pathParam) {
		// Entries are kept in the order they are added, with no duplicate or null check. Adding a
		// parameter does not turn on checkFileExist; that flag is set separately.
		this.pathParamList.add(pathParam);
	}



}
