/*
 * Writes one workflow node as a JSON object through a shared JsonGenerator: its id, type, name, an
 * href and a "nodes" array. For super-state and loop nodes the array is filled by recursively
 * serializing each contained node with a new serializer on the same generator and UriInfo, so
 * nested nodes appear inline inside their parent. Every other node gets an empty array. The detail
 * argument is not read; each node always produces the same fields.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.sysavio.workflow.rest.services.internal.NodeTypeEnum;
import com.sysavio.workflow.rest.services.internal.SimpleNodeInfo;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

public class SimpleNodeInfoSerializer extends AbstractSerializer {
    
        public static final RepresentationDetail DEFAULT_NODE_REPRESENTATION = RepresentationDetail.LIST;
        private static final String NODE_ID = "nodeId";
        private static final String NAME = "name";
        private static final String TYPE = "type";
        private static final String HREF = "href";
        public static final String NODES = "nodes";
    	
    	private SimpleNodeInfo simpleNode;
    	
    	public SimpleNodeInfoSerializer (SimpleNodeInfo node, JsonGenerator generator,  UriInfo uri) {
    		super(generator, uri);
    		simpleNode = node;
    	}
    	
    	public void serialize(RepresentationDetail detail) throws IOException {
    	    generator.writeStartObject();
    	    // The numeric node id goes out as a JSON string, e.g. 42 becomes "42".
    	    generator.writeStringField(NODE_ID, String.valueOf(simpleNode.getNodeId()));
    	    generator.writeStringField(TYPE, simpleNode.getNodeType().name());
    	    generator.writeStringField(NAME, simpleNode.getNodeName());
    	    writeHref();
    	    writeNodesInsideSuperstate();
    	    generator.writeEndObject();
    	}
    	
    	private void writeHref() throws IOException {
    	    String href = "";
            // Only process-state nodes point to another template; the href is built from the
            // sub-template name under the "templates" path. All other nodes keep "" so the href
            // field is always present.
            if(simpleNode.getNodeType().equals(NodeTypeEnum.PROCESS_STATE)) {
    	        href = generateURI(simpleNode.getSubTemplateName());
    	    } 
            
            generator.writeStringField(HREF, href);
    	}
    	
    	private void writeNodesInsideSuperstate() throws IOException {    	    
    	    // The array is opened and closed whatever the node type, so leaf nodes still carry
    	    // "nodes": [].
    	    generator.writeArrayFieldStart(NODES);
    	    boolean isSuperState = simpleNode.getNodeType().equals(NodeTypeEnum.SUPER_STATE) ||
                    simpleNode.getNodeType().equals(NodeTypeEnum.LOOP);
    	    if(isSuperState) {
    	        for(SimpleNodeInfo node : simpleNode.getNodesInSuperstate()) {
    	            // Passing the same UriInfo keeps nested hrefs on the same base, and recursion
    	            // depth follows how deeply super-states are nested.
    	            new SimpleNodeInfoSerializer(node, generator, getUri()).serialize(DEFAULT_NODE_REPRESENTATION);
    	        }
    	    }
    	    generator.writeEndArray();
    	}

        @Override
        protected String relativePath() {
            // generateURI in writeHref uses this path, so sub-template links resolve under
            // templates.
            return "templates";
        }

         protected UriInfo getUri() {
         return uri;
         }
}
