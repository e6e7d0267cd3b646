package com.sysavio.workflow.web.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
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
 * Based on xml string , Parse to collection/map of @Table
 * Also contains utils for parse the nodes and Map those to  Table and Column Objects.
 */
public class TableParser {


    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(TableParser.class));

    private static final String TABLE_TAG_NAME = "table";
    private static final String TABLE_ID = "id";


    /**
     * @param configXml a valid table xml  defined in @TableConfigLoader
     * @return a map of @Table object , wrapped by @HashMap where tableId is key.
     */
    public Map<String, Table> getTables(String configXml) {

        // Malformed XML produces an empty map rather than an exception.
        NodeList nodes = getNodes(configXml);
        return parse(nodes);
    }

    private Map<String, Table> parse(NodeList nodes) {

        if (nodes == null) {
            return Collections.emptyMap();
        }

        Map<String, Table> tables = new HashMap<String, Table>();

        for (int i = 0; i < nodes.getLength(); i++) {

            Table table = getTable(nodes.item(i));
            // A table id that appears twice keeps the last table read.
            tables.put(table.getId(), table);
        }

        debugTableInfo(tables);

        return tables;
    }

    /**
     * puts the table info.
     * @param tables table is to be debugged keyed by table Id.
     */
    private void debugTableInfo(Map<String, Table> tables) {

        // Debug Table Info
        Iterator<String> names = tables.keySet().iterator();

        while (names.hasNext()) {
            String tableName = names.next();
            logger.debug("Table Name-->" + tableName);

            for (Column column : tables.get(tableName).getColumns()) {
                logger.debug("maps-->" + column.getColumnAttributesMap());
            }
        }
    }

    /**
     * Convert matched table node to @Table
     * @param node must represent "table" tag node.
     * @return Table object
     */
    private Table getTable(Node node) {

        Table table = new Table();
        NamedNodeMap attributes = node.getAttributes();
        // All five attributes are required. A missing one makes getNamedItem return null, and the
        // resulting NullPointerException escapes getTables.
        table.setId(attributes.getNamedItem(TABLE_ID).getNodeValue());
        table.setDefaultSortingColumn(attributes.getNamedItem("defaultSortingColumn").getNodeValue());
        table.setDefaultSortingOrder(attributes.getNamedItem("defaultSortingOrder").getNodeValue());
        table.setActionPath(attributes.getNamedItem("actionPath").getNodeValue());
        table.setDefaultColumnWidth(attributes.getNamedItem("defaultColumnWidth").getNodeValue());
        List<Column> columns = new ArrayList<Column>();
        if (node.hasChildNodes()) {
            NodeList columnNodeList = node.getChildNodes();

            for (int j = 0; j < columnNodeList.getLength(); j++) {

                // Whitespace text between columns has no children and is skipped. Any child node
                // that has children becomes a column, whatever its tag name.
                NodeList columnParams = columnNodeList.item(j).getChildNodes();
                if (columnParams.getLength() > 0) {
                    Column column = new Column();

                    HashMap<String, String> attributesMap = loadColumnAttributes(columnParams);
                    column.setColumnAttributesMap(attributesMap);

                    columns.add(column);
                }
            }
            // A table with no child nodes never gets setColumns called, so it keeps Table's own
            // default.
            table.setColumns(columns);
        }
        return table;
    }

    /**
     * Convert the matched node to attributes for Column
     * @param columnParams child nodes of a column node
     * @return Map<String,String> of column attributes keyed by attribute name
     */
    private static HashMap<String, String> loadColumnAttributes(NodeList columnParams) {

        HashMap<String, String> map = new HashMap<String, String>();
        for (int k = 0; k < columnParams.getLength(); k++) {
            Node n = columnParams.item(k);

            NodeList children = n.getChildNodes();

            for (int l = 0; l < children.getLength(); l++) {
                // The key is the parameter element's name and the value is its text. For example,
                // <width>40</width> gives width=40. For repeated names or multiple children, the
                // last value wins.
                map.put(n.getNodeName(), children.item(l).getNodeValue());
            }
        }
        return map;
    }

    /**
     * @param xmlContent is well formatted xml content.
     * @return list of @Nodes or null
     */
    protected NodeList getNodes(String xmlContent) {

        try {
            // Load input xml document
            Document document = XMLDocumentUtility.loadXml(xmlContent);
            // This matches "table" elements at any depth, in document order, not just the direct
            // children of the root.
            return document.getDocumentElement().getElementsByTagName(TABLE_TAG_NAME);
        } catch (Exception ex) {
            // If loading or parsing xml encountered any error then log exception with warn level and return null
            logger.warn("Failed to parse the table configuration file", ex);
            // Null signals a parse failure, and parse turns it into an empty map.
            return null;
        }
    }

}
