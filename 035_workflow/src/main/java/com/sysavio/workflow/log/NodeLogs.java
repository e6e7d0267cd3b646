package com.sysavio.workflow.log;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.NodeVisitor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.NodeLog;

/**
 * Class used to convert JBPM node logs from a native query to NodeLog JBPM objects
 */
public class NodeLogs {
	
	/**
	 * Returns a list of NodeLog objects constructed using value in resultset
	 * @param process Workflow containing node executed at that timestamp
	 * @param resultset Rows of the native query, each row an Object[]
	 * @return
	 */
	public static List<NodeLog> from(WorkflowProcess process, List<?> resultset) {
		List<NodeLog> list = new ArrayList<NodeLog>();
		if (resultset == null || resultset.isEmpty())
			return list;
		Iterator<?> rows = resultset.iterator();
		Object[] row;
		while (rows.hasNext()) {
			row = (Object[])rows.next();
			list.add(fromRow(process, row));
		}
		return list;
	}

	private static NodeLog fromRow(WorkflowProcess process, Object[] row) {
		// Fixed column positions of the native query: 0 id, 3 date, 4 token id, 9 node id, 10
		// enter, 11 leave. Reading through Number accepts any numeric column type.
		Long id = longValue(row[0]);
		CustomToken token = process.findToken(longValue(row[4]));
		Node node = findNode(process.getProcessDefinition(), longValue(row[9]));
		
		// row[3] is the log's own date, separate from the enter and leave times.
		return createNodeLog(id, (Date)row[3], token, node, (Date)row[10], (Date)row[11]);
	}


	/**
	 * Finds the node with the given id in the template
	 * @param template JBPM workflow template
	 * @param id JBPM node id
	 * @return
	 */
	private static Node findNode(WorkflowTemplate template, Long id) {
		NodeFinder finder = new NodeFinder();
		finder.id = id;
		template.breadthFirstTraversal(finder);
		// null when no node in the template has the id.
		return finder.target;
	}


	/**
	 * Creates the node log, setting its id through reflection
	 * @param id
	 * @param date
	 * @param token
	 * @param node
	 * @param enter
	 * @param leave
	 * @return
	 */
	private static NodeLog createNodeLog(Long id, Date date, Token token, Node node, Date enter, Date leave) {
		NodeLog nodelog = new NodeLog(node, enter, leave);
		try {
			// The id is declared on NodeLog's superclass and set by reflection. A missing field or
			// denied access becomes a RuntimeException.
			Field field = NodeLog.class.getSuperclass().getDeclaredField("id");
			field.setAccessible(true);
			field.set(nodelog, id);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} 
		nodelog.setToken(token);
		nodelog.setDate(date);
		return nodelog;
	}


	private static long longValue(Object obj) {
		return ((Number)obj).longValue();
	}
	
	static class NodeFinder implements NodeVisitor {
		Long id;
		Node target = null;
		@Override
		public void visit(Node node) {
			// id is unboxed, so this compares values, not references. Traversal continues, so the
			// last matching node wins.
			if (node.getId() == id) {
				target = node;
			}
		}
	}
	

}
