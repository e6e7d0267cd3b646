package com.sysavio.workflow.resourcemanager.internal.topic;

import java.io.Serializable;

/**
* A Message for anything published to and subscribed to by a Resource Management 
* related Topic.
*
*/
public interface ResourceManagementTopicMessage extends Serializable {

}
