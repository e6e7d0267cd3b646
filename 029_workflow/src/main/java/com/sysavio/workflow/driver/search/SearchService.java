/*
 * Searches workflow processes stored through Hibernate. The criteria-based count, statistics and
 * search calls go to a WorkflowProcessSearchHelper built on each call. Search then loads the
 * returned ids through the work order loader and swaps in any instance already held in the process
 * cache. The deprecated counts query tokens directly and count distinct process ids, with ACTIVE
 * widened to the active status set. Express searches and progress status lookups throw
 * UnsupportedOperationException. Each query opens its own session and closes it in a finally
 * block.
 */
package com.sysavio.workflow.driver.search;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchProgressStatusResult;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.HibernateTemplate;
import com.sysavio.workflow.core.util.SessionUtils;
import com.sysavio.workflow.core.util.Watch;
import com.sysavio.workflow.driver.internal.IWorkOrderLoader;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.SQLQuery;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class SearchService implements IProcessSearchService {

	/**
	 * Property names on CustomTokenDTO used by the criteria queries below.
	 */
	private static final String START_TIME = "startTime";
	private static final String PROCESS_ID = "processId";
	private static final String PROCESS_STATUS = "operationalStatus";
	private SessionFactory factory;
	public static final String SERVICE_NAME = "Process Search Service";
	private IWorkOrderLoader workOrderLoader;
	private static final Logger LOGGER = Logger.getLogger(SearchService.class);
	private WorkflowProcessCache processCache;

	/**
	 * The factory supplies a session for every query and is handed to each search helper.
	 */
	public SearchService(SessionFactory factory) {
		this.factory = factory;
	}

	/**
	 * Must be set before any query that finds ids, because loadProcess calls the loader whenever
	 * the id list is non-empty.
	 */
	public void setPersistenceService(IWorkOrderLoader workOrderLoader) {
		this.workOrderLoader = workOrderLoader;

	}

	/**
	 * Optional; when absent, getProcessCache fetches it from the service registry on first use.
	 */
	public void setProcessCache(WorkflowProcessCache processCache) {
		this.processCache = processCache;
	}

	@Override
	public int count(SearchCriteria criteria) {
		return getSearchHelper().count(criteria);
	}

	@Override
	public IProcessMonitor statistics(SearchCriteria criteria) {
		return getSearchHelper().statistics(criteria);
	}

	@Deprecated
	public int count(ProcessStatus status) {
		// Wraps the status in a list, so ACTIVE is still widened by toSearchStatus.
		return count(Lists.newArrayList(status));
	}

	@Deprecated
	public int count(ProcessStatus status, Date cutOffDate) {
		// Counts distinct processes having a token in the status whose startTime is at or after
		// cutOffDate, the bound being inclusive.
		Session session = null;
		try {
			session = factory.openSession();
			Criteria criteria = session.createCriteria(CustomTokenDTO.class)
					.add(Restrictions.in(PROCESS_STATUS, toSearchStatus(status)))
					.add(Restrictions.ge(START_TIME, cutOffDate)).setProjection(Projections.countDistinct("processId"));
			return HibernateTemplate.toInteger(criteria.uniqueResult());
		} finally {
			SessionUtils.closeSession(session);
		}
	}

	@Deprecated
	public int count(List<ProcessStatus> statuslist) {
		// Throws IllegalArgumentException for a null or empty list before any session is opened.
		Assert.isTrue(!CollectionUtils.isEmpty(statuslist), "The status list cannot be null");
		Session session = null;
		try {
			session = factory.openSession();
			Criteria criteria = session.createCriteria(CustomTokenDTO.class)
					.add(Restrictions.in("operationalStatus", toSearchStatus(statuslist)))
					.setProjection(Projections.countDistinct("processId"));
			return HibernateTemplate.toInteger(criteria.uniqueResult());
		} finally {
			SessionUtils.closeSession(session);
		}
	}

	@Deprecated
	public int count(WorkflowTemplate template, ProcessStatus... status) {
		// The session is opened outside the try, so a failure in openSession leaves nothing to
		// close.
		Session session = factory.openSession();
		try {
			List<ProcessStatus> searchStatus = toSearchStatus(status);
			// Native SQL counts active instances of the given template across the joined tokens.
			// The template id is bound at position 1, and the status in-list placeholders start at
			// index 2.
			String hsql = "select count(distinct  p.processid) from ttv_processinstance p, ttv_template template, ttv_token tt "
					+ "where p.isactive=1 and p.templateid= template.id and  tt.processid= p.processid  and template.typeid=2  "
					+ "and template.id = ?1  " + "and tt.operationalstatus in "
					+ HibernateTemplate.constructInParameters(2, searchStatus.size());
			SQLQuery query = session.createSQLQuery(hsql);
			query.setParameter("1", template.getId());
			// Must use the same start index 2 as constructInParameters so each bound status
			// matches its placeholder.
			HibernateTemplate.constructInParameter(query, 2, searchStatus);
			return HibernateTemplate.toInteger(query.uniqueResult());
		} finally {
			SessionUtils.closeSession(session);
		}
	}

	@Override
	public List<WorkflowProcess> findAllByStatus(List<ProcessStatus> statuslist) {
		List<WorkflowProcess> result = Lists.newArrayList();
		// Takes its session from SessionUtils rather than opening one directly; it is closed in
		// the finally block either way.
		Session session = SessionUtils.getSession(factory);
		try {
			// Selects distinct process ids of tokens in the statuses, sorted ascending, then loads
			// the processes for those ids.
			Criteria criteria = session.createCriteria(CustomTokenDTO.class)
					.add(Restrictions.in(PROCESS_STATUS, toSearchStatus(statuslist)))
					.setProjection(Projections.distinct(Projections.property(PROCESS_ID)))
					.addOrder(Order.asc(PROCESS_ID));
			List<WorkflowProcess> processes = loadProcess(criteria.list());
			if (!processes.isEmpty())
				result.addAll(processes);
		} catch (Exception e) {
			LOGGER.error("Fail to execute query:", e);
			// Any failure, including one from the loader, is logged and rethrown as
			// IllegalStateException.
			throw new IllegalStateException("Fail to execute query", e);
		} finally {
			SessionUtils.closeSession(session);
		}
		return replacedFromCache(result);
	}

	/**
	 * ACTIVE is replaced by every member of the active set and other statuses are copied as they
	 * are, with no de-duplication. For example, [ACTIVE, X] becomes the active statuses followed
	 * by X.
	 */
	private List<ProcessStatus> toSearchStatus(List<ProcessStatus> statuslist) {
		List<ProcessStatus> to = Lists.newArrayList();
		for (ProcessStatus status : statuslist) {
			if (status == ProcessStatus.ACTIVE)
				to.addAll(ProcessStatus.getActiveSet());
			else
				to.add(status);
		}
		return to;
	}

	private List<ProcessStatus> toSearchStatus(ProcessStatus... statuslist) {
		return toSearchStatus(Lists.newArrayList(statuslist));
	}

	private List<WorkflowProcess> loadProcess(@SuppressWarnings("rawtypes") List list) {
		// A null or empty id list returns an empty list without calling the loader.
		if (CollectionUtils.isEmpty(list))
			return Collections.emptyList();
		Stopwatch watch = Stopwatch.createStarted();

		List<WorkflowProcess> result = workOrderLoader.getAll(list);
		watch.stop();
		LOGGER.debug("Load " + result.size() + " process objects from DB in " + Watch.cost(watch));

		// A null or empty result from the loader is normalised to an empty list.
		return CollectionUtils.isEmpty(result) ? Collections.<WorkflowProcess>emptyList() : result;
	}

	protected WorkflowProcess loadWorkOrder(Long processId) {
		return workOrderLoader.get(processId);
	}

	@Override
	public List<WorkflowProcess> findAllByStatus(ProcessStatus status) {
		List<ProcessStatus> list = Lists.newArrayList(status);
		return findAllByStatus(list);
	}

	@Override
	public List<WorkflowProcess> findAllByStatus(ProcessStatus... statuslist) {
		List<ProcessStatus> list = Lists.newArrayList(statuslist);
		return findAllByStatus(list);
	}

	@Override
	public List<WorkflowProcess> search(final SearchCriteria searchCriteria) {
		// The search helper's query, as count and statistics run it, gives the process ids.
		return searchByCriteria(searchCriteria);
	}

	private List<WorkflowProcess> searchByCriteria(SearchCriteria criteria) {
		List<WorkflowProcess> result = Lists.newArrayList();
		try {
			// Errors from the helper's query or from loading are wrapped in IllegalStateException
			// carrying the criteria's text.
			result.addAll(loadProcess(getSearchHelper().search(criteria)));
		} catch (Exception ex) {
			LOGGER.error("Faile to execute search by Criteria : " + criteria.toString(), ex);
			throw new IllegalStateException("Fail to execute search by Criteria : " + criteria, ex);
		}
		return replacedFromCache(result);
	}

	/**
	 * Builds a new list in the same order, using the cached instance whenever the cache holds one
	 * for the id, so callers see the in-memory process rather than a freshly loaded copy.
	 */
	private List<WorkflowProcess> replacedFromCache(List<WorkflowProcess> searchResult) {
		List<WorkflowProcess> processes = new ArrayList<WorkflowProcess>();
		for (WorkflowProcess process : searchResult) {
			WorkflowProcess cached = getProcessCache().get(process.getId());
			if (cached != null)
				process = cached;
			processes.add(process);
		}
		return processes;
	}

	private WorkflowProcessCache getProcessCache() {
		// Looked up by the registry name "Process Cache" on first use, then kept in the field.
		if (processCache == null)
			processCache = (WorkflowProcessCache) ServiceRegistry.getDefault().lookup("Process Cache");
		return processCache;
	}

	@Override
	public List<WFSearchResult> expressSearch(SearchCriteria searchCriteria) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<WFSearchResult> expressSearch(int from, int size, List<List<SearchParameterBase>> connectedWithOr) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void expressSearch(SearchCriteria searchCriteria, BulkDataSetConsumer consumer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int expressCount(SearchCriteria criteria) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMaxResultWindow() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	/**
	 * Builds a criteria with a single equality test on the "status" field and distinct search
	 * turned off.
	 */
	public SearchCriteria getSearchCriteriaByProcessStatus(ProcessStatus status) {
		SearchCriteria criteria = new SearchCriteria();
		criteria.addParameter(new ValueParameter("status", SearchType.PROCESSSTATUS, status));
		criteria.setSearchDistinct(false);
		return criteria;
	}

	public SearchCriteria getSearchCriteriaByProcessStatusList(List<ProcessStatus> list) {
		// Same as above, but matches any status in the list through an in-list parameter.
		ListParameter parameter = new ListParameter("status", SearchType.PROCESSSTATUS);
		parameter.addValue(list);
		SearchCriteria criteria = new SearchCriteria();
		criteria.addParameter(parameter);
		criteria.setSearchDistinct(false);
		return criteria;
	}

	/**
	 * A new helper is built on each call, so nothing carries over between searches except the
	 * session factory.
	 */
	private ISearchHelper getSearchHelper() {
		return new WorkflowProcessSearchHelper(factory);
	}

	@Override
	public WFSearchProgressStatusResult searchProgressStatusById(List<Long> woIds) {
		throw new UnsupportedOperationException();
	}

}
