/*
 * Stores and loads workflow processes, with their tokens, task instances and sub-processes,
 * through DTO services inside Hibernate transactions, and keeps a process cache in step with the
 * database. Writes first give new processes, tokens and task instances IDs from sequence
 * generators, then convert to DTOs. They run in a transaction on the session factory's current
 * session, which is committed or rolled back and then closed. On success a write posts an
 * asynchronous event through the mediator. Reads try the cache first; on a miss they load the
 * top-level process DTO, attach its root token, child tokens, task instances and latest
 * sub-process per token, and convert the result. Writes on a process are bracketed by its lock and
 * unlock.
 */
package com.sysavio.workflow.driver.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.LogLevel;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.entity.TaskInstanceDTO;
import com.sysavio.workflow.core.entity.WorkflowProcessDTO;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.HibernateTemplate;
import com.sysavio.workflow.core.util.SessionUtils;
import com.sysavio.workflow.core.util.Watch;
import com.sysavio.workflow.driver.DriverRuntimeException;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.search.event.ProcessGUIPartialUpdateEvent;
import com.sysavio.workflow.driver.search.event.ProcessPersistEvent;
import com.sysavio.workflow.driver.service.IPersistenceService;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.persistence.PersistenceException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * Only the session factory comes through the constructor, and every other collaborator is null
 * until its setter is called. The exceptions are the cluster service and mediator, which their
 * getters look up on first use if no setter supplied them.
 */
public class ProcessPersistenceService implements IPersistenceService {

	private static final Logger LOGGER = Logger.getLogger(ProcessPersistenceService.class);

	/**
	 * Also used as the prefix of event source strings, e.g. "Process Persistence
	 * Service.create()".
	 */
	public static final String SERVICE_NAME = "Process Persistence Service";

	private WorkflowProcessDTOService processDtoService;
	private TaskInstanceDTOService taskInstanceDTOService;
	private CustomTokenDTOService customTokenDtoService;
	private WorkflowProcessConvertor processConvertor;
	private CustomTokenConvertor customTokenConvertor;
	private WorkflowProcessCache processCache;
	private IClusterService clusterService;
	private IMediator mediator;
	private TaskInstanceConvertor taskInstanceConvertor;
	private SessionFactory sessionFactory;

	/**
	 * The three generators are queried only for entities that are still new, and each queryId call
	 * consumes one value.
	 */
	private ISequenceIdGenerator tokenIdGenerator;
	private ISequenceIdGenerator processIdGenerator;
	private ISequenceIdGenerator taskInstanceIdGenerator;

	public ProcessPersistenceService(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	/**
	 * No start-up work is done; collaborators are wired through setters.
	 */
	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	/**
	 * Save a new process into database and add it to cache.
	 *
	 * @param process
	 * @return process ID
	 */
	@Override
	public Serializable create(WorkflowProcess process) {
		// The process ID and root token ID are assigned before conversion so the light DTO already
		// carries them when rows are inserted.
		Stopwatch stopwatch = Stopwatch.createStarted();

		if (process.isNew()) {
			assignProcessId(process);
		}
		if (process.getRootToken().isNew()) {
			assignTokenId(process.getRootToken());
		}
		WorkflowProcessDTO lightProcessDto = processConvertor.toLightProcessDTO(process);
		Session session = sessionFactory.getCurrentSession();
		Transaction t = null;
		try {
			t = session.beginTransaction();
			// The root token row is inserted before the process row, and the optional super-token
			// update follows in the same transaction, so a failure in any of the three undoes all
			// of them.
			customTokenDtoService.create(lightProcessDto.getRootToken());
			processDtoService.create(lightProcessDto);
			updateSuperProcessToken(process);
			t.commit();
			// Logged only after commit, so the trace line marks a process that is really stored.
			lifecycleTraceLog(process);
		} catch (Exception e) {
			rollback(t);
			String errorMsg = "Failed to save the process DTO Objects[" + lightProcessDto.toString() + "]";
			// A duplicate create ID is reported only when a constraint violation, thrown as is or
			// wrapped in a PersistenceException, is confirmed by looking up the create ID. If that lookup itself
			// fails, the generic error path is taken.
			if (causedByDuplicatedCreateID(process, e)) {
				throw new CreateIdExistedException(process.getCreateId(), errorMsg, e);
			} else {
				LOGGER.error(errorMsg + " error:" + ExceptionUtils.getRootCause(e));
				throw new DriverRuntimeException(errorMsg, e);
			}
		} finally {
			// The session is closed on both the success and the failure path; on failure the
			// exception is rethrown, so the cache and event steps below are skipped.
			SessionUtils.closeSession(session);
		}
		LOGGER.debug("created and saved Process DTO Objects to database: " + lightProcessDto.toString());

		// update the process cache
		cacheProcess(process);
		// The event is sent after the cache holds the new process, so listeners reacting to it can
		// find the process with get.
		sendUpdateEvent(getServiceName() + ".create()", process);
		stopwatch.stop();
		LOGGER.debug("Created the Process: " + process.toString() + " in " +
				stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms.");

		// Returns the ID given by the generator, or the one the process already had if it was not
		// new.
		return process.getId();
	}

	/**
	 * Writes one info line per created process; for a sub-process the parent token is added to the
	 * line.
	 */
	private void lifecycleTraceLog(WorkflowProcess process) {
		CustomToken token = process.getRootToken();
		WorkflowTemplate template = process.getProcessDefinition();
		if (process.getSuperProcessToken() != null) {
			LOGGER.info("[Process] " + token + ", template " + template.getFullName() + ", parent " + process.getSuperProcessToken());
		} else {
			LOGGER.info("[Process] " + token + ", template " + template.getFullName());
		}
	}

	/**
	 * Skips rollback when beginTransaction itself failed (t still null) or the transaction already
	 * ended, so the error path does not throw a second exception over the original one.
	 */
	private void rollback(Transaction t) {
		if (t != null && !t.wasCommitted() && !t.wasRolledBack()) {
			t.rollback();
		}
	}

	private boolean causedByDuplicatedCreateID(WorkflowProcess process, Exception e) {
		// Since && binds tighter than ||, this reads as: a ConstraintViolationException, or a
		// PersistenceException whose direct cause is one.
		if (e instanceof ConstraintViolationException || e instanceof PersistenceException
				&& e.getCause() instanceof ConstraintViolationException) {
			try {
				return processDtoService.createIdExists(process.getCreateId());
			} catch (Exception e1) {
				return false;
			}
		}
		return false;
	}

	/**
	 * For a sub-process, the parent process's token is re-saved as a child token DTO so its stored
	 * state reflects the newly started sub-process.
	 */
	private void updateSuperProcessToken(WorkflowProcess process) {
		CustomToken superProcessToken = process.getSuperProcessToken();
		if (superProcessToken != null) {

			// update the super process token
			customTokenDtoService.save(customTokenConvertor.toChildCustomTokenDTO(superProcessToken));
		}
	}

	private void cacheProcess(WorkflowProcess process) {
		WorkflowTemplate template = process.getProcessDefinition();
		// True when the cluster service reports that this node does not own the process ID; the
		// flag is passed on to the cache as is.
		boolean l2CacheOnlyForWhenNonOwner = !getClusterService().isOwner(process.getId());
		processCache.cache(process.getId(), process, l2CacheOnlyForWhenNonOwner);
		LOGGER.debug("Cache Process: " + process.toString() + " for template : " + template.getFullName());
		// The parent is re-cached because its super token was just updated in the same
		// transaction.
		cacheParentProcess(process);
	}

	/**
	 * Caches the parent with the two-argument call, so no ownership check is made for it.
	 */
	private void cacheParentProcess(WorkflowProcess process) {
		if (process.getSuperProcessToken() == null) {
			return;
		}
		WorkflowProcess parent = process.getSuperProcessToken().getProcessInstance();
		WorkflowTemplate template = parent.getProcessDefinition();
		processCache.cache(parent.getId(), parent);
		LOGGER.debug("Cached parent process: " + parent.toString() + ", template " + template.getFullName());
	}

	/**
	 * Fetch the process from cache, or load its whole hierarchy from database.
	 *
	 * @param id
	 * @return WorkflowProcess
	 */
	@Override
	public WorkflowProcess get(Serializable id) {
		// A non-Long ID makes Spring's Assert throw IllegalArgumentException. A cache miss loads
		// from the database and yields null when no top-level DTO is found.
		Assert.isInstanceOf(Long.class, id, "Process ID should be long type.");

		WorkflowProcess process = processCache.get(id);
		return process != null ? process : retrieveWholeProcess((Long) id);
	}

	/**
	 * Used by getAll for DTOs already read at top level; on a cache miss it fills that DTO in
	 * place instead of querying for the top level again.
	 */
	private WorkflowProcess fetch(WorkflowProcessDTO processDto) {
		Assert.notNull(processDto, "WorkflowProcessDTO cannot be null");

		WorkflowProcess process = processCache.get(processDto.getId());
		return process != null ? process : retrieveWholeProcess(processDto);
	}

	private WorkflowProcess retrieveWholeProcess(Long id) {
		WorkflowProcessDTO processDto = fetchTopProcessDTO(id);
		if (processDto == null) {
			return null;
		}
		// The requested ID names a sub-process when the returned top-level DTO has another ID and
		// is not itself a sub-process. Example: asking for 42 returns top DTO 7, so 7's whole
		// hierarchy is built and 42 is picked out of it. Asking for 7 converts 7 directly.
		boolean isFatherDto = (id != processDto.getId() && !processDto.isSubprocess());

		WorkflowProcess process;
		if (isFatherDto) {
			WorkflowProcess topProcess = processConvertor.toProcessObject(processDto);
			process = filterSubProcess(id, topProcess);
		} else {
			process = processConvertor.toProcessObject(processDto);
		}
		return process;
	}

	/**
	 * Fills root token, child tokens, task instances and sub-processes onto the given DTO before
	 * converting it.
	 */
	private WorkflowProcess retrieveWholeProcess(WorkflowProcessDTO processDto) {
		fillData(processDto);
		return processConvertor.toProcessObject(processDto);
	}

	/**
	 * The loaded hierarchy holds only the latest sub-process per token, so a sub-process not found
	 * there is loaded on its own.
	 */
	private WorkflowProcess filterSubProcess(long subProcessId, WorkflowProcess topProcess) {
		WorkflowProcess process = topProcess.filterSubProcess(subProcessId);
		if (process == null) {
			process = fetchSubProcess(subProcessId, topProcess);
		}
		return process;
	}

	/**
	 * After loading and filling the DTO, the sub-process is linked to the token in the top process
	 * whose ID matches the DTO's parent token ID; with a null top process no link is set.
	 */
	private WorkflowProcess fetchSubProcess(long id, WorkflowProcess topProcess) {
		WorkflowProcessDTO processDto = processDtoService.get(id);
		fillData(processDto);
		WorkflowProcess process = processConvertor.toProcessObject(processDto);
		if (topProcess != null) {
			process.setSuperProcessToken(topProcess.findToken(processDto.getParentTokenId()));
		}
		return process;
	}

	private WorkflowProcessDTO fetchTopProcessDTO(long id) {
		WorkflowProcessDTO processDto = getTopLevelProcess(id);
		fillData(processDto);
		return processDto;
	}

	private WorkflowProcessDTO getTopLevelProcess(long id) {
		// An empty result gives null, which fillData and retrieveWholeProcess both treat as "not
		// found".
		return Iterables.getFirst(processDtoService.getAllInTopLevel(Lists.<Serializable>newArrayList(id)), null);
	}

	/**
	 * The order matters. The root token is read first because the child-token query needs its ID,
	 * and the sub-process lookup needs the IDs of the root and every child. Example: root 10 with
	 * children 11 and 12 looks up sub-processes for tokens [10, 11, 12].
	 */
	private void fillData(WorkflowProcessDTO processDto) {
		if (processDto == null) {
			return;
		}
		CustomTokenDTO rootTokenDto = customTokenDtoService.getToken(processDto.getRootTokenId());
		rootTokenDto.setTaskInstances(fetchTaskInstances(rootTokenDto));
		processDto.setRootToken(rootTokenDto);
		List<CustomTokenDTO> childTokenDTOs = fetchChildTokenDTOs(processDto.getId(), rootTokenDto.getTokenId());
		processDto.setChildrenTokens(childTokenDTOs);
		List<Long> rootTokenIdAndChildTokenIds = new ArrayList<>();
		rootTokenIdAndChildTokenIds.add(rootTokenDto.getTokenId());
		for (CustomTokenDTO customTokenDTO : childTokenDTOs) {
			rootTokenIdAndChildTokenIds.add(customTokenDTO.getTokenId());
		}
		processDto.setSubProcesses(fetchSubProcessDTO(processDto.getId(), rootTokenIdAndChildTokenIds));
	}

	/**
	 * Reads the task instances stored for the given token's ID; used for root, child and
	 * sub-process root tokens alike.
	 */
	private List<TaskInstanceDTO> fetchTaskInstances(CustomTokenDTO rootToken) {
		return taskInstanceDTOService.getTaskInstances(rootToken.getTokenId());
	}

	/**
	 * Issues one task-instance query per child token and attaches the results to each child DTO.
	 */
	private List<CustomTokenDTO> fetchChildTokenDTOs(long processId, long tokenId) {
		List<CustomTokenDTO> childTokens = customTokenDtoService.getChildTokens(tokenId, processId);
		for (CustomTokenDTO customTokenDTO : childTokens) {
			customTokenDTO.setTaskInstances(fetchTaskInstances(customTokenDTO));
		}
		return childTokens;
	}

	/**
	 * Keeps at most one sub-process per parent token, the latest one, and skips tokens that have
	 * none. Each kept sub-process DTO then gets its root token with task instances and its child
	 * tokens.
	 */
	List<WorkflowProcessDTO> fetchSubProcessDTO(long parentProcessId, List<Long> rootTokenIdAndChildTokenIds) {
		List<WorkflowProcessDTO> subProcessDtos = new ArrayList<>();
		for (Long parentTokenId : rootTokenIdAndChildTokenIds) {
			WorkflowProcessDTO latestSubProcess = processDtoService.getLatestSubProcess(parentProcessId, parentTokenId);
			if (latestSubProcess != null) {
				subProcessDtos.add(latestSubProcess);
			}
		}
		if (CollectionUtils.isEmpty(subProcessDtos)) {
			// Returns an empty list when no token of the process has a sub-process.
			return Collections.emptyList();
		}
		for (WorkflowProcessDTO subProcessDto : subProcessDtos) {
			List<CustomTokenDTO> subProcessChildTokenDTOs = fetchChildTokenDTOs(subProcessDto.getId(), subProcessDto.getRootTokenId());
			CustomTokenDTO rootTokenDto = customTokenDtoService.getToken(subProcessDto.getRootTokenId());
			rootTokenDto.setTaskInstances(fetchTaskInstances(rootTokenDto));
			subProcessDto.setRootToken(rootTokenDto);
			subProcessDto.setChildrenTokens(subProcessChildTokenDTOs);
		}
		return subProcessDtos;
	}

	@Override
	public List<WorkflowProcess> getAll(final List<Serializable> ids) {
		List<WorkflowProcessDTO> topProcessList = processDtoService.getAllInTopLevel(ids);
		if (CollectionUtils.isEmpty(topProcessList)) {
			return Collections.emptyList();
		}
		// Converts the requested IDs with HibernateTemplate.toLong so they can be matched against
		// sub-process IDs.
		HashSet<Long> uniqueIdSet = toUniqueIdSet(ids);

		List<WorkflowProcess> processes = Lists.newArrayList();
		for (WorkflowProcessDTO workflowProcessDTO : topProcessList) {
			WorkflowProcess process = fetch(workflowProcessDTO);
			if (process == null) {
				LOGGER.warn("Cannot load Process in database with id " + workflowProcessDTO.getId());
				continue;
			}
			processes.add(process);
			if (process.hasSubProcessInstances()) {
				addSubProcessToResult(uniqueIdSet, processes, process.getSubProcessInstances());
			}
		}
		// Top-level processes that were loaded only to reach a requested sub-process are dropped
		// from the result here.
		handleTopLevelProcessNotInInput(ids, processes);
		return processes;
	}

	/**
	 * Null IDs are skipped and duplicates collapse into one entry.
	 */
	private HashSet<Long> toUniqueIdSet(List<Serializable> ids) {
		HashSet<Long> uniqueIdSet = Sets.newHashSet();
		for (Serializable id : ids) {
			if (id != null) {
				uniqueIdSet.add(HibernateTemplate.toLong(id));
			}
		}
		return uniqueIdSet;
	}

	/**
	 * Membership is tested against the original ids list, not the converted Long set. The extra
	 * processes are cached before removal so the work of loading them is kept.
	 */
	private void handleTopLevelProcessNotInInput(List<Serializable> ids, List<WorkflowProcess> processes) {
		List<WorkflowProcess> extraProcesses = Lists.newArrayList();
		for (WorkflowProcess process : processes) {
			if (!ids.contains(process.getId())) {
				extraProcesses.add(process);
			}
		}
		// once retrieved for subprocess, add entire process in cache
		for (WorkflowProcess extra : extraProcesses) {
			processCache.cache(extra.getId(), extra);
		}
		processes.removeAll(extraProcesses);
	}

	/**
	 * Only the direct sub-process instances of each top process are examined, and matches are
	 * appended right after their top process.
	 */
	private void addSubProcessToResult(HashSet<Long> idSet, List<WorkflowProcess> processes, Collection<WorkflowProcess> subs) {
		for (WorkflowProcess subProcess : subs) {
			if (idSet.contains(subProcess.getId())) {
				processes.add(subProcess);
			}
		}
	}

	/**
	 * Get the CustomToken with the given ID from its owning process.
	 *
	 * @param id
	 * @return the token, or null if no token with this ID is stored
	 */
	@Override
	public CustomToken getToken(Serializable id) {
		// The token row supplies only the owning process ID. The returned token is found inside
		// the process object from get, so it belongs to the same object graph as the cached
		// process.
		Assert.isInstanceOf(Long.class, id, "Token ID should be long type.");
		CustomTokenDTO customTokenDTO = customTokenDtoService.getToken((Long) id);
		if (customTokenDTO == null) {
			return null;
		}
		WorkflowProcess process = get(customTokenDTO.getProcessId());

		return process.findToken((Long) id);
	}

	/**
	 * Persist the process's entire hierarchy in a transaction.
	 */
	@Override
	public void persist(WorkflowProcess process) {
		// Failures from doSave are logged and not rethrown. The cache step in finally runs
		// regardless of whether the save worked: ended or inactive processes leave the cache, and
		// others are re-cached.
		process.lock();
		if (process.isNew()) {
			assignProcessId(process);
		}

		try {
			doSave(process);
		} catch (Exception exception) {
			LOGGER.error("something wrong when persisting WorkflowProcess: " + process.toString(), exception);
		} finally {
			process.unlock();
			if (process.hasEnded() || !process.isActive()) {
				processCache.uncache(process.getId());
			} else {
				processCache.cache(process.getId(), process);
			}
		}
	}

	@Override
	public void save(CustomToken token) {
		// Saves the whole owning process; there is no token-only write.
		save(token.getProcessInstance());
	}

	@Override
	public void save(WorkflowProcess process) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		process.lock();
		if (process.isNew()) {
			assignProcessId(process);
		}
		// always update the cache, write to database only if traceable
		try {
			processCache.cache(process.getId(), process);
			// This early return still passes through finally, so the lock is released even when
			// nothing is written to the database.
			if (!isTrace(process)) {
				return;
			}
			doSave(process);
			stopwatch.stop();
			LOGGER.debug("Save a  Process " + process.toString() + " into DB in " + Watch.cost(stopwatch));
		} catch (Exception exception) {
			LOGGER.error("something wrong when saving WorkflowProcess: " + process.toString(), exception);
		} finally {
			process.unlock();
		}
	}

	/**
	 * Saves the process together with its own sub-process instances.
	 */
	private void doSave(WorkflowProcess process) {
		doSave(process, process.getSubProcessInstances());
	}

	private void doSave(WorkflowProcess process, Collection<WorkflowProcess> subProcessList) {
		Session session = sessionFactory.getCurrentSession();
		Transaction t = null;
		try {
			t = session.beginTransaction();

			Stopwatch stopwatch = Stopwatch.createStarted();
			// New child tokens and a new manual task instance are inserted and given IDs before
			// conversion, so the DTO built next carries those IDs.
			createChildTokenIfAny(process);
			createManualTaskInstanceIfAny(process);
			WorkflowProcessDTO processDTO = processConvertor.toProcessDTO(process, subProcessList);
			// After conversion, rows are saved in order: root token, process, child tokens,
			// sub-processes, then ended task instances, all in one transaction.
			customTokenDtoService.save(processDTO.getRootToken());
			processDtoService.save(processDTO);
			saveChildTokenDTO(processDTO);
			saveSubProcessDTO(processDTO.getSubProcesses());
			saveManualTask(processDTO);
			stopwatch.stop();
			t.commit();
			LOGGER.debug("Save Process [" + process.toString() + "] to database in  "
					+ Watch.cost(stopwatch));
		} catch (Exception e) {
			rollback(t);
			LOGGER.error("Failed to save the process " + process, e);
			// Wraps any failure in DriverRuntimeException after rollback, so callers such as
			// saveProcess see it while save and persist log it.
			throw new DriverRuntimeException("Failed to save the process", e);
		} finally {
			SessionUtils.closeSession(session);
		}
		// The event is sent only after a successful commit.
		sendUpdateEvent(getServiceName() + ".save()", process);
	}

	@Override
	public void batchSave(Collection<WorkflowProcess> processes) {
		Session session = sessionFactory.getCurrentSession();
		Transaction t = null;

		try {
			t = session.beginTransaction();
			// use JDBC batch updates
			session.doWork(connection -> {
				List<CustomTokenDTO> tokenToSavingList = Lists.newLinkedList();
				List<WorkflowProcessDTO> owToSavingList = Lists.newLinkedList();
				for (WorkflowProcess process : processes) {
					WorkflowProcessDTO processDTO = processConvertor.toProcessDTO(process, process.getSubProcessInstances());
					CustomTokenDTO tokenDTO = processDTO.getRootToken();
					tokenToSavingList.add(tokenDTO);
					tokenToSavingList.addAll(processDTO.getChildrenTokens());

					owToSavingList.add(processDTO);
					owToSavingList.addAll(processDTO.getSubProcesses());
				}
				// Tokens are flushed before processes within the same connection and transaction.
				int[] tokenResult = flushToken(connection, tokenToSavingList);
				int[] woResult = flushProcess(connection, owToSavingList);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Flushed %d rows ttv_token to database, result: %s",
							tokenToSavingList.size(), Arrays.toString(tokenResult)));
					LOGGER.debug(String.format("Flushed %d rows ttv_processinstance to database, result: %s",
							owToSavingList.size(), Arrays.toString(woResult)));
				}
			});
			t.commit();
		} catch (Exception e) {
			if (t != null) {
				t.rollback();
			}
			LOGGER.error("Failed to save the process " + processes, e);
			throw new DriverRuntimeException("Failed to save the process", e);
		} finally {
			SessionUtils.closeSession(session);
		}
		// One save event per process, sent only after the batch commits.
		for (WorkflowProcess process : processes) {
			sendUpdateEvent(getServiceName() + ".save()", process);
		}

	}

	/**
	 * One batched update per process DTO; updatedate is set to the current time, taken separately
	 * for each row.
	 */
	private int[] flushProcess(Connection connection, List<WorkflowProcessDTO> owToSavingList) throws SQLException {
		final String update_process_SQL =
				"update TTV_PROCESSINSTANCE set roottokenid=?, updatedate=? where processid=?";
		try (PreparedStatement statement = connection.prepareStatement(update_process_SQL)) {
			for (WorkflowProcessDTO workflowProcessDTO : owToSavingList) {
				statement.setLong(1, workflowProcessDTO.getRootTokenId());
				statement.setTimestamp(2, new Timestamp(Instant.now().toEpochMilli()));
				statement.setLong(3, workflowProcessDTO.getId());
				statement.addBatch();
			}
			return statement.executeBatch();
		}
	}

	/**
	 * Parameters one to nine are the new values and ten to twelve match the row by process ID,
	 * token ID and parent token ID. Token ID and parent token ID are written back with the same
	 * values they are matched on. Statuses are stored as enum ordinals, and comments and vars are
	 * bound as Types.OTHER.
	 */
	private int[] flushToken(Connection connection, List<CustomTokenDTO> tokenToSavingList) throws SQLException {
		final String update_Token_SQL = "update ttv_token set tokenid=?, parenttokenid=?, tokenname=?,currentnodename=?,operationalstatus=?, adminstatus=?, comments=?, vars=?, updatedate=? where processid=? and tokenid=? and parenttokenid=?";
		try (PreparedStatement statement = connection.prepareStatement(update_Token_SQL)) {
			for (CustomTokenDTO tokenDTO : tokenToSavingList) {
				statement.setLong(1, tokenDTO.getTokenId());
				statement.setLong(2, tokenDTO.getParentTokenId());
				statement.setString(3, tokenDTO.getTokenName());
				statement.setString(4, tokenDTO.getCurrentNodeName());
				statement.setInt(5, ordinal(tokenDTO.getOperationalStatus()));
				statement.setInt(6, ordinal(tokenDTO.getAdminStatus()));
				statement.setObject(7, tokenDTO.getComments(), Types.OTHER);
				statement.setObject(8, tokenDTO.getVars(), Types.OTHER);
				statement.setTimestamp(9, new Timestamp(Instant.now().toEpochMilli()));
				statement.setLong(10, tokenDTO.getProcessId());
				statement.setLong(11, tokenDTO.getTokenId());
				statement.setLong(12, tokenDTO.getParentTokenId());
				statement.addBatch();
			}
			return statement.executeBatch();
		}
	}

	/**
	 * Update the process priority and notes. The process may be active or not.
	 * The cached copy is updated if present and the GUI is notified.
	 *
	 * @param process
	 * @param priority
	 * @param processNotesText
	 */
	public void update(WorkflowProcess process, ProcessPriority priority, String processNotesText) {
		Transaction t = null;
		process.lock();
		long processId = process.getId();
		Session session = sessionFactory.getCurrentSession();
		try {
			t = session.beginTransaction();

			// A null priority is passed as -1. Notes are passed as null unless the text is
			// non-blank, in which case it is appended to the process and the full JSON notes are
			// sent.
			int priorityNo = priority != null ? priority.ordinal() : -1;
			String noteTxt = null;
			if (StringUtils.isNotBlank(processNotesText)) {
				process.appendNotes(processNotesText);
				noteTxt = process.getNote().getJsonFormattedNotes();
			}

			processDtoService.update(processId, priorityNo, noteTxt);
			t.commit();
		} catch (Exception e) {
			rollback(t);
			LOGGER.error("Failed to update the process " + process, e);
			throw new DriverRuntimeException("Failed to update the process", e);
		} finally {
			SessionUtils.closeSession(session);
			process.unlock();
		}
		// Only an already cached copy is refreshed; an uncached process is not added. The partial
		// update event is sent in both cases.
		if (processCache.get(processId) != null) {
			updateCache(processId, process);
		}
		sendParitalUpdateEvent(process);
	}

	/**
	 * save sub process and it's latest progress into database with transaction
	 * support.
	 */
	public void saveProcess(WorkflowProcess process, List<WorkflowProcess> subProcessList) {
		// Unlike save, failures from doSave propagate to the caller, and the given sub-process
		// list is saved instead of the process's own.
		Stopwatch stopwatch = Stopwatch.createStarted();
		process.lock();
		try {
			doSave(process, subProcessList);
			LOGGER.debug("Save a  Process " + process.toString() + " into DB in " + Watch.cost(stopwatch));
		} finally {
			process.unlock();
		}
	}

	/**
	 * Delegates to the DTO service's workOrderNoExists check.
	 */
	public boolean idExists(Long id) {
		return processDtoService.workOrderNoExists(id);
	}

	/**
	 * Handles at most one new manual task instance per call: it gets an ID, is converted, and is
	 * inserted.
	 */
	private void createManualTaskInstanceIfAny(WorkflowProcess process) {
		TaskInstance task = taskInstanceConvertor.findNewManualTaskInstance(process);
		if (task != null) {
			assignTaskId(task);
			TaskInstanceDTO instanceDto = taskInstanceConvertor.toTaskInstanceDto(task);
			taskInstanceDTOService.createTaskInstance(instanceDto);
		}
	}

	/**
	 * Only ended task instances on the root and child tokens are written, each as an end time for
	 * its task ID.
	 */
	void saveManualTask(WorkflowProcessDTO processDto) {
		saveTaskInstances(processDto.getRootToken().getTaskInstances());
		for (CustomTokenDTO tokenDTO : processDto.getChildrenTokens()) {
			saveTaskInstances(tokenDTO.getTaskInstances());
		}
	}

	private void saveTaskInstances(List<TaskInstanceDTO> dtos) {
		for (TaskInstanceDTO instanceDTO : dtos) {
			if (instanceDTO.hasEnded()) {
				taskInstanceDTOService.endTaskInstance(instanceDTO.getTaskId(), instanceDTO.getEndTime());
			}
		}
	}

	/**
	 * Only new child tokens are handled here. Each gets a token ID and IDs for its manual task
	 * instances before conversion and insert; existing children are saved later by
	 * saveChildTokenDTO.
	 */
	void createChildTokenIfAny(WorkflowProcess process) {
		if (CollectionUtils.isEmpty(process.getChildTokens())) {
			return; // no parallel in process yet
		}

		for (CustomToken child : process.getChildTokens()) {
			if (child.isNew()) {
				assignTokenId(child);
				assignTaskId(child);
				CustomTokenDTO childCustomTokenDTO = customTokenConvertor.toChildCustomTokenDTO(child);
				customTokenDtoService.create(childCustomTokenDTO);
				LOGGER.debug("Created and saved child token to database: " + child.toString());
			}
		}
	}

	private void assignTaskId(CustomToken token) {
		List<TaskInstance> instances = taskInstanceConvertor.findManualTaskInstances(token);
		for (TaskInstance taskInstance : instances) {
			assignTaskId(taskInstance);
		}
	}

	/**
	 * Synchronizes on the instance so two concurrent callers do not both draw an ID for it. An ID
	 * of zero or less counts as unassigned: ID 0 gets a generator value, while ID 5 is kept.
	 */
	private void assignTaskId(TaskInstance taskInstance) {
		if (taskInstance != null) {
			synchronized (taskInstance) {
				if (taskInstance.getId() <= 0) {
					taskInstance.setId(taskInstanceIdGenerator.queryId());
					LOGGER.debug("TaskInstance ID generated: " + taskInstance.getId());
				}
			}
		}
	}

	/**
	 * Checks isNew again so callers may call it unconditionally without drawing a second sequence
	 * value.
	 */
	private void assignTokenId(CustomToken token) {
		if (token.isNew()) {
			long tokenId = tokenIdGenerator.queryId();
			token.setId(tokenId);
			LOGGER.debug("CustomToken ID generated: " + tokenId);
		}
	}

	private void assignProcessId(WorkflowProcess process) {
		if (process.isNew()) {
			long processId = processIdGenerator.queryId();
			process.setId(processId);
			LOGGER.debug("Workflow Process ID generated: " + processId);
		}
	}

	/**
	 * Saves every child token DTO of the process, new or not; new ones were already inserted
	 * earlier in the same transaction.
	 */
	void saveChildTokenDTO(WorkflowProcessDTO processDTO) {
		if (CollectionUtils.isEmpty(processDTO.getChildrenTokens())) {
			return; // no parallel in process yet
		}

		for (CustomTokenDTO child : processDTO.getChildrenTokens()) {
			customTokenDtoService.save(child);
			LOGGER.debug("Saved child token to database: " + child.toString());
		}
	}

	/**
	 * Copies priority, and the note when it is non-null, onto the cached object, then stores it
	 * back with add.
	 */
	private void updateCache(long processId, WorkflowProcess process) {
		WorkflowProcess cached = processCache.get(processId);
		if (cached == null) {
			return;
		}
		cached.setPriority(process.getPriority());
		if (process.getNote() != null) {
			cached.setNote(process.getNote());
		}
		processCache.add(processId, cached);
	}

	/**
	 * Posted asynchronously, so listeners run after this method returns.
	 */
	private void sendUpdateEvent(String source, WorkflowProcess process) {
		getMediator().sendAsync(new ProcessPersistEvent(source, process, false));
	}

	/**
	 * Sent after a priority or notes update instead of the full persist event.
	 */
	private void sendParitalUpdateEvent(WorkflowProcess process) {
		getMediator().sendAsync(new ProcessGUIPartialUpdateEvent(process));
	}

	/**
	 * For each sub-process, its root token is saved before its process row, matching the order
	 * used for the top process.
	 */
	void saveSubProcessDTO(Collection<WorkflowProcessDTO> subProcesses) {
		if (CollectionUtils.isEmpty(subProcesses)) {
			return;
		}
		for (WorkflowProcessDTO subProcess : subProcesses) {
			customTokenDtoService.save(subProcess.getRootToken());
			processDtoService.save(subProcess);
		}
	}

	/**
	 * A null status is stored as the CREATED ordinal.
	 */
	private static int ordinal(ProcessStatus processStatus) {
		return processStatus == null ? ProcessStatus.CREATED.ordinal() : processStatus.ordinal();
	}

	/**
	 * Resolved from the service registry on first use unless a setter supplied it.
	 */
	private IClusterService getClusterService() {
		if (clusterService == null) {
			clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
		}
		return clusterService;
	}

	/**
	 * Falls back to the DefaultMediator singleton when no mediator was set.
	 */
	private IMediator getMediator() {
		if (mediator == null) {
			mediator = DefaultMediator.getInstance();
		}
		return mediator;
	}

	/**
	 * Only LogLevel.ALL processes are written by save; the others are only cached.
	 */
	private static boolean isTrace(WorkflowProcess process) {
		return process.getLogLevel() == LogLevel.ALL;
	}

	/**
	 * The setters below must be called before any read or write, since the fields they set are
	 * used without null checks.
	 */
	public void setProcessDtoService(WorkflowProcessDTOService processDtoService) {
		this.processDtoService = processDtoService;
	}

	public void setTaskInstanceDTOService(TaskInstanceDTOService taskInstanceDTOService) {
		this.taskInstanceDTOService = taskInstanceDTOService;
	}

	public void setCustomTokenDtoService(CustomTokenDTOService customTokenDtoService) {
		this.customTokenDtoService = customTokenDtoService;
	}

	public void setProcessConvertor(WorkflowProcessConvertor processConvertor) {
		this.processConvertor = processConvertor;
	}

	public void setCustomTokenConvertor(CustomTokenConvertor customTokenConvertor) {
		this.customTokenConvertor = customTokenConvertor;
	}

	public void setProcessCache(WorkflowProcessCache processCache) {
		this.processCache = processCache;
	}

	public void setClusterService(IClusterService clusterService) {
		this.clusterService = clusterService;
	}

	public void setMediator(IMediator mediator) {
		this.mediator = mediator;
	}

	public void setTaskInstanceConvertor(TaskInstanceConvertor taskInstanceConvertor) {
		this.taskInstanceConvertor = taskInstanceConvertor;
	}

	public void setTokenIdGenerator(ISequenceIdGenerator idGenerator) {
		this.tokenIdGenerator = idGenerator;
	}

	public void setTaskInstanceIdGenerator(ISequenceIdGenerator taskInstanceIdGenerator) {
		this.taskInstanceIdGenerator = taskInstanceIdGenerator;
	}

	public void setProcessIdGenerator(ISequenceIdGenerator idGenerator) {
		this.processIdGenerator = idGenerator;
	}
}
