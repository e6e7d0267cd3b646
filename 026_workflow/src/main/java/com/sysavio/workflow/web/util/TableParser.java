package com.sysavio.workflow.web.util;

import com.sysavio.workflow.message.util.XMLDocumentUtility;
import com.sysavio.workflow.web.table.Column;
import com.sysavio.workflow.web.table.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * A util class to get Table Objects from the Table config information in the config file.
 * </p>
 *
 */
public class TableParser {

    private static final Logger logger = Logger.getLogger(TableParser.class);
 
    /**
	 * <p>
	 * tag name in the configuration file.
	 * </p>
	 */
    private static final String TABLE_TAG_NAME = "table";

    /**
	 * <p>
	 * id attribute name of a table in the configuration file.
	 * </p>
	 */
    private static final String TABLE_ID = "id";

    /**
     * <p>
     * Get all Table objects from the configuration file.
     * </p>
     *
     * @param configXml config xml.
     * @return Map of Table's.
     */
    public Map<String, Table> getTables(String configXml) {
        NodeList nodes = getNodes(configXml);
        return parse(nodes);
    }

    /**
     * <p>
     * parse the XML content. And get Table instances.
     * </p>
     *
     * @param nodes document node.
     * @return    Map of Table's.
     */
    private Map<String, Table> parse(NodeList nodes) {
        // Content that failed to parse arrives as null and yields an empty map, not an exception.
        if (nodes == null) {
            return Collections.emptyMap();
        }

        Map<String, Table> tables = new HashMap<String, Table>();
        for (int i = 0; i < nodes.getLength(); i++) {
            // put in hash map keyed by table id
            Table tableId = getTable(nodes.item(i));
            // A later table with a repeated id replaces the earlier one.
            tables.put(tableId.getId(), tableId);
        }
        debugTableInfo(tables);
        return tables;
    }

    private void debugTableInfo(Map<String, Table> tables) {
        Iterator<String> names = tables.keySet().iterator();
        while(names.hasNext()){
        	String tableName = names.next();
        	logger.debug("Table Name-->"+tableName);
        	for(Column column:tables.get(tableName).getColumns()){
        		logger.debug("maps-->" +column.getColumnAttributesMap());
        	}
        }
        
    }

    /**
     * <p>
     * get Table from document node.
     * </p>
     *
     * @param node  document node.
     * @return Table instance.
     */
    private Table getTable(Node node) {
        Table table = new Table();
        NamedNodeMap attributes = node.getAttributes();
        // All five attributes are required. A missing one makes getNamedItem return null, and the
        // NullPointerException is not caught by getTables.
        table.setId(attributes.getNamedItem("id").getNodeValue());
        table.setDefaultSortingColumn(attributes.getNamedItem("defaultSortingColumn").getNodeValue());
        table.setDefaultSortingOrder(attributes.getNamedItem("defaultSortingOrder").getNodeValue());
        table.setActionPath(attributes.getNamedItem("actionPath").getNodeValue());
        table.setDefaultColumnWidth(attributes.getNamedItem("defaultColumnWidth").getNodeValue());
        List<Column> columns = new ArrayList<Column>();
        if(node.hasChildNodes()){
        	NodeList columnNodeList = node.getChildNodes();
        	for (int j=0;j<columnNodeList.getLength();j++){
        		NodeList columnParams = columnNodeList.item(j).getChildNodes();
        	 // Whitespace text nodes have no children, so only element children become columns, in
        	 // document order.
        	 if (columnParams.getLength()>0){
        		 Column column = new Column();
        		 HashMap<String, String> attributesMap = loadColumnAttributes(columnParams);
        		 column.setColumnAttributesMap(attributesMap);
        		 columns.add(column);
        	 }
        	}
        	// A table without child nodes never gets setColumns called.
        	table.setColumns(columns);
        }
        
        return table;
    }

    private static HashMap<String, String> loadColumnAttributes(NodeList columnParams) {
    	HashMap<String, String> map = new HashMap<String, String>();
    	for(int k=0; k<columnParams.getLength();k++){
			Node param= columnParams.item(k);
			 NodeList children = param.getChildNodes();
			for (int l=0;l<children.getLength();l++){
				// Maps each parameter element's name to its text. A repeated name keeps the last
				// value, and elements without text are not added.
				map.put(param.getNodeName(), children.item(l).getNodeValue());
			}
		}	
        return map;
	}
    
    /**
     * <p>
     * Parse the XML content. And get a NodeList.
     * </p>
     *
     * @param xmlContent   XML content.
     * @return the table nodes, or null if the content cannot be parsed.
     */
    protected NodeList getNodes(String xmlContent) {
        try {
            Document document = XMLDocumentUtility.loadXml(xmlContent);
            // Matches table elements at any depth below the root, not only direct children.
            return document.getDocumentElement().getElementsByTagName(TABLE_TAG_NAME);
        } catch (Exception ex) {
            logger.warn("Failed to parse the table configuration file", ex);
            return null;
        }
    }

}
