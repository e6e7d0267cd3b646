/*
 * Reads and writes WorkflowProcessDTO rows through Hibernate. The create, save and update methods
 * use the SessionFactory's current session and leave the transaction to the caller, while each
 * read method opens its own session through SessionUtils and closes it in a finally block. A
 * parentId of zero marks a top-level process and a positive one a sub-process, which
 * getAllInTopLevel and getLatestSubProcess rely on.
 */
package com.sysavio.workflow.driver.internal;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sysavio.workflow.core.entity.WorkflowProcessDTO;
import com.sysavio.workflow.core.util.HibernateTemplate;
import com.sysavio.workflow.core.util.SessionUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.SQLQuery;
import org.springframework.util.CollectionUtils;

public class WorkflowProcessDTOService {
	private static final Logger LOGGER = Logger.getLogger(WorkflowProcessDTOService.class);
	/**
	 * Property name of the parent process id; the queries below treat 0 as top level and greater
	 * than 0 as a sub-process.
	 */
	public static final String PARENT_ID ="parentId";
	private SessionFactory sessionFactory;
	public WorkflowProcessDTOService(SessionFactory sessionFactory){
		this.sessionFactory = sessionFactory;
	}

	/**
	 * session.save inserts the DTO as a new row, whereas save() below merges.
	 */
	public void create(WorkflowProcessDTO dto) {
		LOGGER.debug("WorkflowProcessDTO is saved to datebase: "+dto.toString());
		Session session = sessionFactory.getCurrentSession();
		session.save(dto);
	}

	/**
	 * After logging, returns null when Hibernate throws ObjectNotFoundException for the id.
	 */
	public WorkflowProcessDTO get(Long id){
		Session session = SessionUtils.getSession(sessionFactory);
		try{
			return (WorkflowProcessDTO) session.load(WorkflowProcessDTO.class, id);
		}catch(ObjectNotFoundException e){
			LOGGER.error("Cannot load Process Object by id:"+id+" error:"+e.getMessage());
			return null;
		}finally {
			SessionUtils.closeSession(session);
		}

	}

	/**
	 * Maps the given ids to top-level processes: it first collects the parentIds of any ids that
	 * are sub-processes, adds them to the search set, then returns only rows whose parentId is 0,
	 * ordered by id. Example: ids [3, 8] where 8 has parentId 3 and 3 is top level yields process
	 * 3 once. Only one parent step is taken, so a process two levels down does not reach its
	 * top-level ancestor.
	 */
	public List<WorkflowProcessDTO> getAllInTopLevel(List<Serializable> ids) {
		Session session = SessionUtils.getSession(sessionFactory);
		List<WorkflowProcessDTO> result = Lists.newArrayList();
		try {
			Criteria criteria = session.createCriteria(WorkflowProcessDTO.class)
				.add(Restrictions.in("id", ids) )
				.add(Restrictions.gt(PARENT_ID, 0l))
				.setResultTransformer( CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.setProjection(Projections.property(PARENT_ID));
			List<Serializable> parentProcessIdSet =criteria.list();
			// A LinkedHashSet drops ids that occur both in the input and among the parent ids.
			Set<Serializable> searchIdSet = Sets.newLinkedHashSet(ids);
			if(!CollectionUtils.isEmpty(parentProcessIdSet)){
				searchIdSet.addAll(parentProcessIdSet);
			}
			criteria = session.createCriteria(WorkflowProcessDTO.class)
				.add(Restrictions.in("id", searchIdSet) )
				.add(Restrictions.eq(PARENT_ID, 0l))
				.addOrder(Order.asc("id") );
			List<WorkflowProcessDTO> processes = criteria.list();
			if(!CollectionUtils.isEmpty(processes)){
				result.addAll(processes);
			}
		}finally {
			SessionUtils.closeSession(session);
		}
		return result;
	}
	/**
	 * when retry or restart  creates new instance of WorkflowProcess there will be two WorkflowProcessDTO DB records for the same parent process.
	 * This sub-process is created by latest record so we need to get latest.
	 *
	 * @param parentProcessId
	 * @param parentTokenId
	 */
	public WorkflowProcessDTO getLatestSubProcess(Long  parentProcessId, Long parentTokenId){
		// Ordering by id descending puts the newest matching sub-process first; the result is null
		// when none match.
		Session session = SessionUtils.getSession(sessionFactory);
		try{
			Query query = session.createQuery(
										"SELECT wp FROM WorkflowProcessDTO wp" +
										" WHERE wp.parentId = ?1 and wp.parentId >0 and wp.rootTokenId"
											+	" in (select t.tokenId from CustomTokenDTO t where t.parentTokenId=?2)"
											+	" order by wp.id desc");
			query.setParameter("1",parentProcessId);
			query.setParameter("2",parentTokenId);
			List<WorkflowProcessDTO> processDTOs = query.list();
			return Iterables.getFirst(processDTOs, null);
		}finally {
			SessionUtils.closeSession(session);
		}

	}

	public void save(WorkflowProcessDTO dto) {
		LOGGER.debug("WorkflowProcessDTO is updated to datebase: "+dto.toString());
		Session session = sessionFactory.getCurrentSession();
		// merge copies the DTO's state onto the persistent instance with the same id, or inserts
		// one, and leaves the passed object detached.
		session.merge(dto);
	}

	/**
	 * update workflow process table priority and notes.
	 *
	 * @param id
	 * @param priority
	 * @param processNotes
	 */
	public void update(long id, int priority, String processNotes) {
		// A negative priority means keep the priority and blank notes mean keep the notes; when
		// both hold, no SQL runs.
		if (StringUtils.isBlank(processNotes) && (priority < 0)) { // do nothing
			return;
		}
		Session session = sessionFactory.getCurrentSession();
		boolean updatePriority = priority >= 0;
		boolean updateNotes = StringUtils.isNotBlank(processNotes);
		List<String> updateSet = Lists.newArrayList();
		if (updateNotes) {
			updateSet.add(" notes = cast(:notes as json) "); // notes column is stored as json
		}
		if (updatePriority) {
			updateSet.add(" priority = :priority ");
		}
		// Native SQL; with both parts the statement reads "update ttv_processinstance set  notes =
		// cast(:notes as json) , priority = :priority  where processid = :id".
		String hsql = "update ttv_processinstance set " + StringUtils.join(updateSet, ",") + " where processid = :id";
		LOGGER.debug(" update :" + hsql);
		SQLQuery query = session.createSQLQuery(hsql);
		// Parameters are bound only for the clauses present, because Hibernate rejects a named
		// parameter that does not occur in the SQL.
		if (updateNotes) {
			query.setParameter("notes", processNotes);
		}
		if (updatePriority) {
			query.setParameter("priority", priority);
		}
		query.setParameter("id", id);
		query.executeUpdate();
	}

	public WorkflowProcessDTO getByCreateId(String createId) {
		// An empty create id returns null without a query; uniqueResult throws if more than one
		// row shares the create id.
		if (StringUtils.isEmpty(createId)) {
			return null;
		}
		Session session = SessionUtils.getSession(sessionFactory);
		try {
			Criteria criteria = session.createCriteria(WorkflowProcessDTO.class)
					.add(Restrictions.eq("createId", createId));
			return (WorkflowProcessDTO) criteria.uniqueResult();
		} finally {
			SessionUtils.closeSession(session);
		}
	}

	/**
	 * Counts distinct ids with the given create id; a null or empty create id gives false without
	 * a query.
	 */
	public Boolean createIdExists(String createId) {
		if (StringUtils.isEmpty(createId)) {
			return false;
		}
		Session session = SessionUtils.getSession(sessionFactory);
		try {
			Criteria criteria = session.createCriteria(WorkflowProcessDTO.class)
					.add(Restrictions.eq("createId", createId))
					.setProjection(Projections.countDistinct("id"));

			Integer count = HibernateTemplate.toInteger(criteria.uniqueResult());
			return count > 0 ? Boolean.TRUE : Boolean.FALSE;
		} finally {
			SessionUtils.closeSession(session);
		}
	}

	public Boolean workOrderNoExists(Long workOrderNo) {


		// Null and -1 are answered false without a query; any other value is looked up as a
		// primary key.
		if ( workOrderNo == null ||  workOrderNo == -1l) {
			return false;
		}
		Session session = SessionUtils.getSession(sessionFactory);
		try {
			Criteria criteria = session.createCriteria(WorkflowProcessDTO.class)
					.add(Restrictions.eq("id", workOrderNo))
					.setProjection(Projections.countDistinct("id"));

			Integer count = HibernateTemplate.toInteger(criteria.uniqueResult());
			return count > 0 ? Boolean.TRUE : Boolean.FALSE;
		} finally {
			SessionUtils.closeSession(session);
		}
	}
}
