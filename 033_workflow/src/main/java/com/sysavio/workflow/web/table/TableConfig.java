/*
 * Builds Table objects from an XML configuration file through one lazily created shared instance.
 * getTable parses the whole file on every call, maps each table element by its id attribute, picks
 * the requested table and hands it to TableExtensionBuilder, which swaps extension columns for
 * loaded ones. Each table element supplies five attributes, and each child element that has
 * children becomes a Column whose attributes come from its sub-elements. Parse failures are logged
 * and yield no tables, so the lookup then returns null.
 */
package com.sysavio.workflow.web.table;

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

public class TableConfig implements Serializable
{
	private static TableConfig tableCofig = null;

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(TableConfig.class);

	private static String TABLE_TAG_NAME = "table";

	private static String TABLE_ID = "id";

	private static final String DEFAULT_SORTING_COLUMN_NAME = "defaultSortingColumn";

	private static final String DEFAULT_SORTING_ORDER = "defaultSortingOrder";

	private static final String ACTION_PATH = "actionPath";

	private static final String DEFAULT_COLUMN_WIDTH = "defaultColumnWidth";

	private TableConfig()
	{}

	/**
	 * Synchronized so that concurrent first calls create only one instance. The class has no
	 * instance fields, so one object serves all callers.
	 */
	public static synchronized TableConfig getInstance()
	{
		if (tableCofig == null)
		{
			tableCofig = new TableConfig();
		}
		return tableCofig;
	}

	public Table getTable(String tableId, File tableConfigFile)
	{
		return getTable(tableId, tableConfigFile, null);
	}

	/**
	 * The file is parsed again on each call, with nothing cached. An unknown tableId gives null,
	 * which buildTable ignores. A null runtimeProperties is replaced by an empty map inside
	 * buildTable.
	 */
	public Table getTable(String tableId, File tableConfigFile, Map<String, String> runtimeProperties)
	{
		Map<String, Table> tables = getTables(tableConfigFile);
		Table table = tables.get(tableId);

		// now check for table-extensions and expand as necessary.
		TableExtensionBuilder extensionBuilder = new TableExtensionBuilder();
		extensionBuilder.buildTable(table, runtimeProperties);
		
		return table;
	}

	private Map<String, Table> getTables(File tableConfigFile)
	{
		Map<String, Table> tables = new HashMap<String, Table>();
		NodeList nodes = getNodes(tableConfigFile);

		if (nodes == null)
		{
			return tables;
		}

		for (int i = 0; i < nodes.getLength(); i++)
		{
			Table table = getTable(nodes.item(i));
			// A later table element with the same id replaces an earlier one in the map.
			tables.put(table.getId(), table);
		}

		for (String tableId : tables.keySet())
		{
			logger.debug("Table Name-->" + tableId);
			for (Column column : tables.get(tableId).getColumns())
			{
				logger.debug("maps-->" + column.getColumnAttributesMap());
			}

		}

		return tables;
	}

	private NodeList getNodes(File tableConfigFile)
	{
		NodeList nodes = null;

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			Document document = factory.newDocumentBuilder().parse(tableConfigFile);

			// getElementsByTagName searches all descendants of the root, so table elements at any
			// depth are collected in document order.
			nodes = document.getDocumentElement().getElementsByTagName(TABLE_TAG_NAME);
		}
		catch (Exception e)
		{
			// Any failure, such as a missing file or malformed XML, is logged as a warning and
			// leaves nodes null. getTables turns that null into an empty map.
			logger.warn("Failed to read the table configuration file", e);
		}

		return nodes;
	}

	private Table getTable(Node node)
	{
		Table table = new Table();

		NamedNodeMap attributes = node.getAttributes();

		// All five attributes are required. For a missing one, getNamedItem returns null and the
		// getNodeValue call throws NullPointerException, which nothing here catches.
		table.setId(attributes.getNamedItem(TABLE_ID).getNodeValue());
		table.setDefaultSortingColumn(attributes.getNamedItem(DEFAULT_SORTING_COLUMN_NAME).getNodeValue());
		table.setDefaultSortingOrder(attributes.getNamedItem(DEFAULT_SORTING_ORDER).getNodeValue());
		table.setActionPath(attributes.getNamedItem(ACTION_PATH).getNodeValue());
		table.setDefaultColumnWidth(attributes.getNamedItem(DEFAULT_COLUMN_WIDTH).getNodeValue());

		List<Column> columns = new ArrayList<Column>();

		// A table element with no children keeps Table's initial empty column list.
		if (node.hasChildNodes())
		{
			NodeList columnNodeList = node.getChildNodes();

			for (int j = 0; j < columnNodeList.getLength(); j++)
			{
				NodeList columnParams = columnNodeList.item(j).getChildNodes();
				// Only children that have children of their own become columns. Whitespace text
				// nodes between column elements have none and are skipped.
				if (columnParams.getLength() > 0)
				{
					Column column = new Column();
					HashMap<String, String> map = new HashMap<String, String>();
					for (int k = 0; k < columnParams.getLength(); k++)
					{
						Node n = columnParams.item(k);
						NodeList children = n.getChildNodes();

						// Each sub-element's child values are stored under the sub-element's name,
						// and with several children the last one wins. Example: <Width>50%</Width>
						// stores "Width" -> "50%". Whitespace text nodes among the sub-elements
						// have no children and add nothing.
						for (int l = 0; l < children.getLength(); l++)
						{
							map.put(n.getNodeName(), children.item(l).getNodeValue());
						}
					}
					column.setColumnAttributesMap(map);

					columns.add(column);
				}
			}

			table.setColumns(columns);
		}

		return table;
	}
}
