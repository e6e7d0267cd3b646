/*
 * Loads one process definition and its nodes by numeric id from a join of the jbpm node and
 * process definition tables. getDefinition builds a single query whose column list and order come
 * from the private enum and hands the rows to handleResultSet. handleResultSet fills one
 * ProcessDefinition and a map of nodes keyed by node id, then handleSupperState resolves the
 * super-state links inside that map. Parse and SQL errors are logged and returned as null.
 */
package com.sysavio.workflow.core.loader;

import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.NodeDefinition;
import com.sysavio.workflow.core.ProcessDefinition;
import com.sysavio.workflow.tools.DatabaseQuerier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DatabaseProcessDefinitionLoader extends ProcessDefinitionLoader{
	private final static Logger logger = Logger.getLogger(DatabaseProcessDefinitionLoader.class);

	protected DatabaseQuerier dbQuerier;
	public DatabaseProcessDefinitionLoader(CMSServer server) {
		dbQuerier = DatabaseQuerier.getQuerier(server);
	}

	@Override
	public ProcessDefinition getDefinition(String definitionId) {
		long id;
		try {
			// Only a parsed number is concatenated into the SQL below; an id such as "abc" returns
			// null here before any query runs.
			id = Long.parseLong(definitionId);
		} catch (NumberFormatException e) {
			logger.error("unable to retrieve processdefinition with Id "+ definitionId + ", " + e.getMessage());
			return null;
		}
		// The select list follows the enum's declaration order, so the columns arrive at the
		// 1-based positions the enum's getIndex values give; rows are sorted by node id ascending.
		String sqlStr = "select " + ProcessDefinitionEnum.getColumns() + " from "
				+ "jbpm_node JN join jbpm_processdefinition PD on (JN.processdefinition_ = PD.id_)"
				+ "where PD.id_ = " + id
				+ " order by " + ProcessDefinitionEnum.NID.toString() + " ASC";
		logger.debug(sqlStr);
		try {
			return handleResultSet(dbQuerier.query(sqlStr));
		} catch (SQLException e) {
			logger.error("unable to retrieve processdefinition with Id "+ definitionId + ", " + e.getMessage());
			return null;
		}
	}

	private ProcessDefinition handleResultSet(ResultSet rs) throws SQLException {
		// No rows means no definition, so the result is null rather than an empty
		// ProcessDefinition.
		if(!rs.isBeforeFirst()) return null;  
		ProcessDefinition definition = new ProcessDefinition();
		HashMap<Long, NodeDefinition> nodeList = new HashMap<Long, NodeDefinition>();
		while(rs.next()){
			Long p_id, n_id;
			String p_name, n_name;
			Integer p_version, p_type, n_resourceGrp;
			Long n_supperState;
			// Because of the join, every row repeats the same process columns, so the setters
			// below write the same values again on each row.
			p_id = rs.getLong(ProcessDefinitionEnum.PID.getIndex());
			p_name = rs.getString(ProcessDefinitionEnum.PNAME.getIndex());
			p_version = rs.getInt(ProcessDefinitionEnum.PVERSION.getIndex());
			p_type = rs.getInt(ProcessDefinitionEnum.PTYPE.getIndex());
			n_id = rs.getLong(ProcessDefinitionEnum.NID.getIndex());
			n_name = rs.getString(ProcessDefinitionEnum.NNAME.getIndex());
			n_resourceGrp = rs.getInt(ProcessDefinitionEnum.NGROUPID.getIndex());
			// getLong returns 0 for SQL NULL, which is why a node counts as having a super state
			// only when this value is above 0.
			n_supperState = rs.getLong(ProcessDefinitionEnum.NSUPERSTATE.getIndex());
			definition.setDefinitionId_(p_id);
			definition.setDefinitionName_(p_name);
			definition.setVersion(p_version);
			if(p_type == 2){ // type 2 marks an active process definition
				definition.setIsActive(true); 
			} else {
				definition.setIsActive(false);
			}
			NodeDefinition node = new NodeDefinition();
			node.setNodeId(n_id);
			node.setNodeName(n_name);
			node.setResourceGrp(n_resourceGrp);
			if(n_supperState > 0){
				node.setSuperStateId(n_supperState);
			}
			// Nodes are keyed by node id, so a repeated id would replace the earlier node.
			nodeList.put(n_id, node);
		}
		definition.setNodeList(nodeList);
		// This must run after setNodeList, because handleSupperState reads the map back through
		// the definition.
		handleSupperState(definition);
		return definition;
	}
	
	/**
	 * handle super state nodes
	 * @param definition
	 */
	private void handleSupperState(ProcessDefinition definition) {
		if(definition == null) return;
		Collection<NodeDefinition> nodes = definition.getNodeList().values();
		for(NodeDefinition node : nodes){
			Long superStateId = node.getSuperStateId();
			// A null id was never set; a 0 id has been cleared by an earlier pass of this loop.
			if(superStateId == null || superStateId == 0) continue;
			
			// The parent is looked up among the nodes of this same definition.
			NodeDefinition parentNode = definition.getNodeList().get(superStateId);
			// For example, if node 12 has super state 10 and node 10 has resource group 0, node
			// 12's link is reset to 0. If node 10 has group 3 instead, node 10 is flagged as a
			// super-state node.
			if(parentNode.getResourceGrp()==0){
				node.setSuperStateId(0L);
			}else{
				parentNode.setIsSuperStateNode(true);
			}
		}
	}

	/**
	 * Each constant pairs a JDBC column index with its SQL column expression. The indexes must
	 * stay equal to the declaration order, because getColumns emits the columns in values() order.
	 */
	private enum ProcessDefinitionEnum {
		PID(1, "PD.id_"),
		PNAME(2, "PD.name_"),
		PVERSION(3, "PD.version_"),
		PTYPE(4, "PD.processdefinitiontypeid"),
		NID(5, "JN.id_"), 
		NNAME(6, "JN.name_"),
		NGROUPID(7, "JN.resourcegroupid"),
		NSUPERSTATE(8, "JN.superstate_");
		
		private int index;
		private String columnName;
		private ProcessDefinitionEnum(int index, String columnName) {
			this.index = index;
			this.columnName = columnName;
		}
		
		public int getIndex() {
			return this.index;
		}
		
		public String toString(){
			return this.columnName;
		}
		
		/**
		 * The result is "PD.id_,PD.name_,...,JN.superstate_", with a comma only between entries.
		 */
		public static String getColumns(){
			String columns="";
			for(ProcessDefinitionEnum node : ProcessDefinitionEnum.values()){
				columns += (columns.isEmpty()) ? node.toString() : ("," + node.toString());
			}
			return columns;
		}
		
	}
}
