/*
 * Reads table layouts from table-config.xml in the WorkflowApp.ConfigPath directory once, when the
 * single instance is first requested, and keeps them in a map keyed by table id. getNodes parses
 * the file and returns every table element. getTables turns each element into a Table through
 * getTable(Node) and logs the result, and getTable(String) is the only lookup offered afterwards.
 * A file that cannot be read or parsed leaves the map empty, so every lookup returns null.
 */
package com.sysavio.workflow.web.table;

import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableConfig implements Serializable {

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

    /**
     * Keyed by the id attribute; a later table element whose id is already present replaces the
     * earlier one.
     */
    private HashMap<String, Table> tables = new HashMap<String, Table>();

    private TableConfig() {
        getTables();
    }


    /**
     * Synchronized so that concurrent first calls create one instance. A runtime exception thrown
     * while building a Table leaves the field null, and the next call tries again.
     */
    public static synchronized TableConfig getInstance() {
        if (tableCofig == null) {
            tableCofig = new TableConfig();
        }
        return tableCofig;
    }


    public Table getTable(String tableId) {
        return tables.get(tableId);
    }


    private void getTables() {
        NodeList nodes = getNodes();
        // Null only when getNodes caught an exception while locating, reading or parsing the file.
        if (nodes == null) {
            return; // the configuration file could not be read
        }

        for (int i = 0; i < nodes.getLength(); i++) {
            Table table = getTable(nodes.item(i));
            tables.put(table.getId(), table);
        }

        // Debug listing of every table id together with each of its columns' attribute maps.
        for (Map.Entry entry : tables.entrySet()) {
            logger.debug("Table Name-->" + entry.getKey());
            for (Column column : tables.get(entry.getKey()).getColumns()) {
                logger.debug("maps-->" + column.getColumnAttributesMap());
            }
        }
    }


    private NodeList getNodes() {
        NodeList nodes = null;
        try {

            String dir = ApplicationProperties.getInstance().getProperty("WorkflowApp.ConfigPath");
            String filename = dir + System.getProperty("file.separator") + TABLE_CONFIG_FILE_NAME;
            // Table elements are then collected at any depth under the root element, in document
            // order.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename));

            // extract node list from tag name = table
            nodes = document.getDocumentElement().getElementsByTagName(TABLE_TAG_NAME);

        } catch (Exception e) {
            logger.warn("Failed to read the table configuration file", e);
        }

        return nodes;
    }


    private Table getTable(Node node) {

        Table table = new Table();

        // All five attributes are required: getNamedItem returns null for a missing one, and
        // getNodeValue then throws an exception that nothing in this class catches.
        NamedNodeMap attributes = node.getAttributes();

        // id, defaultSortingColumn, defaultSortingOrder, actionPath and defaultColumnWidth attributes for <table> node
        table.setId(attributes.getNamedItem(TABLE_ID).getNodeValue());
        table.setDefaultSortingColumn(attributes.getNamedItem(DEFAULT_SORTING_COLUMN_NAME).getNodeValue());
        table.setDefaultSortingOrder(attributes.getNamedItem(DEFAULT_SORTING_ORDER).getNodeValue());
        table.setActionPath(attributes.getNamedItem(ACTION_PATH).getNodeValue());
        table.setDefaultColumnWidth(attributes.getNamedItem(DEFAULT_COLUMN_WIDTH).getNodeValue());

        // child of <table> is the <column> node. There can be many column nodes
        Collection<Column> columns = new ArrayList<Column>();
        // An empty table element never reaches setColumns below.
        if (node.hasChildNodes()) {
            NodeList columnNodeList = node.getChildNodes();
            for (int j = 0; j < columnNodeList.getLength(); j++) {                
                // Whitespace text between column elements has no children and is skipped. Any
                // other child with content counts as a column, whatever its tag name.
                NodeList columnParams = columnNodeList.item(j).getChildNodes();
                // only process nodes that have child nodes
                if (columnParams.getLength() > 0) {
                    Column column = new Column();
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Each parameter element's tag becomes the key and its text the value, so a
                    // column containing name with text longMessage gives {name=longMessage}.
                    // Whitespace text inside the column has no children and adds nothing, and if a
                    // parameter has several children, the last one's value wins.
                    for (int k = 0; k < columnParams.getLength(); k++) {
                        Node n = columnParams.item(k);
                        NodeList children = n.getChildNodes();
                        // put column xml value as map value and column xml param as map key
                        for (int l = 0; l < children.getLength(); l++) {
                            map.put(n.getNodeName(), children.item(l).getNodeValue());
                        }
                    }
                    // map with all the column elements goes to the column list as Column bean
                    column.setColumnAttributesMap(map);
                    columns.add(column);
                }
            }
            // column list is added to table bean
            // each table contains columns (one to many relation)
            table.setColumns(columns);
        }

        return table;
    }
}
