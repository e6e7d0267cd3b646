/*
 * Converts workflow processes between the WorkflowProcess domain form and the WorkflowProcessDTO
 * persisted form, in both directions, and builds command messages from processes. Going to a DTO,
 * the process and each sub-process become light DTOs, and the child tokens of the top process's
 * root token are added through CustomTokenConvertor. Going back, toProcessObject rebuilds the
 * light process from its template, then the root's child tokens, and then links each sub-process
 * to its parent token. The template service is looked up lazily unless it was set beforehand, and
 * the static message builders touch no instance state.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowProcessNote;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.entity.WorkflowProcessDTO;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.TemplateService;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageBuilder;
import com.sysavio.workflow.message.createid.CreateIDContextFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class WorkflowProcessConvertor {
	private CustomTokenConvertor customTokenConvertor;
	/**
	 * Resolved on first use by getTemplateService or injected through setTemplateService; needed
	 * only when turning DTOs back into processes.
	 */
	private ITemplateService templateService;
	public WorkflowProcessConvertor(CustomTokenConvertor customTokenConvertor) {
		this.customTokenConvertor = customTokenConvertor;
	}

	/**
	 * Null in, null out; otherwise the sub-processes are taken from the process itself and passed
	 * to the two-argument overload.
	 */
	public WorkflowProcessDTO toProcessDTO(WorkflowProcess process) {
		if (process == null) {
			return null;
		}
		assertProcessId(process);
		return toProcessDTO(process, process.getSubProcessInstances());
	}

    /**
     * Every conversion to a DTO needs isNotNew to be true; otherwise Spring's Assert throws
     * IllegalArgumentException whose message carries the create id, status and super-process
     * token.
     */
    private void assertProcessId(WorkflowProcess process) {
        Assert.isTrue(process.isNotNew(), "No Process Id assigned for current Process->" + getProcessInfo(process));
    }

	private String getProcessInfo(WorkflowProcess process) {
		return "createdId=" + process.getCreateId() + ", status=" + process.getStatus()
		+ ", rootToken= " + process.getSuperProcessToken();
	}

	/**
	 * Sub-processes become light DTOs only, so their own child tokens and nested sub-processes are
	 * left out; a null or empty list leaves subProcesses unset.
	 */
	public WorkflowProcessDTO toProcessDTO(WorkflowProcess process, Collection<WorkflowProcess> subProcessList) {
		assertProcessId(process);
		WorkflowProcessDTO processDto = toLightProcessDTO(process);
		if (!CollectionUtils.isEmpty(subProcessList)) {
			List<WorkflowProcessDTO> subProcessDTOs = new ArrayList<WorkflowProcessDTO>();
			for (WorkflowProcess workflowProcess : subProcessList) {
				subProcessDTOs.add(toLightProcessDTO(workflowProcess));
			}
			processDto.setSubProcesses(subProcessDTOs);
		}
		// Child tokens go through toChildCustomTokenDTO, while the root token goes through
		// toCustomTokenDTO.
		Collection<CustomToken> childTokens = process.getRootToken().getChildTokens();
		if (!CollectionUtils.isEmpty(childTokens)) {
			for (CustomToken child : childTokens) {
				processDto.addChildrenToken(customTokenConvertor.toChildCustomTokenDTO(child));
			}
		}
		return processDto;
	}
	/**
	 * parentId is filled only when the process hangs off a super-process token, taking the id of
	 * the process that owns that token.
	 */
	public WorkflowProcessDTO toLightProcessDTO(WorkflowProcess process) {
		assertProcessId(process);
		WorkflowProcessDTO processDto = new WorkflowProcessDTO();
		processDto.setId(process.getId());
		CustomTokenDTO rootToken = customTokenConvertor.toCustomTokenDTO(process.getRootToken());
		processDto.setRootToken(rootToken);
		// rootTokenId repeats the converted root token's id; the sub-process query in
		// WorkflowProcessDTOService matches on it.
		processDto.setRootTokenId(rootToken.getTokenId());
		CustomToken superProcessToken = process.getSuperProcessToken();
		if (superProcessToken != null) {
			WorkflowProcess parent =superProcessToken.getProcessInstance();
			processDto.setParentId(parent.getId());
		}
		processDto.setTemplateId(process.getTemplateId());
		processDto.setPriority(process.getPriority());
		processDto.setActive(process.isActive());
		processDto.setProcessNotes(process.getNote());
		processDto.setCreateId(process.getCreateId());
		return processDto;
	}
	/**
	 * Child tokens must be rebuilt before sub-processes, because linking a sub-process searches
	 * those child tokens for its parent token.
	 */
	public WorkflowProcess toProcessObject(WorkflowProcessDTO processDto) {
		if (processDto == null) {
			return null;
		}
		WorkflowProcess process = toLightProcess(processDto);
		CustomToken rootToken = process.getRootToken();
		Collection<CustomToken> childTokens = buildChildTokens(processDto, rootToken);
		Collection<WorkflowProcessDTO> subProcessDtos = processDto.getSubProcesses();
		if (!CollectionUtils.isEmpty(processDto.getSubProcesses())) {
			buildSubProcesses(rootToken, childTokens, subProcessDtos);
		}
		return process;
	}

	/**
	 * Each sub-process is rebuilt with its own child tokens and linked both ways to the child
	 * token whose id equals its root token DTO's parentTokenId. Example: a sub-root with
	 * parentTokenId 42 attaches to child token 42; if no child token has id 42, it attaches to the
	 * top root token instead.
	 */
	private void buildSubProcesses(CustomToken rootToken, Collection<CustomToken> childTokens, Collection<WorkflowProcessDTO> subProcessDtos) {
		for (WorkflowProcessDTO subProcessDto : subProcessDtos) {
			WorkflowProcess subProcess = toLightProcess(subProcessDto);
			customTokenConvertor.convertChildTokens(subProcessDto.getChildrenTokens(), subProcess.getRootToken());
			// Stays true only when no child token matched, which triggers the root-token fallback
			// below.
			boolean isSubProcessToken = true;
			CustomTokenDTO subTokenDto = subProcessDto.getRootToken();
			for (CustomToken childToken : childTokens) {
				if (subTokenDto.getParentTokenId() == childToken.getId()) {
					childToken.setSubProcessInstance(subProcess);
					subProcess.setSuperProcessToken(childToken);
					isSubProcessToken = false;
					break;
				}
			}
			if (isSubProcessToken) {
				subProcess.setSuperProcessToken(rootToken);
				rootToken.setSubProcessInstance(subProcess);
			}
		}
	}
	private Collection<CustomToken> buildChildTokens(WorkflowProcessDTO processDto, CustomToken rootToken) {
		List<CustomTokenDTO> childrenTokenDtos = processDto.getChildrenTokens();
		return customTokenConvertor.convertChildTokens(childrenTokenDtos, rootToken);
	}
	/**
	 * The process is built from the template's process definition plus the DTO's create id and
	 * priority and the root token DTO's operational and admin statuses.
	 */
	private WorkflowProcess toLightProcess(WorkflowProcessDTO processDto) {
		if (processDto == null) {
			return null;
		}
		WorkflowTemplate template = getTemplateById(processDto.getTemplateId());
		CustomTokenDTO customTokenDTO = processDto.getRootToken();
		WorkflowProcess process = new WorkflowProcess(template.getProcessDefinition(), processDto.getCreateId(), processDto.getPriority(),
				customTokenDTO.getOperationalStatus(), customTokenDTO.getAdminStatus());
		process.setId(processDto.getId());
		// Notes are wrapped only when not blank, so empty or whitespace notes leave the process
		// with no note.
		if (StringUtils.isNotBlank(processDto.getProcessNotes())) {
			WorkflowProcessNote processNote = new WorkflowProcessNote();
			processNote.setNotes(processDto.getProcessNotes());
			process.setNote(processNote);
		}
		process.setActive(processDto.isActive());
		process.setUpdateDate(processDto.getUpdateDate());
		CustomToken customToken = process.getRootToken();
		// Both refills read the same root token DTO; the token refilled is the one the
		// WorkflowProcess constructor created.
		customTokenConvertor.refillProcess(process, customTokenDTO);
		customTokenConvertor.refillCustomToken(customToken, customTokenDTO);
		return process;
	}

	private WorkflowTemplate getTemplateById(long templateId) {
		return getTemplateService().getTemplateById(templateId);
	}
	/**
	 * Caches the default registry's result in the field, so the lookup runs only while the field
	 * is null.
	 */
	private ITemplateService getTemplateService() {
		if (templateService == null) {
			templateService = ServiceRegistry.getDefault().lookup(ITemplateService.class);
		}
		return templateService;
	}

	public void setTemplateService(TemplateService templateService) {
		this.templateService = templateService;
	}

	/**
	 * Resume and retry messages both carry the process's existing create id and its priority as
	 * text.
	 */
	public static WorkflowMessage toResumeMessage(WorkflowProcess process){
		WorkflowMessage message =
			new WorkflowMessageBuilder()
				.createMessage()
				.resumeCommand()
				.token(process.getRootToken())
				.priority(process.getPriority().toString())
				.createId(process.getCreateId())
			.build();
		return message;
	}

	public static WorkflowMessage toRetryMessage(WorkflowProcess process) {
		WorkflowMessage message =
			new WorkflowMessageBuilder()
				.createMessage()
				.retryCommand()
				.token(process.getRootToken())
				.priority(process.getPriority().toString())
				.createId(process.getCreateId())
			.build();
		return message;
	}

	public static WorkflowMessage toRestartMessage(WorkflowProcess process) {
		// Unlike resume and retry, restart gets a newly generated UUID as its create id, not the
		// process's own.
		String createId = CreateIDContextFactory.createJavaUUIDGenerator().newUUID();
		WorkflowMessage message =
			new WorkflowMessageBuilder()
				.createMessage()
				.restartCommand()
				.token(process.getRootToken())
				.priority(process.getPriority().toString())
				.createId(createId)
			.build();
		return message;
	}

	/**
	 * Priority and create id are read from the process that owns the given token.
	 */
	public static WorkflowMessage toRecoveryMessage(CustomToken rootToken) {
		WorkflowProcess process = rootToken.getProcessInstance();
		WorkflowMessage message =
			new WorkflowMessageBuilder()
				.createMessage()
				.recoverCommand()
				.token(rootToken)
				.priority(process.getPriority().toString())
				.createId(process.getCreateId())
			.build();
		return message;
	}

	public static WorkflowMessage toRecoveryMessage(CustomToken rootToken, List<Long> subTokens) {
		WorkflowProcess process = rootToken.getProcessInstance();
		// A null or empty list leaves subTokens null; otherwise ids are joined with commas, for
		// example [5, 7, 9] becomes "5,7,9".
		String subTokenIds = null;
		if (subTokens != null && !subTokens.isEmpty()) {
			subTokenIds = StringUtils.join(subTokens, ",");
		}
		WorkflowMessage message =
			new WorkflowMessageBuilder()
				.createMessage()
				.recoverCommand()
				.token(rootToken)
				.priority(process.getPriority().toString())
				.createId(process.getCreateId())
				.subTokens(subTokenIds)
			.build();
		return message;
	}
}
