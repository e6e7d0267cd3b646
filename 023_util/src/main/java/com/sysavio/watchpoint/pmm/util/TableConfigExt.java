/*
 * Builds Table objects from an XML table configuration file and localizes their column headers. A
 * public getTable call parses the whole file into a map keyed by each table element's id and picks
 * the requested table. It then replaces each column's ColumnName key with message text and passes
 * the table and any runtime properties to TableExtensionBuilder. Each table element becomes a
 * Table whose columns come from its element children, and each column holds a map from child
 * element name to text. getInstance hands out one shared instance, which creates its message
 * helper lazily on first use.
 */
package com.sysavio.watchpoint.pmm.util;

import com.ericsson.neptune.i18n.I18nLocaleUtil;
import com.sysavio.workflow.web.table.Column;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableExtensionBuilder;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableConfigExt implements Serializable {
    public static final String USERS_SEARCH_TABLE = "UsersSearchTable";
    public static final String PARTNER_USER_LIST_TABLE = "PartnerUserListTable";

    private static TableConfigExt tableConfig;

    /**
     * <p>
     * Provides the serialVersionUID for serialization.
     * </p>
     */
    private static final long serialVersionUID = 1L;

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(TableConfigExt.class);

    private static final String TABLE_TAG_NAME = "table";

    private static final String TABLE_ID = "id";

    private LocalizedMessageUtil localizedMessageUtil;

    private static final String TABLE_CONFIG_PROPERTIES_FILE = "table-config_en_US";

    private static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";

    private static final String PMM_CONFIG_DIR = "pmm";

    /**
     * Resolved once, at class load, from the product directory system property. For example, a
     * value of /opt/prod gives /opt/prod/conf/pmm on a Unix-style file system. This is the folder
     * searched for the external table-config bundle.
     */
    public static final String EXTERNAL_PATH = System.getProperty(PRODUCT_DIR) + File.separator
            + "conf"
            + File.separator
            + PMM_CONFIG_DIR;

    /**
     * @return the singleton instance of this class.
     */
    public static synchronized TableConfigExt getInstance() {
        // Synchronized so that concurrent first calls create only one instance.
        if (tableConfig == null) {
            tableConfig = new TableConfigExt();
        }
        return tableConfig;
    }

    public Table getTable(String tableId, File tableConfigFile) {
        // Passes no runtime properties to the extension builder.
        return getTable(tableId, tableConfigFile, null);
    }

    private LocalizedMessageUtil getLocalizedMessageUtil() {
        // Created on first use and then reused for every later lookup by this instance.
        if (localizedMessageUtil == null) {
            localizedMessageUtil = new LocalizedMessageUtil("table-config");
        }
        return localizedMessageUtil;
    }

    public Table getTable(String tableId, File tableConfigFile, Map<String, String> runtimeProperties) {
        // The file is read and parsed again on every call, and tableId must match the id attribute
        // of one of its table elements.
        Map<String, Table> tables = getTables(tableConfigFile);
        Table table = tables.get(tableId);
        LocalizedMessageUtil messageUtil = getLocalizedMessageUtil();
        ResourceBundle bundle = messageUtil.getExternalResourceBundle(EXTERNAL_PATH,
                TABLE_CONFIG_PROPERTIES_FILE);
        table.getColumns().forEach(c -> {
            String nameKey = c.getColumnAttribute("ColumnName");
            if (nameKey != null) {
                String localizedName;
                // The external bundle is used only when it was found and the current locale equals
                // the default locale. Otherwise the key is looked up through the regular message
                // source.
                if (bundle != null && I18nLocaleUtil.getDefaultLocale().equals(LocalizedMessageUtil.getLocale())) {
                    localizedName = messageUtil.getMessageValueFromExternalResource(bundle, nameKey);
                } else {
                    localizedName = messageUtil.getMessageValue(nameKey);
                }
                // Overwrites the key in place, so the returned table carries display text rather
                // than the key.
                c.setColumnAttribute("ColumnName", localizedName);
            }
        });
        TableExtensionBuilder extensionBuilder = new TableExtensionBuilder();
        extensionBuilder.buildTable(table, runtimeProperties);
        return table;
    }

    private Map<String, Table> getTables(File tableConfigFile) {
        Map<String, Table> tables = new HashMap<>();

        NodeList nodes = getNodes(tableConfigFile);
        // A null list means the file could not be parsed, which leaves the map empty.
        if (nodes != null) {

            for (int i = 0; i < nodes.getLength(); i++) {
                Table table = getTable(nodes.item(i));
                // When two table elements share an id, the later one replaces the earlier one.
                tables.put(table.getId(), table);
            }
            if (logger.isDebugEnabled()) {
                tables.keySet().forEach(tableId -> {
                    logger.debug("Table Name-->" + tableId);
                    tables.get(tableId).getColumns().forEach(column -> {
                        logger.debug("maps-->" + column.getColumnAttributesMap());
                    });
                });
            }
        }
        return tables;
    }
    private NodeList getNodes(File tableConfigFile) {
        NodeList nodes = null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the configuration file
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(tableConfigFile);
            // getElementsByTagName matches table elements at any depth below the root, in document
            // order.
            nodes = document.getDocumentElement().getElementsByTagName(TABLE_TAG_NAME);
        } catch (Exception e) {
            // Any parse or I/O error is logged and turned into a null result rather than thrown.
            logger.warn("Failed to read the table configuration file", e);
        }

        return nodes;
    }

    private String getNodeValue(NamedNodeMap attributes, String name) {
        // The attribute must be present, since getNamedItem returns null for a missing one.
        return attributes.getNamedItem(name).getNodeValue();
    }

    private Table getTable(Node node) {
        Table table = new Table();
        //To get the table attribute for each id.
        NamedNodeMap attributes = node.getAttributes();
        table.setId(attributes.getNamedItem(TABLE_ID).getNodeValue());
        table.setDefaultSortingColumn(getNodeValue(attributes, "defaultSortingColumn"));
        table.setDefaultSortingOrder(getNodeValue(attributes, "defaultSortingOrder"));
        table.setActionPath(getNodeValue(attributes, "actionPath"));
        table.setDefaultColumnWidth(getNodeValue(attributes, "defaultColumnWidth"));
        //checking if child node exists for a parent.
        ArrayList<Column> columns = new ArrayList<>();

        if (node.hasChildNodes()) {

            NodeList columnNodeList = node.getChildNodes();
            //Iterating though the child node of a node
            for (int j = 0; j < columnNodeList.getLength(); j++) {
                NodeList columnParams = columnNodeList.item(j).getChildNodes();
                // Whitespace text nodes between column elements have no children, so this check
                // skips them and only elements with content become columns.
                if (columnParams.getLength() > 0) {
                    Column column = new Column();
                    HashMap<String, String> map = new HashMap<>();
                    //To iterate the children
                    for (int k = 0; k < columnParams.getLength(); k++) {
                        Node n = columnParams.item(k);
                        NodeList children = n.getChildNodes();
                        for (int l = 0; l < children.getLength(); l++) {
                            // Each child element of a column is stored under its element name with
                            // its text. For example, <ColumnName>user.name</ColumnName> maps
                            // ColumnName to user.name. If an element holds several child nodes,
                            // the last one's value wins.
                            map.put(n.getNodeName(), children.item(l).getNodeValue());
                        }
                    }
                    //To create a column for each node.
                    column.setColumnAttributesMap(map);
                    columns.add(column);
                }
            }
            // Columns are set only when the table element has child nodes.
            table.setColumns(columns);
        }
        return table;
    }
}
