/*
 * Writes a workflow template as a JSON object in one of two forms. The list form has id, href,
 * name, uuid and version; the summary form adds annotations, selectors, protection keys,
 * start-task variables, resource groups and the node list. Nested objects come from
 * VariableSerializer, ResourceGroupTransformer and SimpleNodeInfoSerializer writing into the same
 * generator, so they land inside this object. Resource groups are found by looking up
 * ResourceManagement in ServiceRegistry for each node that reports a group id.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;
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
import com.sysavio.workflow.rest.services.internal.SimpleNodeInfo;
import com.sysavio.workflow.rest.services.internal.SimpleNodeInfoGenerator;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriInfo;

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
	
	public static final String NODE_LIST = "nodeList";
	
	public TemplateSerializer(WorkflowTemplate template,JsonGenerator generator,UriInfo uri) {
		super(generator, uri);
		this.template = template;
	}
	
	public void serialize(RepresentationDetail detail) throws IOException {
	    generator.writeStartObject();
	    // Any detail other than SUMMARY, including FULL or null, yields only the list fields.
	    if(detail == RepresentationDetail.SUMMARY) {
	        writeSummaryRepresentation();
	    }else {
	        writeListRepresentation();
	    }
	    generator.writeEndObject();
	}
	
	@Override
	protected String relativePath() {
		return "templates";
	}
	
	private void writeSummaryRepresentation() throws IOException{
	    // The summary is a superset of the list form, and the call order fixes the field order in
	    // the output.
	    writeListRepresentation();
	    writeAnnotations();
	    writeSelectors();
	    writeProtectionKeys();
	    writeVariables();
	    writeResourceGroups();
	    writeNodeInfo();
	}
	
	
	private void writeNodeInfo() throws IOException  {
	    generator.writeArrayFieldStart(NODE_LIST);
	    List<SimpleNodeInfo> simpleNodes = new SimpleNodeInfoGenerator().getAllNodes(template);
	    for(SimpleNodeInfo simpleNodeInfo : simpleNodes) {
	        // Children of super-states and loops are nested by SimpleNodeInfoSerializer itself.
	        new SimpleNodeInfoSerializer(simpleNodeInfo, generator, this.uri).serialize(SimpleNodeInfoSerializer.DEFAULT_NODE_REPRESENTATION);
	    }
	    generator.writeEndArray();
	}
	
	private void writeListRepresentation() throws IOException{
	    generator.writeStringField(ID, String.valueOf(template.getId()));
	    // The href is built from the template id under the "templates" path.
	    generator.writeStringField(HREF, generateURI(template.getId()));
	    generator.writeStringField(NAME, template.getName());
	    // uuid carries the same template id as the id field, not a separate value.
	    generator.writeStringField(UUID, String.valueOf(template.getId()));
	    generator.writeNumberField(VERSION, template.getVersion());
	}
	
	private void writeAnnotations() throws IOException {
	    generator.writeArrayFieldStart(ANNOTATIONS);
	    for(String annotation : template.getAnnotations()) {
	        generator.writeString(annotation);
	    }
	    generator.writeEndArray();
	}
	
	private void writeResourceGroups() throws IOException {
	    generator.writeArrayFieldStart("resourceGroups");
	    for(ResourceGroup group : getResourceGroups()) {
	        // Each group is written in list detail into the same array.
	        new ResourceGroupTransformer(group, generator, this.uri).serialize(RepresentationDetail.LIST);
	    }
	    generator.writeEndArray();
	}
	
	private void writeSelectors() throws IOException {
	    generator.writeArrayFieldStart(SELECTORS);
	    for(Selector selector : template.getSelectorKeys()) {
	        generator.writeString(selector.getSelectionKey());
	    }
	    generator.writeEndArray();
	}
	
	private void writeProtectionKeys() throws IOException {
	    generator.writeArrayFieldStart(PROTECTION_KEYS);
	    for(ProtectionKey key : template.getProtectionKeys()) {
	        generator.writeString(key.getName());
	    }
	    generator.writeEndArray();
	}
	
	private void writeVariables() throws IOException {
	    generator.writeArrayFieldStart(VARIABLES);
	    for(TaskVariable variable : template.getStartTaskVariables()) {
	        new VariableSerializer(variable, generator).serialize(RepresentationDetail.FULL);
	    }
	    generator.writeEndArray();
	}
	
	private Collection<ResourceGroup> getResourceGroups() {
	    @SuppressWarnings("unchecked")
        Collection<ResourceGroup> groups = Collections2.transform(template.getNodes(), function());
	    // Nulls are dropped, which covers nodes without a group, nodes with a null id and groups
	    // that were not found. The HashSet then removes duplicates by ResourceGroup's equals and
	    // hashCode, so output order is not defined.
	    return Sets.newHashSet(Iterables.filter(groups, Predicates.notNull()));
	}
	
	private ResourceGroup getResourceGroup(Long id) {
	    // The registry and service are looked up again on every call, once per node.
	    ServiceRegistry registry = ServiceRegistry.getDefault();
        ResourceManagement service = registry.lookup(ResourceManagement.class);
        try {
            return service.getResourceGroup(id);
        }
        catch (FinderException e) {
            // A group that cannot be found is treated as absent, so serialization carries on
            // without it.
            return null;
        }
	}
	
	@SuppressWarnings("rawtypes")
    Function<Node, ResourceGroup> function() {
        return new Function<Node, ResourceGroup>() {
            @Override
            public ResourceGroup apply(Node node) {
                if (!(node instanceof ResourceGroupAware))
                    return null;
                Long id = ResourceGroupAware.class.cast(node).getResourceGroupID();
                if (id==null)
                    return null;
                return getResourceGroup(id);
            }
        };
    }
	
}
