/*
 * Runs the migration's database reads, each in its own session opened from the shared
 * SessionFactory and closed in finally. The work order count and list queries are both built from
 * GET_WORKORDER_BASIC_CLAUSE plus the filters in Args, so the count and the pages see the same
 * rows: active, top-level processes joined to an existing template. getSubprocess reuses the list
 * query with an id filter and drops the top-level condition.
 */
package com.sysavio.workflow.migration.util.workorder;

import com.sysavio.workflow.core.WorkflowProcess;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.classic.Session;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.springframework.util.CollectionUtils;

public class WorkflowProcessReader {

	private Logger logger = Logger.getLogger(WorkflowProcessReader.class);
	
	private static final String GET_PROCESS_DTO_COUNT_BY_ID = "select count(*) from WorkflowProcessDTO processDTO where processDTO.id=:id";
	
	private static final String GET_WORKORDER_BASIC_CLAUSE = " FROM WorkflowProcess process, com.sysavio.workflow.core.WorkflowTemplate template WHERE process.processDefinition.id = template.id AND process.active=true AND process.superProcessToken is null ";
			
	/**
	 * Builds each name as name + " - v" + version, so "Repair" with version 3 gives "Repair - v3";
	 * process template names must match this text exactly.
	 */
	private static final String GET_ALL_TEMPLATE_FULL_NAME = "select concat(name,' - v',version) fullName from ttv_template";
	
	/**
	 * Native SQL that returns the ids of processes whose super process token is one of the given
	 * tokens.
	 */
	private static final String GET_SUBPROCESS_ID="SELECT id_ AS subProcessIds FROM jbpm_processinstance WHERE superprocesstoken_ in (:childTokenIds)";

	private SessionFactory sessionFactory;

	private Args args;
	
	public WorkflowProcessReader(Args args, SessionFactory sessionFactory) {
		this.args = args;
		this.sessionFactory = sessionFactory;
	}
	
	@SuppressWarnings("unchecked")
	public long getWorkflowProcessCount() {
		Session session = sessionFactory.openSession();
		try {
			return (Long)session.createQuery(getWorkOrderCount(args)).uniqueResult();
		} finally {
			session.close();
		}
	}

	@SuppressWarnings("unchecked")
	public List<WorkflowProcess> getWorkflowProcess(int beginIndex, int maxResult) {
		
			Session session = sessionFactory.openSession();
			try {
			String queryWOSql = getWorkOrderList(args);
			logger.debug("Fetch work order to migrate by sql : " + queryWOSql);
			Query query = session.createQuery(queryWOSql);
			query.setFirstResult(beginIndex);
			// A maxResult of 0 or less leaves the query unlimited; the single-batch path relies on
			// this to read every row.
			if(maxResult > 0) {
				query.setMaxResults(maxResult);
			}
			return query.list();
		} finally {
			session.close();
		}
	}
	/**
	 * Filter values are pasted into the query text as written, so status and ids must be
	 * comma-separated lists; for example, ids "12,15" add "AND process.id in (12,15)". Start and
	 * end are quoted and compared strictly, so a process that started exactly on a bound is
	 * excluded.
	 */
	public String getWorkOrderBasic(Args args){
		StringBuilder sBuilder = new StringBuilder(GET_WORKORDER_BASIC_CLAUSE);
		if(StringUtils.isNotEmpty(args.getStatus())) {
			sBuilder.append(" AND process.status in ("+args.getStatus()+")");
		}
		if(StringUtils.isNotEmpty(args.getStart())) {
			sBuilder.append(" AND process.start>'"+args.getStart()+"'");
		}
		if(StringUtils.isNotEmpty(args.getEnd())) {
			sBuilder.append(" AND process.start<'"+args.getEnd()+"'");
		}
		if(StringUtils.isNotEmpty(args.getProcessIds())) {
			sBuilder.append(" AND process.id in ("+args.getProcessIds()+")");
		}
		return sBuilder.toString();
	}
	
	public String getWorkOrderCount(Args args) {
		return "select count(*) " + getWorkOrderBasic(args);
	}
	
	public String getWorkOrderList(Args args) {
		return "select process " + getWorkOrderBasic(args);
	}
	
	@SuppressWarnings("unchecked")
	public long getProcessDTOCountById(long id){
		Session session = null;
		try{
			session = sessionFactory.openSession();
			return (Long)session.createQuery(GET_PROCESS_DTO_COUNT_BY_ID)
							.setParameter("id", id)
							.uniqueResult();
		}finally{
			session.close();
		}
	}
	@SuppressWarnings("unchecked")
	public List<String> getAllTemplateFullName(){
		Session session = null;
		try{
			session = sessionFactory.openSession();
			return session.createSQLQuery(GET_ALL_TEMPLATE_FULL_NAME)
					.addScalar("fullName",StringType.INSTANCE)
					.list();
		}finally{
			session.close();
		}
	}
	public List<WorkflowProcess> getSubprocess(List<Long> childTokenIdsAndRootTokenId) {
		
		Session session = null;
		
		List<WorkflowProcess> subProcesses = new ArrayList<WorkflowProcess>();
		try{
			session = sessionFactory.openSession();
			
			@SuppressWarnings("unchecked")
			List<Long> subProcessIds = session.createSQLQuery(GET_SUBPROCESS_ID)
				.addScalar("subProcessIds",LongType.INSTANCE)
				.setParameterList("childTokenIds", childTokenIdsAndRootTokenId,LongType.INSTANCE)
				.list();
			
			// Returns early on an empty id list, so the "in" clause below is never built without
			// ids.
			if(CollectionUtils.isEmpty(subProcessIds)) return subProcesses;
			
			Args innerArgs = new Args();
			innerArgs.setProcessIds(StringUtils.join( subProcessIds, ","));
			
			@SuppressWarnings("unchecked")
			List<WorkflowProcess> list = session.createQuery(getWorkOrderList(innerArgs).replace("AND process.superProcessToken is null ", "")).list();
			subProcesses = list;
		}
		finally{
			session.close();
		}
		return subProcesses;
	}
}
