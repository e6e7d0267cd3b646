/*
 * Rebuilds one ProcessLog from a JSON file. The file name picks the kind of log: a message-log
 * suffix gives a MessageLog, a resource-log suffix gives a per-resource status log, and any other
 * name gives a jBPM NodeLog. JSONConverter turns the stream into a field map, and one private
 * builder per kind reads that map. Each instance reads its stream once and then closes it. Tokens
 * and ids are written by reflection.
 */
package com.sysavio.workflow.log.file;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.entities.ProcessQueuedPerResourceLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.resourcemanager.entities.CustomizedNode;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.logging.log.ProcessLog;

/**
 * Deserialize a process log from a JSON representation
 */
public class Deserializer {
	/**
	 * The file name decides both the log kind and, for node logs, the token id, so it must follow
	 * the LogFileNames layout.
	 */
	private String name;
    private InputStream is;

    /**
     * If the file cannot be opened, the stream stays null and deserialize throws
     * IllegalArgumentException.
     */
    public Deserializer(File file) {
        this.name = file.getName();
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            //leave is null - which is handled below
        }
    }

    public Deserializer(String name, InputStream is) {
    	this.name = name;
        this.is = is;
    }

    /**
     * Single use: the stream is closed and set to null in finally, so a second call throws
     * IllegalArgumentException.
     */
    public ProcessLog deserialize() {
        //the file could not be opened or was already deserialized
        if (is == null) {
            throw new IllegalArgumentException();
        }

        Map<String,Object> fields = JSONConverter.read(is);

        try {
            // JSONConverter returns an empty map for unreadable or empty content, so such files
            // give null, which LogReader skips.
            if (fields.isEmpty()) {
                return null;
            }

            if (name.endsWith(LogFileNames.MESSAGE_LOG)) {
                return messageLog(fields);
            }

        	else if (name.endsWith(LogFileNames.RESOURCE_LOG)) {
                return resourceLog(fields);
            }

            // Any name without the message or resource suffix, including the node-log suffix, is
            // read as a node log.
            return nodeLog(fields);
        } finally {
            try {
            	is.close();
            } catch (IOException e) {
                //ignore, we're done
            }
            is = null;
        }
    }

    /**
     * The node is a CustomizedNode named after the numeric nodeId. Times are read as Long and
     * nodeId as Integer. The token id comes from the file name, not from the record.
     */
    private NodeLog nodeLog(Map<String,Object> fields) {
        Long id = hasField(fields, "id") ? parseLong(fields, "id") : null;
        Long startTime = (Long) fields.get("startTime");
        Long endTime = (Long) fields.get("endTime");
        Integer nodeId = (Integer) fields.get("nodeId");
        CustomizedNode cNode = new CustomizedNode(String.valueOf(nodeId));
        String nodeName = (String)fields.get("nodeName");
        if (nodeName != null) {
        	cNode.setNodeName(nodeName);
        }
        NodeLog log = new NodeLog(cNode, new Date(startTime), new Date(endTime));
        setId(log, id);
        log.setToken(getToken(LogFileNames.getTokenId(name)));
        return log;
    }

    private ProcessStatusPerResourceLog resourceLog(Map<String,Object> fields) {
    	ProcessStatusPerResourceLog log = null;
    	// Only a JSON true selects the queued variant. A missing, false or non-boolean value gives
    	// the plain status log.
    	if (fields.get("queued") != null && Boolean.TRUE.equals(fields.get("queued"))) {
    		log = new ProcessQueuedPerResourceLog();
    	} else {
    		log = new ProcessStatusPerResourceLog();
    	}
    	// A record without tokenId leaves the log with no token.
    	if (hasField(fields,"tokenId")) {
        	log.setTokenId(parseLong(fields,"tokenId"));
        }
        log.setNodeId(parseLong(fields,"nodeId"));
        log.setResourceGroupId(parseLong(fields,"resourceGroupId"));
        if (fields.get("resourceId") != null) {
        	log.setResourceId(parseLong(fields,"resourceId"));
        }
        log.setStartTime(parseDate(fields,"startTime"));
        log.setEndTime(parseDate(fields,"endTime"));
        log.setOperationalStatus(ProcessStatus.valueOf((String)fields.get("operationalStatus")));
        log.setAdminStatus(ProcessStatus.valueOf((String)fields.get("adminStatus")));
        // With no stored id, the end time becomes the id. For example, endTime 1500 gives id 1500,
        // so LogReader's id sort then orders these entries by end time.
        if (hasField(fields,"id")) {
        	setId(log, parseLong(fields,"id"));
        } else {
        	setId(log, parseLong(fields,"endTime"));
        }

        return log;
    }

    /**
     * A null or empty-string resourceId gives no resource. The nodeId's text becomes the name of a
     * new Node, and the token is rebuilt from tokenId.
     */
    private MessageLog messageLog(Map<String, Object> fields) {
    	WorkflowMessageLog log = new WorkflowMessageLog();
    	log.setMessageUID((String)fields.get("messageUID"));
    	log.setMessageType((String)fields.get("messageType"));
    	log.setMessageName((String)fields.get("messageName"));
    	log.setMessage((String)fields.get("message"));
    	log.setIncoming(((Boolean)fields.get("incoming")).booleanValue());
    	log.setTimestamp(new Date(((Long)fields.get("timestamp")).longValue()));
    	log.setResource(fields.get("resourceId")!=null && !fields.get("resourceId").equals("") ? new Resource(new Long(fields.get("resourceId").toString()).longValue()) : null);
    	log.setNode(new Node(fields.get("nodeId").toString()));
    	log.setToken(getToken(parseLong(fields,"tokenId")));
    	log.setId(hasField(fields, "id") ? parseLong(fields, "id") : null);

    	return new MessageLog(log);
    }

    /**
     * Set the Id of the passed in object using reflection.
     */
    private void setId(ProcessLog processLog, Long value) {
        try {
            Field field = ProcessLog.class.getDeclaredField("id");
            field.setAccessible(true);
            field.set(processLog, value);
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * Same reflection as in ProcessStatusPerResourceLog: a Token holding only this id, with any
     * failure turned into an Error.
     */
    private Token getToken(long id) {
        Token token = new Token();
        try {
            Field field = token.getClass().getDeclaredField("id");
            field.setAccessible(true);
            field.set(token, id);
        } catch (Throwable e) {
            throw new Error(e);
        }
        return token;
    }

    private boolean hasField(Map<String,Object> fields, String field) {
    	return fields.containsKey(field);
    }

    private Date parseDate(Map<String,Object> fields, String field) {
        return new Date(parseLong(fields,field));
    }

    /**
     * Goes through toString, so Integer, Long and numeric strings all parse; a missing key throws
     * NullPointerException.
     */
    private Long parseLong(Map<String,Object> fields, String field) {
        return Long.valueOf(fields.get(field).toString());
    }
}
