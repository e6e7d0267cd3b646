/*
 * Finds work orders in the jbpm process-instance tables. getWorkorderIds returns the instances
 * whose 'titleId' variable equals the given number, together with the sub-instances whose
 * superprocesstoken_ is the root token of such an instance, newest first. getWorkorderDetails
 * reads one instance's status name and definition id. Both parse the incoming id to a number
 * before building SQL and log failures instead of throwing them.
 */
package com.sysavio.workflow.core.loader;

import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.WorkOrder;
import com.sysavio.workflow.core.WorkOrderStatus;
import com.sysavio.workflow.tools.DatabaseQuerier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DatabaseWorkorderDetailLoader extends WorkorderDetailLoader{
	private final static Logger logger = Logger.getLogger(DatabaseWorkorderDetailLoader.class);
	private DatabaseQuerier dbQuerier;
	
	protected DatabaseWorkorderDetailLoader(CMSServer server){
		dbQuerier = DatabaseQuerier.getQuerier(server);
	}
	
	@Override
	public List<String> getWorkorderIds(String titleId) {
		String titleValue;
		try {
			// The round trip through Long rejects non-numbers with an empty list and normalizes
			// the text, so "007" is compared as 7.
			titleValue = String.valueOf(Long.parseLong(titleId));
		} catch (NumberFormatException e) {
			return new ArrayList<String>();
		}
		// The first branch selects the title's own instances and the second selects their child
		// instances. UNION drops repeated (id, createdate) pairs, and the outer select sorts by
		// createdate descending.
		String sqlStr = "select id_ from (  "
				+ "(select PI.id_, PI.createdate from jbpm_processinstance PI  "
				+ "join jbpm_processdefinition PD on (PI.processdefinition_ = PD.id_) "
				+ "  join jbpm_variableinstance VI on (VI.processinstance_ = PI.id_)" 
				+ "  where VI.name_ = 'titleId' and VI.STRINGVALUE_ =   " + titleValue + " ) "
				+ "  union " 
				+ " (select PIs.id_, PIs.createdate from jbpm_processinstance PIs where PIs.superprocesstoken_ in("
				+ " "
				+ "  "
				+ "select roottoken_ from jbpm_processinstance PI " 
				+ "  join jbpm_processdefinition PD on (PI.processdefinition_ = PD.id_) "
				+ "  join jbpm_variableinstance VI on (VI.processinstance_ = PI.id_) " 
				+ " "
				+ "   where VI.name_ = 'titleId' and VI.STRINGVALUE_ =  " + titleValue + " " 
				+ " ))   "
				+ "  )order by createdate DESC ";
				
		ResultSet rs = dbQuerier.query(sqlStr);
		ArrayList<String> workorderIdList = new ArrayList<String>();
		try{
			// A null result set and an empty one both give an empty list.
			if(rs ==  null || !rs.isBeforeFirst()) return workorderIdList;
			
			while(rs.next()){
				Long pid = rs.getLong(1);
				workorderIdList.add(String.valueOf(pid));
			}
		}catch(SQLException e){
			// On a SQL error while reading, the ids collected so far are still returned.
			logger.error("fail to retrieve workorder ids, " + e.getMessage(), e);
		}
		return workorderIdList;
	}

	@Override
	public WorkOrder getWorkorderDetails(String workorderId) {
		long id;
		try {
			id = Long.parseLong(workorderId);
		} catch (NumberFormatException e) {
			logger.error("fail to retrieve workorder info, " + e.getMessage());
			return null;
		}
		String queryStr = "SELECT " + WorkOrderDetailEnum.getColumns() + " FROM JBPM_PROCESSINSTANCE PI JOIN TTV_PROCESSSTATUS PS on (PS.PROCESSSTATUSID = PI.OPERATIONALPROCESSSTATUSID) WHERE ID_ = "+ id;
		logger.debug(queryStr);
		WorkOrder workorder = null;
		try {
			ResultSet rs = dbQuerier.query(queryStr);
			// A new WorkOrder is created for each row, so if several rows match, the last one is
			// kept. Its id comes from the caller's string, not from the row.
			if(rs.isBeforeFirst()){
				while(rs.next()){
					workorder = new WorkOrder(Long.valueOf(workorderId));
					// The NAME text must exactly equal a WorkOrderStatus constant name, because
					// Enum.valueOf accepts nothing else.
					workorder.setStatus(WorkOrderStatus.valueOf(rs.getString(WorkOrderDetailEnum.STATUS_.getIndex())));
					workorder.setDefinitionId(rs.getInt(WorkOrderDetailEnum.PROCESSDEFINITION_ID.getIndex()));
				}
			}
		} catch (SQLException e) {
			logger.error("fail to retrieve workorder info, " + e.getMessage());
		}
		// The result is null when no row matched or the query failed.
		return workorder;
	}
	
	private enum WorkOrderDetailEnum {
		STATUS_(1,"NAME"), 
		PARENT_WORKORDER_ID(2,"SUPERPROCESSTOKEN_"),
		PROCESSDEFINITION_ID(3, "PROCESSDEFINITION_");

		private int index;
		private String columnName;
		private WorkOrderDetailEnum(int index, String columnName) {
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
		 * The result is "NAME,SUPERPROCESSTOKEN_,PROCESSDEFINITION_", in the same order as the
		 * enum's indexes.
		 */
		public static String getColumns(){
			String columns="";
			for(WorkOrderDetailEnum node : WorkOrderDetailEnum.values()){
				columns += (columns.isEmpty()) ? node.toString() : ("," + node.toString());
			}
			return columns;
		}
		
	}
}
