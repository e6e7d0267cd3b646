package com.sysavio.workflow.log.file;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.entities.ProcessQueuedPerResourceLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.logging.log.ProcessLog;

/**
 * Rebuilds one ProcessLog from a JSON log file. The kind of log is chosen by the file name suffix.
 */
public class Deserializer {
	private String name;
	private InputStream is;

	/**
	 * A missing file is swallowed here and leaves the stream null, so deserialize throws
	 * IllegalArgumentException instead.
	 */
	public Deserializer(File file) {
		name = file.getName();
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
		}
	}

	public Deserializer(String name, InputStream is) {
		this.name = name;
		this.is = is;
	}

	/** Deserialize the log file into a ProcessLog subclass or null. */
	public ProcessLog deserialize() {
		// The stream is closed and cleared in the finally block, so each instance can deserialize
		// only once. A second call throws here.
		if (is == null) throw new IllegalArgumentException();

		// Returns an empty map for unreadable or non-JSON content, which becomes a null result.
		Map<String, Object> fields = read(is);
		try {
			// the log type is chosen by the file name suffix
			if (fields.isEmpty()) return null;
			else if(name.endsWith("-messageLog")) return messageLog(fields);
			else if(name.endsWith("-resourceLog")) return resourceLog(fields);
			else return nodeLog(fields);
		} finally {
			try {  is.close(); } catch (IOException e) { }
			is = null;
		}
	}

	/**
	 * These casts depend on Jackson's number types: whole numbers within int range come back as
	 * Integer and larger ones as Long. The token id comes from the file name, not the JSON.
	 */
	private NodeLog nodeLog(Map<String, Object> fields) {
		Long id = hasField(fields, "id") ? parseLong(fields, "id") : null;
		Long startTime = (Long) fields.get("startTime");
		Long endTime = (Long) fields.get("endTime");
		Integer nodeId = (Integer) fields.get("nodeId");
		NodeLog log = new NodeLog(new Node(String.valueOf(nodeId)), new Date(startTime), new Date(endTime));
		setId(log, id);
		log.setToken(getToken(LogFileNames.getTokenId(name)));
		return log;
	}

	private ProcessStatusPerResourceLog resourceLog(Map<String, Object> fields) {
		ProcessStatusPerResourceLog log = null;
		// A true "queued" flag selects the queued subclass. Absent or false selects the plain
		// status log.
		if (fields.get("queued") != null && Boolean.TRUE.equals(fields.get("queued")))
		{
			log = new ProcessQueuedPerResourceLog();
		}
		else
		{
			log = new ProcessStatusPerResourceLog();
		}

		// tokenId and resourceId are optional. The other numeric fields are required, and
		// parseLong fails on a missing key.
		if (hasField(fields, "tokenId")) {
			log.setTokenId(parseLong(fields, "tokenId"));
		}
		log.setNodeId(parseLong(fields, "nodeId"));
		log.setResourceGroupId(parseLong(fields, "resourceGroupId"));
		if (fields.get("resourceId") != null) {
			log.setResourceId(parseLong(fields, "resourceId"));
		}
		log.setStartTime(parseDate(fields, "startTime"));
		log.setEndTime(parseDate(fields, "endTime"));
        log.setOperationalStatus(ProcessStatus.valueOf((String) fields.get("operationalStatus")));
        log.setAdminStatus(ProcessStatus.valueOf((String) fields.get("adminStatus")));
		//default to end time for serialized logs which didn't include id in json. 
		// does not guarantee serial logs can be uniquely identified
		if (hasField(fields, "id")) {
			setId(log, parseLong(fields, "id"));
		}
		else
		{
			setId(log, parseLong(fields, "endTime"));
		}
		
		
		return log;
	}
	
	/**
	 * resourceId may be absent or an empty string, and either gives a null resource. "incoming"
	 * and "timestamp" must be present, because unboxing a null fails.
	 */
	private MessageLog messageLog(Map<String, Object> fields){
		WorkflowMessageLog log = new WorkflowMessageLog();
		log.setMessageUID((String) fields.get("messageUID"));
		log.setMessageType((String) fields.get("messageType"));
		log.setMessageName((String) fields.get("messageName"));
		log.setMessage((String) fields.get("message"));
		log.setIncoming((Boolean) fields.get("incoming"));
		log.setTimestamp(new Date((Long) fields.get("timestamp")));
		log.setResource(fields.get("resourceId")!=null && !"".equals(fields.get("resourceId"))?new Resource(Long.parseLong(fields.get("resourceId").toString())):null);
		log.setNode(new Node(fields.get("nodeId").toString()));
		log.setToken(getToken(parseLong(fields, "tokenId")));
		log.setId(hasField(fields, "id") ? parseLong(fields, "id") : null);		
		return new MessageLog(log);		
	}

	/** Sets the private id of a ProcessLog through reflection. */
	private void setId(ProcessLog processLog, Long value) {
		try {
			Field field = ProcessLog.class.getDeclaredField("id");
			field.setAccessible(true);
			field.set(processLog, value);
		} catch (Throwable e) {
			// not important enough to mention any failure
		}
	}

	/** Creates a Token whose private id is set through reflection. */
	private Token getToken(long id) {
		Token token = new Token();
		try {
			Field field = token.getClass().getDeclaredField("id");
			field.setAccessible(true);
			field.set(token, id);
			return token;
		} catch (Throwable e) {
			throw new Error(e);
		}
	}

	private boolean hasField(Map<String, Object> fields, String field) {
		return fields.containsKey(field);
	}

	private Date parseDate(Map<String, Object> fields, String field) {
		return new Date(parseLong(fields, field));
	}

	/**
	 * Goes through toString, so Integer, Long and numeric strings are all accepted.
	 */
	private Long parseLong(Map<String, Object> fields, String field) {
		return Long.valueOf(fields.get(field).toString());
	}

	private Map<String, Object> read(InputStream is) {
		Map<String, Object> deserialized = new HashMap<>();
		InputStream in = null;
		try {
			in = new BufferedInputStream(is);
			ObjectMapper mapper = new ObjectMapper();
			deserialized = mapper.readValue(in, new TypeReference<HashMap<String,Object>>(){});
		} catch (Exception e) {
			/* if we're here then an exception occurred on deserialize,
			 * probably due to an io exception or attempt to try and deserialize
			 * a non-log file. An empty map is returned and it is left
			 * up to the callers to do something sensible in that case.
			 */
		} finally {
			if (in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					// A failed close is rethrown even though a read failure was swallowed.
					throw new RuntimeException(e);
				}
			}
		}
		return deserialized;
	}

}
