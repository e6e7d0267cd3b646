package com.sysavio.workflow.resourcemanager.internal.topic;

/**
* Message signalling that the distributed cache has been initialized.
*/
public class DistributedCacheInitializedMessage
	implements ResourceManagementTopicMessage {

	/**
	 * Carries no fields; the message type alone is the signal.
	 */
	private static final long serialVersionUID = 8581819221282015372L;

}
