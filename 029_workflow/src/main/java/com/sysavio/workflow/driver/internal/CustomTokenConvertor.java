/*
 * Converts workflow tokens to and from their persisted CustomTokenDTO form. Going out, a token's
 * id, parent token id, statuses, times, node name and manual tasks are copied, its variables
 * become a JSON object of name to {type, value}, and its comments become a JSON array of
 * SimpleComment. Coming back, refillCustomToken and refillProcess copy the fields onto an existing
 * token or process, look the node up by name in the template, and rebuild tasks through the
 * TaskInstanceConvertor. Each JSON variable is turned back into a VariableInstance on the root
 * token. A variable's type is taken from the template's start task declaration with the same name,
 * or is STRING when none matches.
 */
package com.sysavio.workflow.driver.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.sysavio.workflow.core.CurrentNodeVisitor;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.DatatypeConverter;
import com.sysavio.workflow.core.SimpleComment;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.TypeConversionException;
import com.sysavio.workflow.core.VariableHashMap;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.entity.TaskInstanceDTO;
import com.sysavio.workflow.core.util.JsonObjectMapper;
import com.sysavio.workflow.core.util.Reflection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.TokenVariableMap;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Comment;
import org.jbpm.graph.exe.ProcessInstance;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class CustomTokenConvertor {
    /**
     * Keys of the per-variable map written to and read from the variables JSON, e.g. "note" ->
     * {"type": STRING, "value": "hello"}.
     */
    private final static String VARIABLE_TYPE = "type";
    private final static String VARIABLE_VALUE = "value";
    private final Logger logger = Logger.getLogger(CustomTokenConvertor.class);
    /**
     * Converts manual task instances both when building a DTO and when rebuilding a token.
     */
    private  TaskInstanceConvertor taskInstanceConvertor;
    
    public CustomTokenConvertor(TaskInstanceConvertor taskInstanceConvertor) {
        this.taskInstanceConvertor = taskInstanceConvertor;
    }
    
    /**
     * The parent id is taken from getParentTokenIdForSubprocess; toChildCustomTokenDTO differs
     * only in using getParentTokenIdForChild.
     */
    public CustomTokenDTO toCustomTokenDTO(CustomToken token){
    	CustomTokenDTO dto = new CustomTokenDTO();
    	setDTOTokenId(token, dto);
    	dto.setParentTokenId(token.getParentTokenIdForSubprocess());
	    convertCommonDTOFields(token, dto);
    	return dto;
    }

	private void setDTOTokenId(CustomToken token, CustomTokenDTO dto) {
		long tokenId = token.getId();
		// Spring's Assert throws IllegalArgumentException for a token that has no persisted id
		// yet, so a DTO is never built for a new token.
		Assert.isTrue(!token.isNew(), "No id assigned for current CustomToken->" + token);
		dto.setTokenId(tokenId);
	}
    public CustomTokenDTO toChildCustomTokenDTO(CustomToken token){
    	CustomTokenDTO dto = new CustomTokenDTO();
		setDTOTokenId(token, dto);
    	dto.setParentTokenId(token.getParentTokenIdForChild());
    	convertCommonDTOFields(token, dto);
    	return dto;
    }
    
	/**
	 * Reads the token's process instance and node directly, so both must be set; variables and
	 * comments are stored as JSON strings, and comments is null when the token has none.
	 */
	private void convertCommonDTOFields(CustomToken token,
			CustomTokenDTO dto) {
		if(!token.isNew()){
			dto.setTokenId(token.getId());
    	}
    	dto.setCompletion(token.getCompletion());
    	dto.setProcessId(token.getProcessInstance().getId());
    	dto.setTokenName(token.getName());
    	dto.setCurrentNodeName(token.getNode().getName());
    	dto.setVars(getJsonVariablesFromCustomToken(token));
    	dto.setOperationalStatus(token.getStatus());
    	dto.setAdminStatus(token.getRequestedStatus());
    	dto.setComments(convertComments(token.getComments()));
    	dto.setStartTime(token.getStart());
    	dto.setEndTime(token.getEnd());
    	dto.setNodeEnter(token.getNodeEnter());
    	List<TaskInstanceDTO> taskInstanceDTOs = taskInstanceConvertor.toManualTaskInstancesDTO(token);
         dto.setTaskInstances(taskInstanceDTOs);
	}
	
	/**
	 * Returns null for a null or empty list, and also when Jackson fails to write the JSON, after
	 * logging the error.
	 */
	public String convertComments(List<Comment> comments){
		if(CollectionUtils.isEmpty(comments)){
			return null;
		}
		List<SimpleComment> simpleComments  = Lists.transform(comments, new Function<Comment,SimpleComment>() {
			public SimpleComment apply(Comment comment) {
				SimpleComment simpleComment = new SimpleComment();
				// The actor id is stored in SimpleComment's commentType field, and
				// convertComments(String) passes it back as the actor.
				simpleComment.setCommentType(comment.getActorId());
				simpleComment.setTime(comment.getTime());
				simpleComment.setMessage(comment.getMessage());
				return simpleComment;
			}
		});
		String jsonComments = null;
		try {
			jsonComments = new ObjectMapper().writeValueAsString(simpleComments);
		} catch (IOException e) {
			logger.error("errors in convert CustomToken Comments to Json: ", e);
		}
		return jsonComments;
	}
	
	/**
	 * A blank or null string gives an empty list; the result is a Guava transformed view, so each
	 * Comment is created when the list is read.
	 */
	public List<Comment> convertComments(String jsonComments){
		if(StringUtils.isBlank(jsonComments)){
			return Collections.emptyList();
		}
		List<SimpleComment> simpleComments = JsonObjectMapper.toList(jsonComments, SimpleComment.class);
		List<Comment> comments  = Lists.transform(simpleComments, new Function<SimpleComment,Comment>() {
			public Comment apply(SimpleComment simpleComment) {
				Comment comment = new Comment(simpleComment.getCommentType(), simpleComment.getMessage());
				// Comment's constructor takes only the actor and the message, so the saved time is
				// written into its protected time field by reflection.
				Reflection.reflectSetProtectedFieldValue(simpleComment.getTime(), comment, "time");
				return comment;
			}
		});

		return comments;
	}

	/**
	 * A token with no variable map in its context gives "{}", the same as a map with no variables.
	 */
	public String getJsonVariablesFromCustomToken(CustomToken token) {
		ProcessInstance processInstance = token.getProcessInstance();
		ContextInstance contextInstance = processInstance.getContextInstance();
		TokenVariableMap tokenVariableMap = contextInstance.getTokenVariableMap(token);
		if (tokenVariableMap == null) {
			return "{}";
		}
		List<VariableInstance> variables = WorkflowProcess.getContextVariables(tokenVariableMap);
		return convertVariableInstanceToJsonString(variables);
	}
	
	/**
	 * Null or empty input gives "{}"; otherwise each variable is written as its name mapped to a
	 * type and value pair.
	 */
	public String convertVariableInstanceToJsonString(Collection<VariableInstance> variableInstances){
		if(CollectionUtils.isEmpty(variableInstances)){
			return "{}";
		}
		VariableHashMap convertedVars = new VariableHashMap();
		for (VariableInstance var : variableInstances) {
			String varName = var.getName();
			Map<String, Object> typeAndValue = getVarTypeAndValue(var);
			if(!CollectionUtils.isEmpty(typeAndValue)){
				convertedVars.put(varName, typeAndValue);
			}
		}
		return  JsonObjectMapper.toJsonString(convertedVars);
	}
	
	private Map<String, Object> getVarTypeAndValue(VariableInstance variableInstance) {
		Datatype type =decideValueType(variableInstance);
		Object value = variableInstance.getValue();
		Map<String,Object> typeAndValue = new HashMap<String,Object>();
		typeAndValue.put(VARIABLE_TYPE, type);
		typeAndValue.put(VARIABLE_VALUE, value);
		return typeAndValue;
	}
    
	/**
	 * Casts the variable's token to CustomToken and scans the template's start task variables in
	 * order; the first name match supplies the Datatype, and a variable not declared there is
	 * typed STRING.
	 */
	private Datatype decideValueType(
			VariableInstance variableInstance) {
		CustomToken token = (CustomToken) variableInstance.getToken();
		 WorkflowTemplate template = token.getProcessInstance().getProcessDefinition();
		Collection<TaskVariable> startTaskVariables = template.getStartTaskVariables();
		for(TaskVariable taskVariable:startTaskVariables){
			String variableName = taskVariable.getVariableName();
			if(variableName.equals(variableInstance.getName())){
				return taskVariable.getDatatype();
			}
		}
		return Datatype.STRING;
	}

	/**
	 * Variables parsed from the DTO's vars JSON are attached to the process's root token, whose
	 * variable map is created if absent.
	 */
	public void refillVariableInstance(WorkflowProcess process, CustomTokenDTO customTokenDto) {
		Map<String, Object> convertedMapVars = convertVarsJsonToMap(customTokenDto);
		TokenVariableMap tokenVariableMap = getTokenVariableMap(process);
		refillTokenVariableMap(process, convertedMapVars, tokenVariableMap);
	}

	private void refillTokenVariableMap(WorkflowProcess process, Map<String, Object> convertedMapVars,
			TokenVariableMap tokenVariableMap) {
		CustomToken rootToken = process.getRootToken();
		for(Map.Entry<String, Object> entry:convertedMapVars.entrySet()){
			// Entries that fail conversion come back null and are left out, so one bad variable
			// does not stop the rest.
			VariableInstance variableInstance = getVariableInstance(entry, rootToken);
			if(variableInstance!=null){
				tokenVariableMap.addVariableInstance(variableInstance);
			}
		}
	}

	private TokenVariableMap getTokenVariableMap(WorkflowProcess process) {
		CustomToken rootToken = process.getRootToken();
		ContextInstance contextInstance = process.getContextInstance();
		TokenVariableMap tokenVariableMap = contextInstance.getOrCreateTokenVariableMap(rootToken);
		return tokenVariableMap;
	}

	 Map<String, Object> convertVarsJsonToMap(CustomTokenDTO customTokenDto) {
		return JsonObjectMapper.toVariableMap(customTokenDto.getVars());
	}

	@SuppressWarnings("unchecked")
	private VariableInstance getVariableInstance(Map.Entry<String,Object> entry, CustomToken customToken) {
		Object obj = entry.getValue();
		Map<String, Object> variableMap = (Map<String, Object>)obj;
		String variableName = entry.getKey();
		String variableType = (String)variableMap.get(VARIABLE_TYPE);
		Object variableValue = variableMap.get(VARIABLE_VALUE);
		
		try {
			if (variableValue != null) {
				// The type string must name a Datatype constant; an unknown or missing name makes
				// valueOf throw, which the generic catch logs. A null value skips conversion, and
				// the variable is created with a null value.
				variableValue = DatatypeConverter.convert(variableValue, Datatype.valueOf(variableType));
			}
			return VariableInstance.create(customToken, variableName, variableValue);
		} catch (TypeConversionException e) {
			logger.warn("Failed to convert variable: " + variableName, e);
		} catch (Exception e) {
			logger.warn("Failed to create variable: " + variableName, e);
		}
		return null;
	}
    
    /**
     * Both arguments are checked with Spring Assert first; the process statuses then come from the
     * DTO's operational and admin statuses, and the variables are added to the root token's map.
     */
    public void refillProcess(WorkflowProcess process, CustomTokenDTO customTokenDto) {
		  Assert.notNull(customTokenDto, "CustomTokenDTO cannot be null");
		  Assert.notNull(process,"WorkflowProcess cannot be null");
		  process.setStatus(customTokenDto.getOperationalStatus());
		  process.setRequestedStatus(customTokenDto.getAdminStatus());
		  refillVariableInstance(process, customTokenDto);
	}
    
	/**
	 * Walks the template with a CurrentNodeVisitor built from the node name and returns whatever
	 * node the visitor recorded.
	 */
	public Node findCurrentNode(WorkflowTemplate template, String nodeName){
		final CurrentNodeVisitor visitor = new CurrentNodeVisitor(nodeName);
		template.greedyBreadthFirstTraversal(visitor);
		return visitor.getCurrentNode();
	}    
    
    /**
     * The token must already have a process instance, because the node is found by name in its
     * process definition; manual tasks are rebuilt, and the stored comments are then added to the
     * token's existing ones.
     */
    public void refillCustomToken(CustomToken customToken, CustomTokenDTO customTokenDto) {
    	customToken.setCompletion(customTokenDto.getCompletion());
    	customToken.setId(customTokenDto.getTokenId());
    	customToken.setStatus(customTokenDto.getOperationalStatus());
    	customToken.setRequestedStatus(customTokenDto.getAdminStatus());
    	customToken.setStart(customTokenDto.getStartTime());
    	customToken.setEnd(customTokenDto.getEndTime());
    	customToken.setNodeEnter(customTokenDto.getNodeEnter());
		WorkflowTemplate template = customToken.getProcessInstance().getProcessDefinition();
    	customToken.setNode(findCurrentNode(template, customTokenDto.getCurrentNodeName()));
    	
    	taskInstanceConvertor.rebuildManualTasks(customToken, customTokenDto.getTaskInstances());
    	refillComment(customTokenDto, customToken);

    }

	private void refillComment(CustomTokenDTO customTokenDto,
			CustomToken customToken) {
		List<Comment> comments = convertComments(customTokenDto.getComments());
    	for(Comment comment:comments){
    		customToken.addComment(comment);
    	}
	}
    
    /**
     * Each child is created with the root token as its parent and with the DTO's name and
     * statuses, then filled from the same DTO; an empty list gives an empty result.
     */
    public List<CustomToken> convertChildTokens(List<CustomTokenDTO> children, CustomToken rootToken){
		List<CustomToken> childTokens = new ArrayList<CustomToken>();
		for(CustomTokenDTO childDto:children){
			CustomToken childToken = new CustomToken(rootToken, childDto.getTokenName(), 
					childDto.getOperationalStatus(), childDto.getAdminStatus());
			refillCustomToken(childToken, childDto);
			childTokens.add(childToken);
		}
		return childTokens;
    }

	/**
	 * A null value returns null before the type is read; a failed conversion is logged and gives
	 * null, but an unknown type name makes Datatype.valueOf throw IllegalArgumentException to the
	 * caller.
	 */
	public Object getValueByDataType(Map<String, Object> valueMap) {
		String variableType = (String)valueMap.get(VARIABLE_TYPE);
		Object variableValue = valueMap.get(VARIABLE_VALUE);
		if(variableValue==null){
			return null;
		}
		try {
				return DatatypeConverter.convert(variableValue, Datatype.valueOf(variableType));
		} catch (TypeConversionException e) {
			logger.warn("Failed to convert variable: " + variableValue, e);
		} 
		return null;
	}   
}
