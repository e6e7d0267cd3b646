/*
 * Reads a work order's variables from JBPM_VARIABLEINSTANCE, where each row holds one variable
 * with several typed value columns. getVariables parses the id and queries the columns listed by
 * VariableEnum. handleDBResultset picks the value column from the first character of class_,
 * collects the variables by name and passes the map through handleListValues. A parse or query
 * error gives null, while no rows gives an empty list.
 */
package com.sysavio.workflow.core.loader;

import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.WorkOrderVariable;
import com.sysavio.workflow.core.WorkOrderVariableList;
import com.sysavio.workflow.tools.DatabaseQuerier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LegacyDatabaseVariableLoader extends VariableLoader{
	private static Logger logger = Logger.getLogger(LegacyDatabaseVariableLoader.class);
	protected DatabaseQuerier dbQuerier;
	public LegacyDatabaseVariableLoader(CMSServer server) {
		dbQuerier = DatabaseQuerier.getQuerier(server);
	}
	
	@Override
	public WorkOrderVariableList getVariables(String workorderId) {
		long id;
		try {
			id = Long.parseLong(workorderId);
		} catch (NumberFormatException e) {
			logger.error("unable to retrieve variable from database, " + e.getMessage());
			return null;
		}
		String queryStr = "SELECT " + VariableEnum.getColumns() + " FROM JBPM_VARIABLEINSTANCE WHERE PROCESSINSTANCE_ = "+ id;
		try {
			return handleDBResultset(dbQuerier.query(queryStr));
		} catch (SQLException e) {
			logger.error("unable to retrieve variable from database, " + e.getMessage());
			return null;
		}
	}

	private WorkOrderVariableList handleDBResultset(ResultSet rs) throws SQLException {
		WorkOrderVariableList variableList = new WorkOrderVariableList();
		// No rows yields an empty list rather than null.
		if(!rs.isBeforeFirst()) return variableList;  
		Map<String,WorkOrderVariable> variables = new HashMap<String,WorkOrderVariable>();
		while(rs.next()){
			String value = "";
			String vName = rs.getString(VariableEnum.NAME_.getIndex());
			String class_ = rs.getString(VariableEnum.CLASS_.getIndex());
			// 'L' reads the long column and then the double column, 'D' reads the date column and
			// 'S' reads the string column. Any other letter leaves the value as "".
			switch(class_.toCharArray()[0]){
			case 'L': 
				// getLong and getDouble return 0 for SQL NULL. For example, longvalue_ 42 gives
				// "42", while longvalue_ 0 with doublevalue_ 2.5 gives "2.5". When both are 0 the
				// value is "", so a stored long of 0 is also reported as empty.
				if(rs.getLong(VariableEnum.LONGVALUE_.getIndex()) == 0){
					if(rs.getDouble(VariableEnum.DOUBLEVALUE_.getIndex()) == 0){
						value = "";
					} else {
						value = Double.toString(rs.getDouble(VariableEnum.DOUBLEVALUE_.getIndex()));
					}
				} else {
					value = Long.toString(rs.getLong(VariableEnum.LONGVALUE_.getIndex()));
				}
				break;
			case 'D':
				// A java.sql.Date prints in yyyy-mm-dd form.
				value = rs.getDate(VariableEnum.DATEVALUE_.getIndex()).toString();
				break;
			case 'S':
				value = rs.getString(VariableEnum.STRINGVALUE_.getIndex());
				break;
			}
			WorkOrderVariable variable = new WorkOrderVariable();
			variable.setVariableName(vName);
			variable.setVariableValue(value);
			// Variables are keyed by name, so a repeated name keeps the last row read.
			variables.put(vName, variable);
			logger.debug("variable name: "+ vName + ", value: "+ value);
		}
		handleListValues(variables);
		logger.debug(variables);
		variableList.setVariables(variables);
		return variableList;
	}

	/**
	 * Each constant holds a 1-based column index that must match its declaration position, since
	 * getColumns lists the columns in values() order.
	 */
	private enum VariableEnum {
		NAME_(1, "name_"),
		CLASS_(2, "class_"),
		BYTEVALUE_(3, "bytearrayvalue_"),
		DATEVALUE_(4, "datevalue_"),
		DOUBLEVALUE_(5, "doublevalue_"),
		LONGVALUE_(6, "longvalue_"),
		STRINGVALUE_(7, "stringvalue_");

		private int index;
		private String columnName;
		private VariableEnum(int index, String columnName) {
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
		 * The result is "name_,class_,...,stringvalue_", with commas only between entries.
		 */
		public static String getColumns(){
			String columns="";
			for(VariableEnum var : VariableEnum.values()){
				columns += (columns.isEmpty()) ? var.toString() : ("," + var.toString());
			}
			return columns;
		}
		
	}
}
