/*
 * Writes each workflow log event as a JSON file in the directory Directories.pathFor gives for the
 * event's process instance. LogEventListener calls it from its scheduler threads, one event per
 * call. Every file name starts with an epoch-millisecond timestamp and ends with "-messageLog",
 * "-nodeLog" or "-resourceLog". LogSyncCallable later filters "-resourceLog" files by that leading
 * timestamp and reads them back. The nodeId in message logs is the enclosing NodeGroup's id, as in
 * the resource handlers.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.event.ProcessLogEvent;
import com.sysavio.workflow.log.file.Directories;
import com.sysavio.workflow.log.file.JSONConverter;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.event.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.registry.IMessageRegistry;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.resourcemanager.event.WorkflowProcessStatusLogEvent;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.log.NodeLog;
import org.w3c.dom.Document;

public class EventSerializer {
	
	/**
	 * Root log directory. Each process instance gets its own subdirectory path from
	 * Directories.pathFor.
	 */
	private String dir;

	public static final Logger LOGGER = Logger.getLogger(EventSerializer.class);

	public EventSerializer(String dir) {
		this.dir = dir;
	}
	
	/**
	 * Any failure, including marshalling the message to XML, is rethrown as a RuntimeException.
	 * The other two overloads have no such wrapper.
	 */
	public void serialize(WorkflowMessageLogEvent event) {
		long id = event.getToken().getProcessInstance().getId();
		long tokenId = event.getToken().getId();
		long timestamp = event.getTimestamp().getTime();

		try {
			Map<String, Object> serialized = new HashMap<String, Object>();

			serialized.put("messageUID", event.getWfsMessage().getMessageUID().getUID());
			serialized.put("messageType", event.getWfsMessage().getType().name());

			IMessageRegistry registry = ServiceRegistry.getDefault().lookup(IAdaptorService.class).getMessageRegistry();
			String uid = event.getWfsMessage().getMessageUID().getUID();
			// messageName falls back to an empty string when there is no registry or the UID is
			// not registered. It always lands in the file name, so the name then has an empty
			// field between two dashes.
			IMessageUID messageUID = registry != null ? registry.getMessageUID(uid) : null;
			if(messageUID != null){
				serialized.put("messageName", messageUID.getName());
			}else{
				serialized.put("messageName", "");
			}

			Document document = Marshaller.newMarshaller().marshal(event.getWfsMessage());		
			serialized.put("message", XMLDocumentUtility.convertToString(document));
			serialized.put("incoming", event.isIncoming());

			serialized.put("timestamp", timestamp);
			// Missing resources are written as "" here but as 0 in resource logs.
			serialized.put("resourceId", event.getResource() != null ? event.getResource().getId() : "");
			long nodeId = getResourceGroupAwareNode(event.getNode()).getId();
			
			serialized.put("nodeId", nodeId);
			serialized.put("tokenId", tokenId);

			// The id reuses the timestamp, so events in the same millisecond share it. The file
			// name below adds UID, name, type, direction, token and node to tell them apart.
			serialized.put("id", timestamp);

			// Timestamp 1000, incoming, token 7 and node 3 give
			// "1000-<uid>-<name>-<type>-true-7-3", and "-messageLog" is added below.
			String name = timestamp + "-" + serialized.get("messageUID") + "-" + serialized.get("messageName") + "-" + serialized.get("messageType") + "-" +  serialized.get("incoming") + "-" + tokenId + "-" + nodeId;

			// The file name is appended directly to the string from Directories.pathFor.
			String path = Directories.pathFor(dir, id) + name + "-messageLog";

			JSONConverter.write(serialized, new File(path));			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The log is cast to NodeLog, so any other ProcessLog type fails with ClassCastException.
	 * Missing enter or leave dates are written as empty strings.
	 */
	public void serialize(ProcessLogEvent event) {
		NodeLog nodeLog = (NodeLog) event.getLog();
		long id = nodeLog.getToken().getProcessInstance().getId();
		long tokenId = nodeLog.getToken().getId();
		long timestamp = nodeLog.getDate().getTime();
		
		Map<String, Object> serialized = new HashMap<String, Object>();
		
		serialized.put("id", timestamp);
		serialized.put("startTime", nodeLog.getEnter() != null ? Long.valueOf(nodeLog.getEnter().getTime()) : "");
		serialized.put("endTime", nodeLog.getLeave() != null ? Long.valueOf(nodeLog.getLeave().getTime()) : "");
		serialized.put("nodeId", nodeLog.getNode().getId());
		serialized.put("tokenId", tokenId);
		
		String name = timestamp + "-" + tokenId + "-" + nodeLog.getNode().getId();
		
		String path = Directories.pathFor(dir, id) + name + "-nodeLog";
		
		JSONConverter.write(serialized, new File(path));		
	}
	
	public void serialize(WorkflowProcessStatusLogEvent event) {
		Map<String, Object> serialized = new HashMap<String, Object>();
		
		long id = event.getToken().getProcessInstance().getId();
		// 0 stands for "no resource" in the JSON.
		long resourceId = 0l;
		if (event.getResource() != null) {
			resourceId = event.getResource().getId();
		}
		serialized.put("id", event.getEndTime().getTime());
		serialized.put("nodeId", event.getNode().getId());
		serialized.put("resourceGroupId", event.getResourceGroup().getId());
		serialized.put("resourceId", resourceId);
		serialized.put("startTime", event.getStartTime().getTime());
		serialized.put("endTime", event.getEndTime().getTime());
		serialized.put("operationalStatus", event.getOperationalStatus());
		serialized.put("adminStatus", event.getAdminStatus());
		serialized.put("queued", event.isQueued());
		serialized.put("tokenId", event.getToken().getId());
		
		// The end time leads, so LogSyncCallable selects resource logs by when they ended. 5000 for
		// token 12 at node 34 gives "5000-12-34-resourceLog".
		String name = event.getEndTime().getTime() + "-" + event.getToken().getId() + "-" + event.getNode().getId();
		
		String path = Directories.pathFor(dir, id) + name + "-resourceLog";
		
		JSONConverter.write(serialized, new File(path));		
	}
	
	/**
	 * The same upward walk as in ReleaseResource: returns the nearest NodeGroup ancestor, or the
	 * node itself when there is none.
	 */
	private Node getResourceGroupAwareNode(Node node) {
		Node parent = node;
		while (parent.getSuperState() instanceof SuperState) {
			parent = parent.getSuperState();
			if (parent instanceof NodeGroup) {
				return parent;
			}
		}
		return node;
	}
}
