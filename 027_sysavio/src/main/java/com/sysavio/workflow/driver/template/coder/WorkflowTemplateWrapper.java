package com.sysavio.workflow.driver.template.coder;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.ExtendedTransition;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jbpm.graph.def.Node;

/**
 * This is a wrapper class that wraps the actual WorkflowTemplate. When a
 * compiled template is serialised, the resouceGroupId in the resource task
 * should be kept in a string representation and restored when it is
 * deserialised. This wrapper class carries that information along with the
 * template.
 */
public class WorkflowTemplateWrapper implements Serializable {

	/**
	 * Java deserialisation restores the stored value over this initialiser, so getVersion reports
	 * the version the wrapper was written with, not the running one.
	 */
	private TemplateSerializerVersion version = TemplateSerializerVersion.CURRENT_VERSION;

	private static final long serialVersionUID = 1L;

	private WorkflowTemplate template;

	private Map<Long, String> resouceGroupNameInfo;

	private Map<String, Node> nodes;

	private List<ExtendedTransition> transitions;

	public WorkflowTemplateWrapper() {
	}

	/**
	 * The no-argument constructor leaves the template null, and getName then throws a
	 * NullPointerException until setTemplate is called.
	 */
	public WorkflowTemplateWrapper(WorkflowTemplate template) {
		this.template = template;
	}

	public WorkflowTemplate getTemplate() {
		return template;
	}

	public void setTemplate(WorkflowTemplate template) {
		this.template = template;
	}

	public Map<Long, String> getResouceGroupNameInfo() {
		return resouceGroupNameInfo;
	}

	public void setResouceGroupNameInfo(Map<Long, String> resouceGroupNameInfo) {
		this.resouceGroupNameInfo = resouceGroupNameInfo;
	}

	public TemplateSerializerVersion getVersion() {
		return version;
	}

	public void setNodes(Map<String, Node> nodes) {
		this.nodes = nodes;
	}

	public Map<String, Node> getNodes() {
		return nodes;
	}

	public List<ExtendedTransition> getTransitions() {
		return transitions;
	}

	public void setTransitions(List<ExtendedTransition> transitions) {
		this.transitions = transitions;
	}

	/**
	 * The name is the template's full name, so the template must be set first.
	 */
	public String getName() {
		return template.getFullName();
	}
}
