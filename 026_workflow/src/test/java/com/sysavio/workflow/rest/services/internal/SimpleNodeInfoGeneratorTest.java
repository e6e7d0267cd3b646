/*
 * Builds a small jBPM template in memory, checks the node list SimpleNodeInfoGenerator makes of
 * it, then writes two of those nodes into one JSON array with SimpleNodeInfoSerializer and
 * compares the whole text. Nested nodes stay inside their super state rather than joining the
 * top-level list. A process state's link is built from the UriInfo handed to the serializer.
 */
package com.sysavio.workflow.rest.services.internal;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.rest.util.SimpleNodeInfoSerializer;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;

import javax.ws.rs.core.UriInfo;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.TaskNode;
import org.junit.Test;

/**
 * The node tree of a template as the REST template representation writes it.
 */
public class SimpleNodeInfoGeneratorTest {

    @Test
    public void nodeTreeNamesTypesNestsSuperStatesAndLinksSubTemplates() throws Exception {
        WorkflowTemplate template = new WorkflowTemplate("Ingest");
        template.addNode(new StartState("start"));
        SuperState group = new SuperState("prepare");
        group.addNode(new TaskNode("check"));
        template.addNode(group);
        ProcessState call = new ProcessState();
        call.setName("call");
        call.setSubProcessDefinition(new ProcessDefinition("Transcode"));
        template.addNode(call);
        template.addNode(new EndState("end"));

        List<SimpleNodeInfo> nodes = new SimpleNodeInfoGenerator().getAllNodes(template);
        // Four, not five: the task node sits in the super state's own list, which the next
        // assertions read through getNodesInSuperstate.
        assertEquals(4, nodes.size());
        assertEquals(NodeTypeEnum.START_STATE, nodes.get(0).getNodeType());
        assertEquals(NodeTypeEnum.SUPER_STATE, nodes.get(1).getNodeType());
        assertEquals(NodeTypeEnum.TASK_NODE, nodes.get(1).getNodesInSuperstate().get(0).getNodeType());
        assertEquals("Transcode", nodes.get(2).getSubTemplateName());

        // The proxy answers every UriInfo method with the same absolute URI, so the result does
        // not depend on which getter the serializer calls.
        UriInfo uri = (UriInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UriInfo.class },
                (p, m, a) -> URI.create("https://wf.example:8443/workflow/v1/workflow/templates/3"));
        StringWriter out = new StringWriter();
        JsonGenerator generator = new JsonFactory().createGenerator(out);
        generator.writeStartArray();
        // subList(1, 3) is end-exclusive, so only the super state at index 1 and the process state
        // at index 2 are written.
        for (SimpleNodeInfo node : nodes.subList(1, 3)) {
            new SimpleNodeInfoSerializer(node, generator, uri).serialize(SimpleNodeInfoSerializer.DEFAULT_NODE_REPRESENTATION);
        }
        generator.writeEndArray();
        generator.close();
        // Neither node was saved, so each nodeId is 0, and only the process state gets an href.
        // That href is made from the scheme, host and port of the proxy URI plus the
        // sub-template's name.
        assertEquals("[{\"nodeId\":\"0\",\"type\":\"SUPER_STATE\",\"name\":\"prepare\",\"href\":\"\",\"nodes\":"
                + "[{\"nodeId\":\"0\",\"type\":\"TASK_NODE\",\"name\":\"check\",\"href\":\"\",\"nodes\":[]}]},"
                + "{\"nodeId\":\"0\",\"type\":\"PROCESS_STATE\",\"name\":\"call\","
                + "\"href\":\"https://wf.example:8443/v1/workflow/templates/Transcode\",\"nodes\":[]}]", out.toString());
    }
}
