/*
 * Reads table definitions from table-config.xml in the WorkflowApp.ConfigPath directory and
 * returns a Table by id after TableExtensionBuilder has expanded its extension columns. Each
 * getTable call parses the whole file again and builds a fresh id-to-Table map. So every caller
 * gets its own Table objects, with extension columns built from that caller's runtime properties.
 * If reading fails, the failure is logged, the map is empty and getTable returns null.
 */
package com.sysavio.workflow.web.table;

import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableConfig implements Serializable {

    /**
     * Created lazily by getInstance; the instance holds no fields of its own, since all state here
     * is static.
     */
    private static TableConfig tableCofig = null;
    
	private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(TableConfig.class);
      
    private static final String TABLE_CONFIG_FILE_NAME = "table-config.xml";
    private static String TABLE_TAG_NAME = "table";
    private static String TABLE_ID = "id";
    private static final String DEFAULT_SORTING_COLUMN_NAME = "defaultSortingColumn";
    private static final String DEFAULT_SORTING_ORDER = "defaultSortingOrder";
    private static final String ACTION_PATH = "actionPath";
    private static final String DEFAULT_COLUMN_WIDTH = "defaultColumnWidth"; 
    
    
    private TableConfig() {
    }
    
    /**
     * Synchronized so that two threads calling it first at the same time cannot both create an
     * instance.
     */
    public static synchronized TableConfig getInstance(){
    	
    	if(tableCofig == null){
    		tableCofig = new TableConfig();
    	}
    	
    	return tableCofig;
    	
	}
    
    public Table getTable(String tableId){
    	// Passes null properties, which TableExtensionBuilder replaces with an empty map.
    	return getTable(tableId,null);
    }
    
    public Table getTable(String tableId, Map<String,String> runtimeProperties) {
    	Map<String,Table> tables = getTables();
    	// An unknown id, or a file that could not be read, gives null here; buildTable returns at
    	// once on null, so the caller receives null.
    	Table table = tables.get(tableId);
	        
    	// select the origin of the columns for this Table 
		TableExtensionBuilder tableExtensionBuilder = new TableExtensionBuilder();
		tableExtensionBuilder.buildTable(table,runtimeProperties);
		   
		return table;
    	
    }

    private Map<String,Table> getTables() {
    	Map<String,Table> tables = new HashMap<String, Table>();
        
        NodeList nodes = getNodes();
        
        if (nodes == null) {
        	return tables;
        }
        
        for (int i = 0; i < nodes.getLength(); i++) {
        	Table table = getTable(nodes.item(i));
        	// If two table elements share an id, the later one in the document replaces the
        	// earlier one.
        	tables.put(table.getId(), table);
        }
        
        for (String tableName: tables.keySet()) {
        	// Debug output lists each table id with the attribute map of every column.
        	logger.debug("Table Name-->" + tableName);
        	for (Column column: tables.get(tableName).getColumns()) {
        		logger.debug("maps-->" + column.getColumnAttributesMap());
        	}
        }
        
        return tables;
    }

    private NodeList getNodes() {
    	
    	NodeList nodes = null;
    	
        try {
        	
        	String tableConfigDir = ApplicationProperties.getInstance().getProperty("WorkflowApp.ConfigPath");
        	String tableConfigFileName = tableConfigDir + System.getProperty("file.separator") + TABLE_CONFIG_FILE_NAME;
        	
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	// do not resolve external entities or DTDs
        	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	// The file is parsed again on every call; nothing is cached between calls.
        	Document doc = factory.newDocumentBuilder().parse(new File(tableConfigFileName));
            // getElementsByTagName finds table elements at any depth below the root, in document
            // order.
            nodes = doc.getDocumentElement().getElementsByTagName(TABLE_TAG_NAME);

        } catch (Exception e) {
        	// The exception is swallowed, so the caller sees null nodes and builds an empty map.
        	logger.warn("Failed to read the table configuration file", e);
        }
        
        return nodes;
    }

    private Table getTable(Node node) {

    	Table table = new Table();
        // Each table element is expected to carry all five attributes; getNamedItem returns null
        // for an absent one, and getNodeValue is called on the result without a check.
        NamedNodeMap nodeMap = node.getAttributes();
        Node namedItem = nodeMap.getNamedItem(TABLE_ID);
        table.setId(namedItem.getNodeValue());

        namedItem = nodeMap.getNamedItem(DEFAULT_SORTING_COLUMN_NAME);
        table.setDefaultSortingColumn(namedItem.getNodeValue());

        namedItem = nodeMap.getNamedItem(DEFAULT_SORTING_ORDER);
        table.setDefaultSortingOrder(namedItem.getNodeValue());

        namedItem = nodeMap.getNamedItem(ACTION_PATH);
        table.setActionPath(namedItem.getNodeValue());

        namedItem = nodeMap.getNamedItem(DEFAULT_COLUMN_WIDTH);
        table.setDefaultColumnWidth(namedItem.getNodeValue());
        
        List<Column> columns = new ArrayList<Column>();

        if (node.hasChildNodes()){
            NodeList columnNodeList = node.getChildNodes();
            int listLength = columnNodeList.getLength();

            // Each child of the table element that has children becomes a Column; for example, a
            // column element holding ColumnName "Status" and Width "20%" gives the map
            // {ColumnName=Status, Width=20%}.
            for (int j = 0; j < listLength; j++){
                Node columnNode = columnNodeList.item(j);
                NodeList columnParamNodes = columnNode.getChildNodes();
                // whitespace text nodes have no children and are skipped
                if (columnParamNodes.getLength() > 0) {
                	Column column = new Column();
                	HashMap<String, String> map = new HashMap<String, String>();
                	for (int k =0 ; k < columnParamNodes.getLength(); k++) {
	                    Node nd = columnParamNodes.item(k);
	                    NodeList nl = nd.getChildNodes();
	                    // The text of each grandchild element is stored under that element's name;
	                    // a grandchild with no child nodes adds nothing, and if it has several,
	                    // the last one wins.
	                    for (int i=0; i<nl.getLength(); i++) {
		                    Node n = nl.item(i);
		                    map.put(nd.getNodeName(), n.getNodeValue());
	                    }
                	}
                	column.setColumnAttributesMap(map);
                	columns.add(column);
                }
            }
        	// Set only when the table element has children; otherwise the Table keeps its initial
        	// empty list.
        	table.setColumns(columns);
        }

        return table;

    }
}
