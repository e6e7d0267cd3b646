/*
 * Reads a work order's variables from the JSON in the VARS column of the TTV_TOKEN rows whose
 * PROCESSID matches. Each row's JSON is parsed by JSONConverter, and each top-level key becomes a
 * variable whose text is the "value" entry of that key's nested map. A bad id or a SQL error gives
 * null, while no rows gives an empty list.
 */
package com.sysavio.workflow.core.loader;

import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.WorkOrderVariable;
import com.sysavio.workflow.core.WorkOrderVariableList;
import com.sysavio.workflow.log.file.JSONConverter;
import com.sysavio.workflow.tools.DatabaseQuerier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class DatabaseVariableLoader extends VariableLoader{
	private static Logger logger = Logger.getLogger(DatabaseVariableLoader.class);
	protected DatabaseQuerier dbQuerier;
	public DatabaseVariableLoader(CMSServer server) {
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
		String queryStr = "SELECT VARS FROM TTV_TOKEN WHERE PROCESSID = "+ id;
		try {
			return handleDBResultset(dbQuerier.query(queryStr), workorderId);
		} catch (SQLException e) {
			logger.error("unable to retrieve variable from database, " + e.getMessage());
			return null;
		}
	}

	private WorkOrderVariableList handleDBResultset(ResultSet rs, String workorderId) throws SQLException {
		WorkOrderVariableList variableList = new WorkOrderVariableList();
		// No rows yields an empty list, not null, unlike a parse or query failure.
		if(!rs.isBeforeFirst()) return variableList;  
		Map<String,WorkOrderVariable> variables = new HashMap<String,WorkOrderVariable>();
		while(rs.next()){
			String varJson = rs.getString("VARS");
			Map <String, Object> vars = JSONConverter.read(varJson);
			for(Iterator<String> it = vars.keySet().iterator(); it.hasNext();){
				WorkOrderVariable variable = new WorkOrderVariable();
				String vName = it.next();
				// Each key must map to a nested map, and its "value" entry is taken. Concatenating
				// with "" turns a null value into the text "null".
				Object value = ((Map)vars.get(vName)).get("value");
				variable.setVariableName(vName);
				variable.setVariableValue(value+"");
				// All rows share one map, so a name seen in a later row replaces the earlier
				// variable.
				variables.put(vName, variable);
				logger.debug("variable name: "+ vName + ", value: "+ value);
			}
		}
		// The inherited handleListValues runs over the complete map before it is stored in the
		// list.
		handleListValues(variables);
		logger.debug(variables);
		variableList.setVariables(variables);
		return variableList;
	}
}
