/*
 * Writes a workflow template as JSON: every level gives id, href, name, uuid and version, and
 * SUMMARY adds arrays of annotations, selector keys, protection key names, start-task variables
 * and the resource groups its nodes refer to. The resource groups are found by mapping each node
 * through function() to a group looked up in the ResourceManagement service, then dropping nulls
 * and collecting the rest into a set. Variables and groups are written by VariableSerializer and
 * ResourceGroupTransformer on the same generator, inside arrays this class opens and closes.
 */
package com.sysavio.workflow.rest.util;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.io.IOException;
import java.util.Collection;

import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.JsonGenerator;
import org.jbpm.graph.def.Node;

public class TemplateSerializer extends AbstractSerializer {

	private static final String ANNOTATIONS = "annotations";
	private static final String VARIABLES = "variables";
	private static final String PROTECTION_KEYS = "protectionKeys";
	private static final String SELECTORS = "selectors";
	private static final String VERSION = "version";
	private static final String UUID = "uuid";
	private static final String NAME = "name";
	private static final String HREF = "href";
	private static final String ID = "id";

	private WorkflowTemplate template;

	public TemplateSerializer(WorkflowTemplate template, JsonGenerator generator, UriInfo uri) {
		super(generator, uri);
		this.template = template;
	}

	/**
	 * Only SUMMARY selects the larger form; FULL and LIST both give the list fields.
	 */
	public void serialize(RepresentationDetail detail) throws IOException {
		generator.writeStartObject();
		if (detail == RepresentationDetail.SUMMARY)
			writeSummaryRepresentation();
		else
			writeListRepresentation();
		generator.writeEndObject();
	}

	@Override
	protected String relativePath() {
		return "templates";
	}

	/**
	 * The arrays are written in this fixed order after the list fields.
	 */
	private void writeSummaryRepresentation() throws IOException {
		writeListRepresentation();

		writeAnnotations();
		writeSelectors();
		writeProtectionKeys();
		writeVariables();
		writeResourceGroups();
	}

	private void writeListRepresentation() throws IOException {
		// The id is written as a string here, while most serializers in this package write numeric
		// ids.
		generator.writeStringField(ID, String.valueOf(template.getId()));
		generator.writeStringField(HREF, generateURI(template.getId()));

		generator.writeStringField(NAME, template.getName());
		// The uuid field carries the same value as id.
		generator.writeStringField(UUID, String.valueOf(template.getId()));
		generator.writeNumberField(VERSION, template.getVersion());
	}

	private void writeAnnotations() throws IOException {
		generator.writeArrayFieldStart(ANNOTATIONS);
		for (String annotation : template.getAnnotations()) {
			generator.writeString(annotation);
		}
		generator.writeEndArray();
	}

	private void writeResourceGroups() throws IOException {
		// Each group is written in its LIST form, so it carries id, name, href, queue size and the
		// internally-acquired flag.
		generator.writeArrayFieldStart("resourceGroups");
		for (ResourceGroup group : getResourceGroups()) {
			(new ResourceGroupTransformer(group, generator, uri)).serialize(RepresentationDetail.LIST);
		}
		generator.writeEndArray();
	}

	private void writeSelectors() throws IOException {
		generator.writeArrayFieldStart(SELECTORS);
		for (Selector s : template.getSelectorKeys()) {
			generator.writeString(s.getSelectionKey());
		}
		generator.writeEndArray();

	}

	private void writeProtectionKeys() throws IOException {
		generator.writeArrayFieldStart(PROTECTION_KEYS);
		for (ProtectionKey p : template.getProtectionKeys()) {
			generator.writeString(p.getName());
		}
		generator.writeEndArray();
	}

	private void writeVariables() throws IOException {
		generator.writeArrayFieldStart(VARIABLES);
		// Only the start task's variables are listed, each as a full variable object.
		for (TaskVariable var : template.getStartTaskVariables()) {
			(new VariableSerializer(var, generator)).serialize(RepresentationDetail.FULL);
		}
		generator.writeEndArray();
	}

	/**
	 * Collections2.transform gives a lazy view, so the service lookups run once per node while
	 * Iterables.filter is iterated by Sets.newHashSet. The set removes groups that ResourceGroup
	 * equality treats as the same, and its iteration order is not fixed, so array order can vary
	 * between calls.
	 */
	private Collection<ResourceGroup> getResourceGroups() {
		@SuppressWarnings("unchecked")
		Collection<ResourceGroup> groups = Collections2.transform(template.getNodes(), function());
		return Sets.newHashSet(Iterables.filter(groups, Predicates.notNull()));
	}

	private ResourceGroup getResourceGroup(Long id) {
		ResourceManagement service = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		try {
			ResourceGroup value = service.getResourceGroup(id);
			return value;
		} catch (FinderException e) {
			return null;
		}
	}

	/**
	 * Each call returns a new function bound to this serializer so that apply can reach
	 * getResourceGroup.
	 */
	Function<Node, ResourceGroup> function() {
		return new Function<Node, ResourceGroup>() {

			public ResourceGroup apply(Node node) {
				// Nodes that are not ResourceGroupAware, or that carry no group id, map to null
				// and are filtered out later.
				if (!(node instanceof ResourceGroupAware))
					return null;
				Long id = ResourceGroupAware.class.cast(node).getResourceGroupID();
				if (id == null)
					return null;
				else
					return getResourceGroup(id);
			}

		};

	}

}
