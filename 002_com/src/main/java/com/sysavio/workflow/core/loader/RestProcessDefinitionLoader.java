/*
 * Fetches one process template by HTTP GET with Basic authentication and turns the JSON reply into
 * a ProcessDefinition holding its id, name, version and a flat map of node definitions.
 * getDefinition first checks the portal credentials, then builds the URL from the server's
 * application address and the definition id. It sends the request with an API-version header and
 * hands the parsed node list to parseNodesRecursively, which flattens nested nodes and calls
 * buildNodeDefinition on each one. A failure at any step is logged and turned into null. main runs
 * one lookup against a configured server.
 */
package com.sysavio.workflow.core.loader;

import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.NodeDefinition;
import com.sysavio.workflow.core.ProcessDefinition;
import com.sysavio.workflow.core.ServerConfiguration;
import com.sysavio.workflow.log.file.JSONConverter;
import com.sysavio.workflow.tools.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Load process definitions from the workflow REST endpoint
 */
public class RestProcessDefinitionLoader extends ProcessDefinitionLoader {
    private static final Logger logger = Logger.getLogger(RestProcessDefinitionLoader.class);
    /**
     * The first placeholder takes the host and the second takes the definition id; the port is
     * fixed.
     */
    private static final String templateSearchEndpoint = "http://%s:7070/workflow/templates/%s";
    /**
     * Node types are upper-cased before they are compared with this value, so the match ignores
     * case.
     */
    private static final String SUPER_STATE_ASSET_TYPE = "SUPER_STATE";
    private static final String TEMPLATE_NAME = "name";
    private static final String NODE_NAME = "name";
    private static final String NODE_TYPE = "type";

    private CMSServer server;

    public RestProcessDefinitionLoader(CMSServer server) {
        this.server = server;
    }

    @Override
    public ProcessDefinition getDefinition(String definitionId) {
        logger.info("loading processdefinition, id=" + definitionId);
        
        // A missing or empty user or password returns null before any request is sent.
        if (server.getPortalUser() == null || server.getPortalUser().isEmpty()
                || server.getPortalPassword() == null || server.getPortalPassword().isEmpty()) {
        	logger.error("username or password is missing, unable to retrieve process definition config!");
        	return null;
        }
        
        String host = server.getAppIpAddr();
        String searchUrl = String.format(templateSearchEndpoint, host, definitionId);
        ProcessDefinition definition = new ProcessDefinition();

        try {
            Header apiVersion = new BasicHeader("X-API-Version", "1");
            // Joins user and password as user:password and encodes them in Base64, as the Basic
            // scheme requires; getBytes uses the platform default charset.
            String encodedAuth = Base64
                    .encodeBase64String((server.getPortalUser() + ":" + server.getPortalPassword()).getBytes());
            Header credentialHeader = new BasicHeader("Authorization", "Basic " + encodedAuth);

            HttpUtils httpUtils = new HttpUtils();
            String body = httpUtils.submitGetRequest(searchUrl, apiVersion, credentialHeader);
            Map<String, Object> template = JSONConverter.read(body);
            
            // A non-numeric definition id throws here, after the request has already succeeded,
            // and the catch below returns null.
            definition.setDefinitionId_(Long.valueOf(definitionId));
            definition.setDefinitionName_((String) template.get(TEMPLATE_NAME));
            // These casts must match the types JSONConverter produces; a mismatch throws
            // ClassCastException, which also ends in null.
            definition.setVersion((Integer) template.get("version"));

            List<Object> nodes = (List<Object>) template.get("nodeList");
            // Top-level nodes get parent id 0.
            definition.setNodeList(parseNodesRecursively(nodes, 0L));

        } catch (Exception e) {         
            // Network, parse, missing-key and cast errors all end here, so callers only ever see a
            // null definition.
            logger.error("fail to get template definition with id " + definitionId + ", error: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return definition;
    }

    /**
     * Flattens the node tree into one map keyed by node id. A child's parent id is its enclosing
     * node's id only when that node is a super state, and 0 otherwise. Example: super state 5
     * holds task 7, and task 7 holds node 9; then 5 gets parent 0, 7 gets parent 5, and 9 gets
     * parent 0.
     */
    private Map<Long, NodeDefinition> parseNodesRecursively(List<Object> nodes, Long parentNodeId) {
        Map<Long, NodeDefinition> nodelist = new HashMap<>();
        for (Object node : nodes) {
            Map<String, Object> nodeMap = (Map<String, Object>) node;
            NodeDefinition curNodeDef = buildNodeDefinition(nodeMap, parentNodeId);
            // A node id seen again, here or through putAll below, overwrites the earlier entry.
            nodelist.put(curNodeDef.getNodeId(), curNodeDef);
            // Every node map is expected to carry a nodes list, which may be empty for leaves.
            List<Object> subNodes = (List<Object>) nodeMap.get("nodes");
            if (!subNodes.isEmpty()) {
                nodelist.putAll(parseNodesRecursively(subNodes,
                        ((String) nodeMap.get(NODE_TYPE)).toUpperCase().equals(SUPER_STATE_ASSET_TYPE) ? curNodeDef.getNodeId() : 0L));
            }
        }
        return nodelist;
    }

    private NodeDefinition buildNodeDefinition(Map<String, Object> nodeMap, Long parentNodeId) {
        // The node id arrives as a JSON string and is parsed into a Long.
        Long nodeId = Long.valueOf((String) nodeMap.get("nodeId"));
        String nodeName = (String) nodeMap.get(NODE_NAME);
        boolean isSuperState = ((String) nodeMap.get(NODE_TYPE)).toUpperCase().equals(SUPER_STATE_ASSET_TYPE);

        // The two branches differ only in the super-state flag.
        if (isSuperState) {
            return new NodeDefinition(nodeId, nodeName, parentNodeId, true);
        } else  {
            return new NodeDefinition(nodeId, nodeName, parentNodeId, false);
        }
    }

    /**
     * Configures console logging, loads one named server entry and prints the definition with id
     * 63.
     */
    public static void main(String[] args) {
        BasicConfigurator.configure();
        CMSServer server = ServerConfiguration.createInstance().getServer("CMS54_115");
        RestProcessDefinitionLoader loader = new RestProcessDefinitionLoader(server);
        System.out.println(loader.getDefinition("63"));
    }

}
