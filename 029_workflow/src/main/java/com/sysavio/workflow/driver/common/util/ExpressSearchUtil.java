/*
 * Builds and runs native SQL over the process-instance, token, definition, node and
 * variable-instance tables to answer a paged process search and its total count. expressSearch
 * splits the criteria's parameters into where and sort groups, for plain columns and for variable
 * instances, and then runs buildExpressQuery in two modes. The first query returns root tokens for
 * one page, and fillResults turns those rows into WFSearchResult objects. Batched follow-up
 * queries add branch tokens under those roots, and fillVariables then attaches variable rows. The
 * pid map filled by the first query is what every later query reads, so that order must be kept.
 */
package com.sysavio.workflow.driver.common.util;

import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFToken;
import com.sysavio.workflow.core.WFVariable;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

/**
 * Holds no per-call state besides the logger; the one eager instance is shared, and every list and
 * map lives inside a single call.
 */
public class ExpressSearchUtil {

	private static ExpressSearchUtil instance = new ExpressSearchUtil();

	private static final Logger logger = Logger.getLogger(ExpressSearchUtil.class);

	private ExpressSearchUtil() {}

	public static ExpressSearchUtil getInstance() {
		return instance;
	}
	
	/**
	 * Runs the page query, the branch queries and the variable queries on the caller's session,
	 * and returns the page's processes in row order.
	 */
	public List<WFSearchResult> expressSearch(SearchCriteria searchCriteria, Session session) {
		// Collect suitable Search/Sort Parameters
		
		List<SearchParameterBase> searchParameters = searchCriteria.getSearchList();
		List<SearchParameterBase> whereParameters = new ArrayList<SearchParameterBase>(); // exclude JBPM_VARIABLEINSTANCE
		List<SearchParameterBase> whereVariableParameters = new ArrayList<SearchParameterBase>(); // JBPM_VARIABLEINSTANCE
		List<SearchParameterBase> sortParameters = new ArrayList<SearchParameterBase>(); // exclude JBPM_VARIABLEINSTANCE
		List<SearchParameterBase> sortVariableParameters = new ArrayList<SearchParameterBase>(); // JBPM_VARIABLEINSTANCE

		// lists the current parameter is added to
		List<SearchParameterBase> sortList = null;
		List<SearchParameterBase> whereList = null;
		
		// Each parameter lands in at most one list. A SortParameter goes to its group's sort list,
		// and any other parameter goes to its group's where list, but only when it carries a
		// partial where clause.
		for (SearchParameterBase param : searchParameters) {
			if (param.isVarInstance()) {
				sortList = sortVariableParameters;
				whereList = whereVariableParameters;
			} else {
				sortList = sortParameters;	
				whereList = whereParameters;
			}

			if (param instanceof SortParameter) {
				sortList.add(param);
			} else {
				if (param.getPartialWhereClause() != null) {
					whereList.add(param);
				}
			}
		}

		// Execute query and prepare resulting objects with minimal data;
		// based on results, compile list of child pids, if there is any
		List<WFSearchResult> processes = new ArrayList<WFSearchResult>();

		// Map to store available parent pids
		Map<Long, WFSearchResult> parentPidMap = new HashMap<Long, WFSearchResult>();

		// Passing null parent ids selects only tokens with no parent and applies RNUM paging.
		// fillResults sees an empty map here, so it creates one result per new process and records
		// it in parentPidMap.
		String queryString = buildExpressQuery(searchCriteria, whereParameters,
				sortParameters, whereVariableParameters, sortVariableParameters, false, null);

		logger.debug("Executing search query:"+ queryString);

		
		if (queryString != null) {
			fillResults(session, queryString, processes, parentPidMap);
		}

		logger.debug("Search Result:"+ processes.size() + " Processes");

		// Map to store available child pids
		Map<Long, WFSearchResult> allPidMap = new HashMap<Long, WFSearchResult>();

		// Add available processes to the map
		allPidMap.putAll(parentPidMap);
		
		// break it up in multiple queries when required.
		// ORA-01795: maximum number of expressions in a list is 1000
		final int ORA_01795_LIMIT = 1000;

		// Parent ids are joined into a comma list and flushed every 1000 ids. For example, 2500
		// parents give branch queries of 1000, 1000 and 500 ids, the last one run after the loop.
		int pidCount = 0;
		StringBuilder pids = new StringBuilder();

		// Query for Branches (associated with parent processes in the first query result)
		// only when parent pids are available.

		Iterator<Long> pPidItr = parentPidMap.keySet().iterator();
		while (pPidItr.hasNext()) {

			if (pids.length() > 0) {
				pids.append(", ");
			}

			pids.append(pPidItr.next());
			pidCount++;
			if (pidCount >= ORA_01795_LIMIT) {
				// With parent ids the builder restricts the query to those pids, requires
				// t.parent_ to be non-null and skips paging, so every branch token of the page's
				// processes is returned.
				queryString = buildExpressQuery(searchCriteria, whereParameters,
						sortParameters, whereVariableParameters, sortVariableParameters, false, pids.toString());
				logger.debug("Executing search query for branches:"+ queryString);

				if (queryString != null) {
					// The map is non-empty here, so fillResults works at level 2. It hangs each
					// row under its process's root token and creates no new result.
					fillResults(session, queryString, processes, allPidMap);
				}
				logger.debug("Search Result:"+ processes.size() + " Processes (including branches)");
				pids.delete(0, pids.length());
				pidCount = 0;
			}
		}

		// Runs the remaining ids below the limit; nothing runs when the first query found no
		// processes.
		if (pids.length() > 0) {
			queryString = buildExpressQuery(searchCriteria, whereParameters,
					sortParameters, whereVariableParameters, sortVariableParameters, false, pids.toString());
			logger.debug("Executing search query for branches:"+ queryString);

			if (queryString != null) {
				fillResults(session, queryString, processes, allPidMap);
			}
			logger.debug("Search Result:"+ processes.size() + " Processes (including branches)");
		}

		// Query for variables 
		pidCount = 0;
		pids = new StringBuilder();

		// Level-2 filling adds no map entries, so this map holds exactly the page's processes, and
		// each of them gets its variables loaded in batches of up to 1000.
		Iterator<Long> itr = allPidMap.keySet().iterator();
		
		while (itr.hasNext()) {

			if (pids.length() > 0) {
				pids.append(", ");
			}

			pids.append(itr.next());
			pidCount++;
			if (pidCount >= ORA_01795_LIMIT) {
				fillVariables(pids.toString(), session, allPidMap);
				pids.delete(0, pids.length());
				pidCount = 0;
			}
		}

		if (pids.length() > 0) {
			fillVariables(pids.toString(), session, allPidMap);
		}

		return processes;
	}

	/**
	 * Assembles one SQL string that wraps an inner SELECT as BB. In count mode it selects distinct
	 * pids with no sort joins, paging or ordering. Otherwise it selects a row_number RNUM plus
	 * token and process columns, and optionally restricts the query to branches of the given
	 * parent ids.
	 */
	private String buildExpressQuery(SearchCriteria searchCriteria, 
			List<SearchParameterBase> whereParameters, 
			List<SearchParameterBase> sortParameters, 
			List<SearchParameterBase> whereVariableParameters,
			List<SearchParameterBase> sortVariableParameters, 
			boolean forCount, String parentIds) {

		StringBuilder query = new StringBuilder();

		// Set once a plain sort on "id" is seen, so p.id_ is not appended a second time as the
		// final tiebreaker.
		boolean sortByIdFound = false;
		boolean firstOrderBy = true;
		
		boolean accesslevelConditionfound = false;

		// Select
		query.append("select");
		if (forCount) {
			query.append(" count(*) as RCOUNT");
		} else {
			query.append(" *");
		}
		query.append(" from (");
		query.append(" SELECT");

		String orderByClause; 

		if (!forCount) {
			// RNUM numbers rows by the requested sorts; paging and the outer ORDER BY both rely on
			// it.
			query.append(" row_number() over (");
			query.append(" ORDER");
			query.append(" by ");
			int sortVarIndex = 0;
			
			// Variable sorts come first in the ORDER BY, with the i-th one read from alias v_s i,
			// which matches the V_s i table and join added further down.
			for (SearchParameterBase param : sortVariableParameters) {
								
				orderByClause = "";
				// NUMERIC reads LONGVALUE_, DATE reads DATEVALUE_, and STRING or any other type
				// reads STRINGVALUE_.
				switch (param.getFieldType()) {
				case NUMERIC:
					orderByClause = "v_s" + sortVarIndex + ".LONGVALUE_";
					break;
				case DATE:
					orderByClause = "v_s" + sortVarIndex + ".DATEVALUE_";
					break;
				case STRING:
					orderByClause = "v_s" + sortVarIndex + ".STRINGVALUE_";
					break;
				default:
					orderByClause = "v_s" + sortVarIndex + ".STRINGVALUE_";
				}
				sortVarIndex++;
						
				if (orderByClause.length() > 0) {
					query.append(firstOrderBy ? "" : ", ").append(orderByClause)
					.append((SortingOrder.DESCENDING.equals(param.getSortingOrder())) ? " DESC NULLS FIRST " : " ASC NULLS LAST ");
					firstOrderBy = false;
				}
			}
			

			for (SearchParameterBase param : sortParameters) {
				// TODO : should this be hard coded in each driver such a switch statement
				orderByClause = "";

				// Maps the search field names to columns; "workOrderTemplate" and
				// "processDefinition.name" both sort by d.name_.
				if ("id".equalsIgnoreCase(param.getFieldName())) {
					orderByClause = "p.id_";
					sortByIdFound = true;
				} else if ("start".equalsIgnoreCase(param.getFieldName())) {
					orderByClause = "p.start_";
				} else if ("end".equalsIgnoreCase(param.getFieldName())) {
					orderByClause = "p.end_";
				} else if ("workOrderTemplate".equalsIgnoreCase(param.getFieldName())) {
					orderByClause = "d.name_";
				} else if ("processDefinition.id".equalsIgnoreCase(param.getFieldName())) {
					orderByClause = "d.id_";
				} else if ("priority".equalsIgnoreCase(param.getFieldName())) {
					orderByClause = "p.processpriorityid";
				} else if ("status".equalsIgnoreCase(param.getFieldName())) {
					orderByClause = "p.operationalprocessstatusid";
				} else if ("requestedStatus".equalsIgnoreCase(param.getFieldName())) {
					orderByClause = "p.administrativeprocessstatusid";
				} else if ("rootToken.node.name".equalsIgnoreCase(param.getFieldName())) {
					orderByClause = "n.name_";
				} else if ("processDefinition.name".equalsIgnoreCase(param.getFieldName())) {
					orderByClause = "d.name_";
				} else {
					logger.debug("Missed out condition - " + param.getFieldName() + ", " + param.getSortingColumn());
					// An unknown sort field adds nothing to the ORDER BY and is only logged.
					continue;
				}

				if (orderByClause.length() > 0) {
					query.append(firstOrderBy ? "" : ", ").append(orderByClause)
					.append((SortingOrder.DESCENDING.equals(param.getSortingOrder())) ? " DESC NULLS LAST " : " ASC NULLS FIRST ");
					firstOrderBy = false;
				}
			}
			
			// p.id_ DESC is always a final tiebreaker unless the caller sorted by id. With no
			// sorts at all, it becomes the only ORDER BY term.
			if (!sortByIdFound) {
				query.append(firstOrderBy ? "" : ",")
				.append(" p.id_ DESC");
			}

			query.append(") as RNUM, p.id_ as P_ID, ");

			query.append("p.roottoken_ as RootTokenId, t.id_ as T_ID, t.parent_ as ParentT_Id, t.operationalstatus AS OperationalStatus, t.administrativestatus as AdministrativeStat, p.start_ as StartTime, p.end_ as EndTime,");
			// Concatenates name and version, so a definition named Intake at version 3 yields
			// "Intake - v3".
			query.append(" d.name_ || ' - v' || d.version_ as TemplateName, n.name_ as CurrentTask");
			

		} else {
			// Counting distinct pids keeps one row per process even when the variable joins repeat
			// rows.
			query.append(" DISTINCT p.id_ as P_ID ");
		}

		// From
		query.append(" FROM"
				+ " JBPM_TOKEN T, JBPM_PROCESSINSTANCE P, jbpm_processdefinition D, jbpm_node N");

		// Join for variable instance parameters
		for(int i = 0; i < whereVariableParameters.size(); i++) {
			// Each variable where-parameter gets its own alias V0, V1 and so on, so several
			// variable conditions can apply to the same process.
			query.append(", JBPM_VARIABLEINSTANCE V").append(i);
		}

		if ((!forCount) && (sortVariableParameters.size() > 0)) {
			for (int i = 0; i < sortVariableParameters.size(); i++) {
				query.append(", JBPM_VARIABLEINSTANCE V_s").append(i);
			}
		}

		// Where
		query.append(" WHERE t.processInstance_ = p.id_ AND d.id_ = p.processdefinition_ AND t.node_ = n.id_");

		// WHERE Joins for variable instance parameters
		for(int i = 0; i < whereVariableParameters.size(); i++) {
			SearchParameterBase param = whereVariableParameters.get(i);
			// The (+) markers make these outer joins, tying alias i to the process and putting the
			// name and value tests on that alias.
			query.append(" AND v").append(i).append(".processinstance_ (+)= p.id_ AND ");

			//A custom parameter was created for titleId. This checks for that parameter (WhereClause will be whatever is set in TitleKeysParameter
			if (param.getClass().getName().equalsIgnoreCase("com.sysavio.watchpoint.pmm.title.activity.TitleKeysParameter")
					&& param.getFieldName().equalsIgnoreCase("titleID")) {
				query.append(" (v").append(i).append(".name_ (+)= 'titleId' AND ");

				//whereClause will be something like VariableJoins.stringVal in ('XYZ' or VariableJoins.stringVal in ('XYZ','KLM','PQR') or VariableJoins.stringVal is not null
				String partWC = param.getPartialWhereClause();

				//This means its a search for any value (not null check)
				if (partWC.indexOf(".stringVal is not null") > 0) {
					query.append(" v").append(i).append(".STRINGVALUE_ IS NOT NULL ");
				} else {
					// The offset 15 is the length of ".stringVal in (". For example, "x.stringVal
					// in ('XYZ','KLM')" leaves "'XYZ','KLM'", which becomes IN ('XYZ','KLM'); a
					// single "'XYZ'" becomes = 'XYZ'.
					partWC = partWC.substring(partWC.indexOf(".stringVal in (") + 15); //Remove the part before the start of the list
					partWC = partWC.substring(0, partWC.indexOf(')')); //Remove the part from the end of the list on
					query.append(" v").append(i).append(".STRINGVALUE_ ");
					if (partWC.indexOf(',') > 0) {
						query.append("IN (").append(partWC).append(")");
					} else {
						query.append("= ").append(partWC);
					}
				}
				query.append(")");
			} else {
				query.append(" (v").append(i).append(".name_ (+)");

				//A field name containing {% is matched with LIKE
				if (param.getFieldName().contains("{%")) {
					// Field names holding "{%" are compared with LIKE after "{%" is replaced by
					// "[%". In both cases single quotes are doubled so the name stays inside its
					// literal.
					query.append("LIKE '").append(param.getFieldName().replace("{%", "[%").replace("'", "''"));
				} else {
					query.append("= '").append(param.getFieldName().replace("'", "''"));
				}

				query.append("' AND ");

				switch (param.getFieldType()) {
				case NUMERIC:
					query.append(" v").append(i).append(".LONGVALUE_ ").append(param.getPredicate());
					break;
				case DATE:
					query.append(" v").append(i).append(".DATEVALUE_ ").append(param.getPredicate());
					break;
				case STRING:
					// With ignoreCase the column is wrapped in lower(); the parameter's predicate
					// is appended unchanged in every case.
					query.append(param.getIgnoreCase() ? " lower(v" + i + ".STRINGVALUE_) " : " v" + i + ".STRINGVALUE_ ").append(param.getPredicate());
					break;
				default: 
					query.append(" v").append(i).append(".STRINGVALUE_ ").append(param.getPredicate());
				}
				query.append(")");
			}
		}

		// Join for ordering by variable instance parameters
		if (!forCount && sortVariableParameters.size() > 0) {
			for (int i = 0; i < sortVariableParameters.size(); i++) {
				SearchParameterBase param = sortVariableParameters.get(i);
				// Each sort variable is outer-joined by name, so processes lacking that variable
				// still appear, with a null sort value.
				query.append(" AND v_s").append(i).append(".processinstance_ (+)= p.id_ AND (v_s").append(i).append(".name_ (+)= '").append(param.getFieldName().replace("'", "''")).append("')");
			}
		}

		// For Parents (actually for pids of parents found in the FIRST query)
		if (parentIds != null) {
			query.append(" AND p.id_ IN (").append(parentIds).append(")");
		}

		// WHERE Joins for normal parameters
		query.append(" AND");
		// Without parent ids only root tokens are returned; with them only branch tokens are.
		query.append(" t.parent_ IS");
		if (parentIds != null) {
			query.append(" NOT");
		}
		query.append(" NULL");
		// Every query, count included, keeps only active processes whose definition type is 2.
		query.append(" AND d.processdefinitiontypeid = 2 AND p.isActive = 1");

		for (SearchParameterBase param : whereParameters) {
			// TODO : should this be hard coded in each driver such a switch statement
			if ("id".equalsIgnoreCase(param.getFieldName())) {
				query.append(" AND p.id_ ").append(param.getPredicate());
			} else if ("tokenId".equalsIgnoreCase(param.getFieldName())) {
				query.append(" AND t.id_ ").append(param.getPredicate());
			} else if ("start".equalsIgnoreCase(param.getFieldName())) {
				query.append(" AND p.start_ ").append(param.getPredicate());
			} else if ("end".equalsIgnoreCase(param.getFieldName())) {
				query.append(" AND p.end_ ").append(param.getPredicate());
			} else if ("processDefinition.id".equalsIgnoreCase(param.getFieldName())) {
				query.append(" AND d.id_ ").append(param.getPredicate());
			} else if ("priority".equalsIgnoreCase(param.getFieldName())) {
				query.append(" AND p.processpriorityid ").append(param.getPredicate());
			} else if ("status".equalsIgnoreCase(param.getFieldName())) {
				query.append(" AND p.operationalprocessstatusid ");
				// Only the part of the partial clause from "IN" onward is reused. For example, a
				// clause ending "IN (1, 2)" gives " AND p.operationalprocessstatusid IN (1, 2)".
				query.append(param.getPartialWhereClause().substring(param.getPartialWhereClause().indexOf("IN")));
			} else if ("requestedStatus".equalsIgnoreCase(param.getFieldName())) {
				query.append(" AND p.administrativeprocessstatusid ");
				query.append(param.getPartialWhereClause().substring(param.getPartialWhereClause().indexOf("IN")));
			} else if ("rootToken.node.name".equalsIgnoreCase(param.getFieldName())) {
				query.append(param.getIgnoreCase() && param.getFieldType() == SearchType.STRING ? " AND lower(n.name_) " : " AND n.name_ ").append(param.getPredicate());
			} else {
				// An unknown where field adds no condition, so it widens rather than narrows the
				// result, and it is only logged.
				logger.debug("Missed out condition - " + param.getFieldName() + ", " + param.getPartialWhereClause());
			}
		}

		query.append(") BB ");

		// Paging uses the starting record number as a zero-based offset. For example, start 20
		// with count 10 keeps RNUM 21 to 30; branch queries are never paged.
		if (!forCount && searchCriteria.getRecordsCount() > 0 && parentIds == null) { // In case of limits
			query.append("WHERE RNUM BETWEEN ").append(searchCriteria.getStartingRecordNumber() + 1)
			.append(" AND ")
			.append(searchCriteria.getStartingRecordNumber() + searchCriteria.getRecordsCount());
		}

		if (!forCount) {
			query.append(" ORDER BY RNUM");
		}

		return query.toString();
	}

	/**
	 * Reads one non-count query's rows into results. An empty map means top-level mode, where new
	 * processes are created. A non-empty map means branch mode, where rows become child tokens of
	 * processes already in the map.
	 */
	private void fillResults(Session session, String queryString,
			List<WFSearchResult> processes, Map<Long, WFSearchResult> pidMap) {

		int hierarchyLevel = 1; // parent's assumed to be the first level and hence others are in second level,
		// irrespective of actual multiple levels of depth.
		if (pidMap.size() == 0) {
			hierarchyLevel = 1;
		} else {
			hierarchyLevel = 2;
		}

		// The query must return all eleven aliases, which only the non-count form of
		// buildExpressQuery selects.
		SQLQuery query = session.createSQLQuery(queryString)
				.addScalar("RNUM", Hibernate.LONG)
				.addScalar("P_ID", Hibernate.LONG)
				.addScalar("RootTokenId", Hibernate.LONG)
				.addScalar("T_ID", Hibernate.LONG)
				.addScalar("ParentT_Id", Hibernate.LONG)
				.addScalar("OperationalStatus", Hibernate.LONG)
				.addScalar("AdministrativeStat", Hibernate.LONG)
				.addScalar("StartTime", Hibernate.TIMESTAMP)
				.addScalar("EndTime", Hibernate.TIMESTAMP)
				.addScalar("TemplateName", Hibernate.STRING)
				.addScalar("CurrentTask", Hibernate.STRING);

		query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

		@SuppressWarnings("unchecked")
		//Each row comes back as a Map keyed by the column aliases used in the select clause
		List<Object> results = query.list();

		List<Object[]> pendingTokens = new ArrayList<Object[]>();

		for (Object object : results) {
			Map row = (Map) object;

			WFSearchResult wfsr = null;
			long procId = (Long) row.get("P_ID");		
			// A hit here means either a process already created earlier in this list or, in branch
			// mode, the parent process for this branch row.
			wfsr = pidMap.get(procId);

			// At top level a new pid becomes a result whose token is the root token row, and it is
			// both returned and recorded in the map.
			if (wfsr == null && hierarchyLevel == 1) {
				wfsr = new WFSearchResult();
				wfsr.setProcessDefinitionName((String) row.get("TemplateName"));

				wfsr.setProcessId(procId);
				wfsr.setRootTokenId((Long) row.get("RootTokenId"));

				WFToken token = new WFToken();
				token.setAdministrativeStatus(((Long) row.get("AdministrativeStat")).intValue());
				token.setEndTime((Date) row.get("EndTime"));
				token.setNodeName((String) row.get("CurrentTask"));
				token.setOperationalStatus(((Long) row.get("OperationalStatus")).intValue());
				token.setStartTime((Date) row.get("StartTime"));
				token.setTokenId((Long) row.get("T_ID"));
				token.setProcessId(procId);

				wfsr.setToken(token);

				if (row.get("ParentT_Id") != null) {
					// This should never happen; the top level query only selects tokens without a parent.
					logger.error("Unexpected error - Parent Token Id is NULL for top level record!");
				}
				processes.add(wfsr);
				pidMap.put(procId, wfsr);
			} else {
				if (hierarchyLevel > 1) {
					WFToken rootToken = wfsr.getToken();
					// In branch mode the row's parent token is looked up under the process's root
					// token, so rows form a tree of any depth.
					long parentTokenId = (Long) row.get("ParentT_Id");
					WFToken parentToken = rootToken.getChildWithId(parentTokenId);

					WFToken token = new WFToken();
					token.setAdministrativeStatus(((Long) row.get("AdministrativeStat")).intValue());
					token.setEndTime((Date) row.get("EndTime"));
					token.setNodeName((String) row.get("CurrentTask"));
					token.setOperationalStatus(((Long) row.get("OperationalStatus")).intValue());
					token.setStartTime((Date) row.get("StartTime"));
					token.setTokenId((Long) row.get("T_ID"));
					token.setProcessId(procId);

					if (parentToken == null) {
						// A parent not built yet is queued with its root token, its parent id and
						// the new token, and it is retried after all rows have been read.
						pendingTokens.add(new Object[] {rootToken, parentTokenId, token});
					} else {
						parentToken.addChild(token);
					}
				} else {
					// At top level a repeated pid is skipped. It is only logged when no variable
					// join is present, since variable joins can legitimately repeat a process row.
					if (!queryString.contains(", JBPM_VARIABLEINSTANCE V")) {
						logger.error("Results did not come from DB in the order that code expected. Query : " + queryString);
					}
				}
			}
		}

		// Branch tokens whose parent row came later are attached once the parent is present
		boolean attached = true;
		// Repeats passes while a pass attached something. For example, a grandchild queued before
		// its parent's row waits until that parent is attached in an earlier pass, then joins it.
		while (attached && !pendingTokens.isEmpty()) {
			attached = false;
			for (Iterator<Object[]> it = pendingTokens.iterator(); it.hasNext();) {
				Object[] pending = it.next();
				WFToken parentToken = ((WFToken) pending[0]).getChildWithId((Long) pending[1]);
				if (parentToken != null) {
					parentToken.addChild((WFToken) pending[2]);
					it.remove();
					attached = true;
				}
			}
		}
		// Tokens still queued stay unattached, and only their number is logged.
		if (!pendingTokens.isEmpty()) {
			logger.error("Parent token not found for " + pendingTokens.size() + " branch tokens. Query : " + queryString);
		}

	}

	/**
	 * Loads the variable rows for one comma list of pids and adds each row as a one-value
	 * WFVariable to its process's result.
	 */
	private void fillVariables(String pids, Session session, Map<Long, WFSearchResult> pidMap) {

		// An empty id list runs no query.
		if (pids.length() < 1) {
			return;
		}

		String queryString2 = buildVariablesQuery(pids); 
		SQLQuery query2 = session.createSQLQuery(queryString2)
		.addScalar("PROCESSINSTANCE_", Hibernate.LONG)
		.addScalar("ID_", Hibernate.LONG)
		.addScalar("CLASS_", Hibernate.CHARACTER)
		.addScalar("NAME_", Hibernate.STRING)
		.addScalar("CONVERTER_", Hibernate.STRING)
		.addScalar("TOKEN_", Hibernate.LONG)
		.addScalar("STRINGVALUE_", Hibernate.STRING)
		.addScalar("LONGVALUE_", Hibernate.LONG)
		.addScalar("DOUBLEVALUE_", Hibernate.DOUBLE)
		.addScalar("DATEVALUE_", Hibernate.TIMESTAMP);
		query2.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

		List<Object> varResults = query2.list();
		for (Object object : varResults) {			
			Map row = (Map) object;
			String varName = (String) row.get("NAME_");
			String value = null;

			WFVariable var = new WFVariable();
			var.setName(varName);

			// 'D' gives the date's toString, and 'L' gives the long, else the double, else null.
			// 'S' gives the string value, and any other class adds a null value.
			switch ((Character) row.get("CLASS_")) {
			case 'D':
				value = (row.get("DATEVALUE_") == null) ? null : ((Date) row.get("DATEVALUE_")).toString();
				break;
			case 'L':
				if (row.get("LONGVALUE_") == null) {
					if (row.get("DOUBLEVALUE_") == null) {
						//nop; use default values
						value = null;
					} else {
						value = Double.toString(((Double) row.get("DOUBLEVALUE_")).doubleValue());
					}
				} else {
					value = Long.toString(((Long) row.get("LONGVALUE_")).longValue());
				}
				break;
			case 'S':
				value = (String) row.get("STRINGVALUE_");
				break;
			default:
				//nop; use default values
				break;
			}
			var.addValue(value);
			long pid = (Long)row.get("PROCESSINSTANCE_");
			// Every pid in the list came from this map, so each row has a result to receive it.
			WFSearchResult sr = pidMap.get(pid);
			sr.addVariable(var);
		}
		logger.debug("Processes filled with variables");
	}

	/**
	 * Builds a plain IN query over the given pids; callers keep each list at 1000 ids or fewer.
	 */
	private String buildVariablesQuery(String commaSeparatedPIDList) {
		StringBuilder query = new StringBuilder();
		query.append("select * from jbpm_variableinstance v where v.processinstance_ in (")
		.append(commaSeparatedPIDList).append(") ");

		return query.toString();
	}

	/**
	 * Counts matching top-level processes with the same where filters as expressSearch, ignoring
	 * sorts and paging.
	 */
	public int expressCount(SearchCriteria searchCriteria, Session session) {
		int count = 0;
		List<SearchParameterBase> searchParameters = searchCriteria.getSearchList();
		List<SearchParameterBase> whereParameters = new ArrayList<SearchParameterBase>(); // exclude JBPM_VARIABLEINSTANCE
		List<SearchParameterBase> whereVariableParameters = new ArrayList<SearchParameterBase>(); // JBPM_VARIABLEINSTANCE
		List<SearchParameterBase> sortParameters = new ArrayList<SearchParameterBase>(); // exclude JBPM_VARIABLEINSTANCE
		List<SearchParameterBase> sortVariableParameters = new ArrayList<SearchParameterBase>(); // JBPM_VARIABLEINSTANCE

		// lists the current parameter is added to
		List<SearchParameterBase> sortList = null;
		List<SearchParameterBase> whereList = null;

		// Same routing as in expressSearch; sort parameters are collected but the count form of
		// the query leaves them out.
		for (SearchParameterBase param : searchParameters) {
			if (param.isVarInstance()) {
				sortList = sortVariableParameters;
				whereList = whereVariableParameters;
			} else {
				sortList = sortParameters;
				whereList = whereParameters;
			}

			if (param instanceof SortParameter) {
				sortList.add(param);
			} else {
				if (param.getPartialWhereClause() != null) {
					whereList.add(param);
				}
			}
		}

		//Only top level processes are counted, so no separate query for branches.
		String queryString = buildExpressQuery(searchCriteria, whereParameters,
				sortParameters, whereVariableParameters, sortVariableParameters, true, null);

		logger.debug("Executing search query:"+ queryString);

		if (queryString != null) {
			// The count form selects a single RCOUNT column, so only that scalar is mapped.
			SQLQuery query = session.createSQLQuery(queryString)
					.addScalar("RCOUNT", Hibernate.INTEGER);

			query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

			@SuppressWarnings("unchecked")
			//Each row comes back as a Map keyed by the column aliases used in the select clause
			List<Object> results = query.list();
			if ((results != null) && (results.get(0) != null)) {
				Map row = (Map) results.get(0);
				// The single row's RCOUNT is the number of distinct matching pids.
				count = ((Integer) row.get("RCOUNT")).intValue();
			}
		}

		logger.debug("Found "+ count + " Processes");
		return count;
	}

	public List<WFSearchResult> searchChildren(SearchCriteria searchCriteria, Session session) {
		return Collections.EMPTY_LIST;
	}

}
