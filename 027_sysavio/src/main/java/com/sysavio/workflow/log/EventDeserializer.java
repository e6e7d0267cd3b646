/*
 * Rebuilds workflow log records from files that JSONConverter reads into a key-value map: jBPM
 * node logs, message logs and per-resource status logs. Each public method reads the file, gives
 * up early when the map is empty, then copies map entries into a new log object. Node logs need a
 * token, so the stored node id can be resolved by walking the token's process definition.
 * skipDeserialize does the same empty check and node lookup, so a caller can tell beforehand
 * whether deSerializeNodeLog would return null for those reasons.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.log.entities.ProcessQueuedPerResourceLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.log.file.JSONConverter;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.logging.log.ProcessLog;

public class EventDeserializer {

	public static NodeLog deSerializeNodeLog(Token token, File file){
		Map<String, Object> objects = JSONConverter.read(file);
		if( objects.isEmpty() ){
			return null;
		}
		
		Long id = (Long)objects.get("id");
		Long startTime = (Long)objects.get("startTime");
		Long endTime = (Long)objects.get("endTime");
		// The map must hold exactly these boxed types: Long for id and times, Integer for nodeId.
		// Any other type makes the cast throw ClassCastException.
		Integer nodeId = (Integer)objects.get("nodeId");
		
		// findNodeById takes a primitive long, so a missing nodeId unboxes to a
		// NullPointerException instead of a null result.
		Node node = findNodeById(nodeId, (WorkflowTemplate)token.getProcessInstance().getProcessDefinition());
		
		if( node == null )
			return null;
		
		NodeLog nodeLog = new NodeLog(node, new Date(startTime), new Date(endTime));
		// The id is written after construction because NodeLog is built from node and dates only.
		setProcessLogId(nodeLog, id);
		nodeLog.setToken(token);
		return nodeLog; 
	}
	
	public static WorkflowMessageLog deSerializeMessageLog(File file){
		Map<String, Object> objects = JSONConverter.read(file);
		if( objects.isEmpty() ){
			return null;
		}
		
		WorkflowMessageLog messageLog = new WorkflowMessageLog();
		messageLog.setMessageUID((String)objects.get("messageUID"));
		messageLog.setMessageType((String)objects.get("messageType"));
		messageLog.setMessageName((String)objects.get("messageName"));
		messageLog.setMessage((String)objects.get("message"));
		messageLog.setIncoming((Boolean)objects.get("incoming"));
		messageLog.setTimestamp(new Date((Long)objects.get("timestamp")));
		// resourceId may be stored as a number or a string, since its text is parsed; 42 and "42"
		// both give a Resource with id 42. An absent key or empty string leaves no resource.
		messageLog.setResource(objects.get("resourceId") != null && !"".equals(objects.get("resourceId")) ? new Resource(new Long(objects.get("resourceId").toString()).longValue()) : null);
		messageLog.setId((Long)objects.get("id"));
		
		return messageLog;
	}
	
	public static ProcessStatusPerResourceLog deSerializeResourceLog(File file){
		Map<String, Object> objects = JSONConverter.read(file);
		if( objects.isEmpty() ){
			return null;
		}
		
		ProcessStatusPerResourceLog processLog = null;
		
		// Only a real Boolean true selects the queued subclass. A missing key, false or the string
		// "true" gives the plain status log.
		if( objects.get("queued") != null && Boolean.TRUE.equals(objects.get("queued")))
			processLog = new ProcessQueuedPerResourceLog();
		else
			processLog = new ProcessStatusPerResourceLog();
		
		// tokenId is the only optional field. Every other parseLong key must be present, or
		// toString throws NullPointerException.
		if( hasField( objects,"tokenId") )
			processLog.setTokenId(parseLong(objects,"tokenId"));
		
		processLog.setNodeId(parseLong(objects,"nodeId"));
		processLog.setResourceGroupId(parseLong(objects,"resourceGroupId"));
		processLog.setResourceId(parseLong(objects,"resourceId"));
		processLog.setStartTime(parseDate(objects,"startTime"));
		processLog.setEndTime(parseDate(objects,"endTime"));
		// valueOf throws IllegalArgumentException when the stored name matches no ProcessStatus
		// constant.
		processLog.setOperationalStatus(ProcessStatus.valueOf((String)objects.get("operationalStatus")));
		processLog.setAdminStatus(ProcessStatus.valueOf((String)objects.get("adminStatus")));
		
		return processLog;
	}
	
	private static boolean hasField(Map<String, Object> objects, String field){
		return objects.containsKey(field);
	}
	
	private static Date parseDate(Map<String, Object> objects, String field){
		return new Date(parseLong(objects,field));
	}
	
	/**
	 * Going through toString accepts Integer, Long or numeric String values alike.
	 */
	private static Long parseLong(Map<String, Object> objects, String field){
		return Long.valueOf(objects.get(field).toString());
	}
	
	// Writes the private id field of ProcessLog, which has no setter
	private static void setProcessLogId(ProcessLog processLog, Long value){
		// Every reflection failure is rethrown unchecked, so callers need no checked exceptions.
		try {
			Field field = ProcessLog.class.getDeclaredField("id");
			field.setAccessible(true);
			field.set(processLog, value);
			
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static Node findNodeById(long nodeId, WorkflowTemplate processDefinition){
		final List<Node> result = new ArrayList<Node>();
		// The visitor sees every node, collecting all matches. The first one in breadth-first
		// order is returned.
		processDefinition.breadthFirstTraversal(new NodeVisitor() {
					
					public void visit(Node node) {
						if( nodeId == node.getId() )
							result.add(node);
					}
		});
		
		if( result.size() > 0 )
			return result.get(0);
			
		return null;
	}

	/**
	 * Returns true when the file is empty or its nodeId is not found in the token's definition.
	 */
	public static boolean skipDeserialize(Token token, File file){
		Map<String, Object> objects = JSONConverter.read(file);
		if( objects.isEmpty() ){
			return true;
		}
		
		Integer nodeId = (Integer)objects.get("nodeId");
		
		Node node = findNodeById(nodeId, (WorkflowTemplate)token.getProcessInstance().getProcessDefinition());
		
		return node == null;
	}


}
