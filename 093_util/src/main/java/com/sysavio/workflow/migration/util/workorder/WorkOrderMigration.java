/*
 * Migrates work orders by grouping each process with its sub processes, so that each group is
 * saved through ProcessPersistenceService in one call. migrate() first loads the known template
 * names. It then reads processes from WorkflowProcessReader page by page. Each page goes through
 * preMigrateWorkflowProcess, which groups processes and filters on template activation and status,
 * and then through migrateWorkflowProcesses, which checks templates and earlier migration and then
 * saves. Every rejection or failure goes into instance fields that persist across pages, and
 * generateProcessReport summarises them at the end. migrate() closes the session factory and never
 * clears the recorded state, so each instance serves one run.
 */
package com.sysavio.workflow.migration.util.workorder;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.hazelcast.config.Config;
import com.hazelcast.core.Member;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cluster.ClusterService;
import com.sysavio.workflow.driver.internal.PersistenceServiceFactory;
import com.sysavio.workflow.driver.internal.ProcessPersistenceService;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.springframework.util.CollectionUtils;

public class WorkOrderMigration {

	private Logger logger = Logger.getLogger(WorkOrderMigration.class);
	
	private ProcessPersistenceService processPersistenceService;
	
	private WorkflowProcessReader workflowProcessReader;
	
	/**
	 * Set after a group whose parent has ERROR status is saved successfully; its only effect is
	 * the closing warning in the report.
	 */
	private boolean hasFailedProcess = false; 
	
	/**
	 * Entries are "parentId:STATUS" for groups rejected because the parent or a sub process has an
	 * unsupported status. The three-argument constructor swaps in the caller's list, so the caller
	 * sees the entries added during the run.
	 */
	private List<String> invalidStatusProcess= new ArrayList<String>(); 
	
	/**
	 * Deactivated templates, stored as "fullName,id:templateId". Because this is a set, a template
	 * shared by several parents is listed once; the parents themselves go into
	 * invalidTemplateProcess.
	 */
	private Set<String> invalidTemplates = new LinkedHashSet<String>(); 
	
	private Set<Long> invalidTemplateProcess = new LinkedHashSet<Long>();
	
	/**
	 * Parent ids skipped because WorkflowProcessDTO already holds a row with that id.
	 */
	private List<Long> skipProcesses= new ArrayList<Long>(); 
	
	/**
	 * Maps a parent id to the template full names, from the parent and its subs, that are absent
	 * from allTemplateFullName.
	 */
	private Map<Long,Set<String>> processesNoTemplate = new LinkedHashMap<Long,Set<String>>();
	
	/**
	 * Maps a parent id to the exception thrown while saving its group; insertion order is kept, so
	 * the report lists failures in the order they happened.
	 */
	private Map<Long,Exception> errorProcesses = new LinkedHashMap<Long,Exception>();
	
	/**
	 * Ids of every parent and sub process already put into a group. The set is kept across pages,
	 * so a process met again on a later page is not grouped or counted twice.
	 */
	private Set<Long> convertedProcess = new HashSet<Long>();
	
	private int processPageSize = 100;
	
	/**
	 * Shared by all instances. initSessionFactory overwrites its connection URL just before each
	 * build, so the URL takes effect in the factory built right after.
	 */
	private static Configuration configuration = new Configuration().configure("/hibernate.cfg-workorder.xml");
	
	private SessionFactory sessionFactory;
	
	/**
	 * Replaced at the start of migrate(); validateTemplate checks process template names against
	 * it by exact string match.
	 */
	private List<String> allTemplateFullName = new ArrayList<String>();
	
	/**
	 * A group is migrated only if its parent and every sub process have one of these statuses.
	 */
	private ArrayList<ProcessStatus> supportedStatus = Lists.newArrayList(ProcessStatus.ERROR,ProcessStatus.CANCELLED,ProcessStatus.COMPLETED);
	
	public WorkOrderMigration(WorkflowProcessReader workflowProcessReader, ProcessPersistenceService processPersistenceService) {
		this.processPersistenceService = processPersistenceService;
		this.workflowProcessReader = workflowProcessReader;
	}

	public WorkOrderMigration(WorkflowProcessReader workflowProcessReader, ProcessPersistenceService processPersistenceService, List<String> invalidStatusProcess) {
		this.processPersistenceService = processPersistenceService;
		this.workflowProcessReader = workflowProcessReader;
		this.invalidStatusProcess = invalidStatusProcess;
	}
	
	/**
	 * The session factory is built first because both the reader and the persistence service are
	 * created from it.
	 */
	public WorkOrderMigration(Args args) {
		initSessionFactory(args.getConnectUrl());
		this.workflowProcessReader = new WorkflowProcessReader(args, sessionFactory);
		processPersistenceService = buildProcessPersistenceService();
	}
	
	private void initSessionFactory(String connectUrl) {
		configuration.setProperty("hibernate.connection.url", connectUrl);
		sessionFactory = configuration.buildSessionFactory();
	}

	/**
	 * The finally block closes the factory even when loading or reporting throws. The constructors
	 * that take the services directly leave sessionFactory null, so nothing is closed for them.
	 */
	public void migrate() {
		try {
		Stopwatch allProcessStopwatch = Stopwatch.createStarted();
		setAllTemplateFullName(workflowProcessReader.getAllTemplateFullName());
		
		long processCount = workflowProcessReader.getWorkflowProcessCount();
		
		logger.info("Found " + processCount + " Work Orders to migrate.");
		
		int successCount = 0;
		
		// more records than one page: migrate page by page
		if( processCount > getProcessPageSize())  {
			logger.info("Use page mode to migrate Work Orders, " + getProcessPageSize() + " records per page");
			// maxPage is the last zero-based page index. For example, 250 records at 100 per page
			// give 250/100 = 2, so pages 0, 1 and 2 are read at offsets 0, 100 and 200. For an
			// exact multiple such as 200, the last page (offset 200) is empty and migrates
			// nothing.
			long maxPage = processCount / getProcessPageSize();
			
			for(int i = 0; i <= maxPage; i ++) {
				Stopwatch stopWatch = Stopwatch.createStarted();
				
				List<WorkflowProcess> workflowProcesses = getProcessesByPage(i, getProcessPageSize());
				int migratedProcessCount = migrateWorkflowProcesses(workflowProcesses);
				successCount += migratedProcessCount;
				
				stopWatch.stop();
				
				logger.info("Migrated the  Work Orders in " + (i + 1) + "/" + (maxPage + 1) + " page, " + migratedProcessCount + " successful, cost time : " + stopWatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
			}
		} else if(processCount > 0){
			
			// A page size of 0 makes the reader apply no row limit, so every matching row is read
			// in one query.
			List<WorkflowProcess> workflowProcesses = getProcessesByPage(0, 0);
			
			successCount += migrateWorkflowProcesses(workflowProcesses);
			
			logger.info("Migrated all Work Order(s) at once, " + successCount + " successful");
			
		}
		
		allProcessStopwatch.stop();
		
		logger.info("All Work Order(s) migration time : " + allProcessStopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
		generateProcessReport(successCount, errorProcesses, skipProcesses);
		} finally {
		if(sessionFactory != null) {
			sessionFactory.close();
		}
		}
		
	}

	private List<WorkflowProcess> getProcessesByPage(int i, int pageSize) {
		
		List<WorkflowProcess> workflowProcesses;
		// A load failure is logged and treated as an empty page, so the run goes on with the next
		// page instead of stopping.
		try {
			int startIndex = i * pageSize;
			workflowProcesses = workflowProcessReader.getWorkflowProcess(startIndex, pageSize);
		} catch (Exception e) {
			logger.info("Failed to load Work Orders from database.", e);
			workflowProcesses = Collections.emptyList();
		}
		return workflowProcesses;
	}

	/**
	 * Groups the workflow processes with their sub processes and keeps only the groups
	 * whose template is active and whose processes are all in a supported status.
	 * 
	 * @param workflowProcesses
	 *            Workflow processes to be migrated
	 */
	private List<ProcessWrapper>  preMigrateWorkflowProcess(List<WorkflowProcess> workflowProcesses) {
		 List<ProcessWrapper> convertedPorcessBeanList = new ArrayList<ProcessWrapper>();
		 
		for(WorkflowProcess workflowProcess : workflowProcesses) {
			
			// Skips processes that already belong to a group built on this page or an earlier one.
			if(convertedProcess.contains(workflowProcess.getId()))
				continue;
			
			ProcessWrapper processWrapper = convertToParentProcess(workflowProcess);
			convertedPorcessBeanList.add(processWrapper);
		}
		
		List<ProcessWrapper> processesWithRightStatus = new ArrayList<ProcessWrapper>();
		for(ProcessWrapper processWrapper : convertedPorcessBeanList) {
			
			WorkflowProcess parent = processWrapper.getParent();
			
			// filter the process that has not active(deactived) template
			if(!parent.isActivatedTemplate()){
				// A deactivated parent template rejects the whole group before any status is
				// checked.
				logger.warn("The template <" + parent.getTemplateFullName() + ", id:"+ parent.getTemplateId()+"> for Work Order[" + parent.getId() + "] has been deactivated , abort the migration for it.");
				addInvalidTemplate(parent);
			} else if(isProcessMeetStatus(parent)
					&& isSubProcessInRightStatus(processWrapper.getSubProcessList())){
				processesWithRightStatus.add(processWrapper);
			} else {
				// Reached when the parent or any sub process has a status outside supportedStatus;
				// only the parent's id and status are recorded.
				addToInvalidStatus(parent);
			}
		}
		return processesWithRightStatus;
	}

	private int migrateWorkflowProcesses(List<WorkflowProcess> workflowProcesses) {
		
		List<ProcessWrapper> meetStatusProcessList = preMigrateWorkflowProcess(workflowProcesses);
		
		int successCount=0;
		// for each workflow process whose templates exist, if it has already been migrated to the new table ProcessDTO
		// true , record the process to a skip list and report it at the end.
		// else, try to save this process to the new table ProcessDTO
		for(ProcessWrapper processWrapper : meetStatusProcessList) {
			WorkflowProcess parent = processWrapper.getParent();
			
			// A group with any template missing from allTemplateFullName has already been recorded
			// in processesNoTemplate and is left out.
			if(!isTemplateExistsInNewTable(processWrapper)) {
				continue;
			}
			
			// Only the parent id is checked; an existing row skips the whole group, sub processes
			// included.
			if(isWorkflowProcessExistsInNewTable(parent)){
				addSkippedProcessForReport(parent);
				logger.info("The Work Order[" + parent.getId() + "] has been migrated in previous operation, skip it.");
				continue;
			} 
			// Adds 1 for a successful save and 0 when the save throws.
			successCount += migrateWorkflowProcess(processWrapper);
		}
		return successCount;
	}

	private void addToInvalidStatus(WorkflowProcess parentProcess) {
		invalidStatusProcess.add(parentProcess.getId() + ":" + parentProcess.getStatus());
	}

	private void addInvalidTemplate(WorkflowProcess process) {
		invalidTemplates.add(process.getTemplateFullName()+",id:"+process.getTemplateId());
		invalidTemplateProcess.add(process.getId());
	}
	
	/**
	 * It has two parts
	 * 1. if the process is a sub process, it finds the parent process of it through its super process token
	 * 2. if the process is a parent process, it finds the sub processes
	 * Finally, the parent process is grouped with all its sub processes, so that they can be saved together.
	 */
	private ProcessWrapper convertToParentProcess(WorkflowProcess workflowProcess) {

		WorkflowProcess parent = workflowProcess;
		List<WorkflowProcess> sub = new ArrayList<WorkflowProcess>();
		
		// Case 2 , if it is a parent process 
		List<WorkflowProcess> subProcesses = getSubProcess(workflowProcess);
		
		// A non-empty result means the process is itself a parent; the super process token is
		// followed only when there are none.
		if(!CollectionUtils.isEmpty(subProcesses)){
			sub = subProcesses;
		}
		// Case 1 , if it's a sub process 
		else if(isWorkflowProcessHasParent(workflowProcess)){
			// The parent comes from the super token's process instance. Its sub processes are
			// reloaded so that the group also holds the siblings of the given process.
			WorkflowProcess parentProcess = workflowProcess.getSuperProcessToken().getProcessInstance();
			parent = parentProcess;
			sub = getSubProcess(parentProcess);
		}
		// Marks every id in the group, so preMigrateWorkflowProcess skips later occurrences of any
		// member.
		addToConvertedSet(parent,sub);
		
		return new ProcessWrapper(parent, sub);
	}

	private void addToConvertedSet(WorkflowProcess parent,
			List<WorkflowProcess> subProcesses) {
		convertedProcess.add(parent.getId());
		for(WorkflowProcess subProcess : subProcesses){
			convertedProcess.add(subProcess.getId());
		}
	}

	private int migrateWorkflowProcess(ProcessWrapper processWrapper) {
		// saveProcess has already logged the error and stored it in errorProcesses, so this catch
		// only logs again and reports 0.
		try {
			saveProcess(processWrapper);
		} catch (Exception e) {
			long id = processWrapper.getParent() != null ? processWrapper.getParent().getId() : -1;
			logger.warn("Error happend when migrating Work Order[" + id + "]", e);
			return 0;
		}
		// Only a successful save can set the flag; a failed save of an ERROR parent returns before
		// this point.
		if(!hasFailedProcess && processWrapper.getParent().getStatus().equals(ProcessStatus.ERROR)){
			hasFailedProcess = true;
		}
		return 1;
	}

	private boolean isWorkflowProcessHasParent(WorkflowProcess workflowProcess) {			
		return workflowProcess.getSuperProcessToken() != null;
	}
	
	private void saveProcess(ProcessWrapper processWrapper) {
		WorkflowProcess parent = processWrapper.getParent();
		List<WorkflowProcess>  subProcessList = processWrapper.getSubProcessList();
		try {
			processPersistenceService.saveProcess(parent , subProcessList);
		} catch (Exception e) {
			long id = processWrapper.getParent() != null ? processWrapper.getParent().getId() : -1;
			logger.error("Error happend when migrating Work Order[" + id + "]", e);
			addErrorProcessForReport(parent, e);
			// The original exception stays in errorProcesses for the report. The caller gets a new
			// RuntimeException with no message or cause, which only signals failure.
			throw new RuntimeException();
		}
	}

	private boolean isWorkflowProcessExistsInNewTable(WorkflowProcess processParent) {
		// Any count of WorkflowProcessDTO rows above zero for this id counts as already migrated.
		return workflowProcessReader.getProcessDTOCountById(processParent.getId()) > 0;
	}
	
	/**
	 * Collects every missing name across the parent and its subs instead of stopping at the first.
	 * For example, a parent with template A and subs with B and A, where only A is missing,
	 * records {A} under the parent id.
	 */
	private boolean isTemplateExistsInNewTable(ProcessWrapper processWrapper) {
		WorkflowProcess parent = processWrapper.getParent();
		List<WorkflowProcess> subProcessList = processWrapper.getSubProcessList();
		Set<String> noTemplate = new HashSet<String>(); 
		
		validateTemplate(noTemplate, parent);
		for(WorkflowProcess sub : subProcessList) {
			validateTemplate(noTemplate, sub);
		}
				
		if(noTemplate.size() > 0){
			processesNoTemplate.put(parent.getId(), noTemplate);
			return false;
		}
		return true;
	}

	private void validateTemplate(Set<String> noTemplate,	WorkflowProcess process) {
		String subTemplateName = process.getTemplateFullName();
		if(!allTemplateFullName.contains(subTemplateName)) {
			logNoTemplateWarning(process);
			noTemplate.add(subTemplateName);
		}
	}

	private void logNoTemplateWarning(WorkflowProcess process) {
		logger.warn("The Template<"+process.getTemplateFullName()+",id:"+process.getTemplateId()+"> for  Work Order[" + process.getId() + "] has not been migrated, skip it.");
	}

	private void generateProcessReport(long success,Map<Long,Exception> errorMaps,List<Long> existedInNewTable){
		
		StringBuilder reportMessage = new StringBuilder(); 
		reportMessage.append(success + " Work Order(s) migrated, ");
		reportMessage.append(errorMaps.size() + " failed, ");
		reportMessage.append(getSkipCount() + " skipped.");
		logger.info(reportMessage.toString());
		// The lead-in line appears only for failures, missing templates or invalid statuses, not
		// for deactivated templates or earlier migrations.
		if(errorMaps.size() > 0 || processesNoTemplate.size() >0 || invalidStatusProcess.size() > 0){
			logger.info("For details see below:");
		}
		
		if(invalidTemplates.size() > 0) {
			logger.info(" Skipped " + invalidTemplateProcess.size() + " Work Worder(s), because the dependent Template is deactivated but it includes some sub Work Order(s) with the activated template. " +
					"\n Work Order["+ StringUtils.join(invalidTemplateProcess,",")+"],\n Templates["+StringUtils.join(invalidTemplates.toArray(),",")+"]");
		}
		
		if(processesNoTemplate.size() > 0){
			String temlateNameList = getUniqueTemplateName(processesNoTemplate.values());
			logger.info(" Skipped " + processesNoTemplate.size() + " Work Order(s), because the dependent Template(s) were not migrated successfully.\n Work Order["+
						StringUtils.join(processesNoTemplate.keySet(),",")+"], \n Templates["+temlateNameList+"]");
		}
		
		if(invalidStatusProcess.size() > 0) {
			logger.info(" Skipped " + invalidStatusProcess.size() + " Work Order(s), because the status of the Work Order or sub Work Order is not in right status <"+getSupportedStatusString()+">.\n Work Order["
			+ StringUtils.join(invalidStatusProcess,",")+"]");
			// After the comma-joined list, prints each id:status entry again on its own line.
			logger.info(StringUtils.join(invalidStatusProcess, "\n"));
		}
		
		if(existedInNewTable.size() > 0){
			logger.info(" Skipped " + existedInNewTable.size() + " Work Order(s), because they have been migrated in previous operation.\n Work Order["+StringUtils.join(existedInNewTable,",")+"]");
		}
		
		if(errorMaps.size() > 0){
			logger.info(" Failed to migrate " + errorMaps.size() + " Work Orders,");
			for(Map.Entry<Long, Exception> entry : errorMaps.entrySet()){
				logger.info("\tWork Order[" + entry.getKey() + "] : "+ entry.getValue().getMessage());
			}
		}
		
		if(hasFailedProcess) {
			logger.warn("There are Work Orders with FAILED status  migrated, they will not be available until workflow service is restarted.");
		}
	}

	private String getSupportedStatusString() {
		return StringUtils.join(supportedStatus,",");
	}

	private int getSkipCount() {
		// Adds up four categories: already migrated, missing templates, invalid status and
		// deactivated template. For example, 2, 1, 3 and 0 give "6 skipped".
		return skipProcesses.size() + processesNoTemplate.size() + invalidStatusProcess.size() + invalidTemplateProcess.size();
	}

	private String getUniqueTemplateName(Collection<Set<String>> values) {
		// A LinkedHashSet lists a template missing for several parents only once, in the order it
		// was first seen.
		HashSet<String> names = new LinkedHashSet<String>();
		for(Set<String> set : values) {
			names.addAll(set);
		}
		return StringUtils.join(names.toArray(),",");
	}

	private void addErrorProcessForReport(WorkflowProcess parentProcess, Exception e) {
		errorProcesses.put(parentProcess.getId(),e);
	}

	private void addSkippedProcessForReport(WorkflowProcess parentProcess) {
		skipProcesses.add(parentProcess.getId());
	}

	/**
	 * Puts the cache and the cluster service into the default ServiceRegistry before creating the
	 * persistence service from sessionFactory, which must already be built.
	 */
	ProcessPersistenceService buildProcessPersistenceService() {
		ServiceRegistry.getDefault().register("Process Cache", new DummyCache("dummy cache", 0));
		DummyClusterService dummyCluster = new DummyClusterService(new Config());
		ServiceRegistry.getDefault().register(dummyCluster.getServiceName(), dummyCluster);

		return PersistenceServiceFactory.createPersistenceService(sessionFactory);
	}
	
	/**
	 * A cache whose methods store nothing: add, cache and uncache have empty bodies, and get
	 * returns null, so every lookup misses.
	 */
	class DummyCache extends WorkflowProcessCache {
		public DummyCache(String name, int size) {
			super(name, size);
		}

		@Override
		public void add(Serializable key, WorkflowProcess entity) {
		}

		public void cache(long key, WorkflowProcess entity) {
		}

		public void cache(long id, WorkflowProcess entity, boolean l2CacheOnly) {
		}

		public void uncache(long key) {
		}

		@Override
		public WorkflowProcess get(Serializable key) {
			return null;
		}
	}
	
	/**
	 * Reports itself as master and as the local member for any address, owns no key, and returns
	 * null for the local member and the member set.
	 */
	class DummyClusterService extends ClusterService {
		public Member getLocalMember() {
			return null;
		}

		public boolean isOwner(Object key) {
			return false;
		}

		public Set<Member> members() {
			return null;
		}

		public boolean isLocalMember(InetSocketAddress address) {
			return true;
		}

		public boolean isMaster() {
			return true;
		}

		public DummyClusterService(Config config) {
			super(config);
		}
	}

	public void setAllTemplateFullName(List<String> allTemplateFullName) {
		this.allTemplateFullName = allTemplateFullName;
	}
	
	/**
	 * Must be positive before migrate() runs: for more than zero records, migrate() divides the
	 * record count by it.
	 */
	public void setProcessPageSize(int processPageSize) {
		this.processPageSize = processPageSize;
	}

	public int getProcessPageSize() {
		return processPageSize;
	}

	/**
	 * Finds processes whose super process token is one of this process's child tokens or its root
	 * token. Only direct sub processes are returned, not their own sub processes.
	 */
	public List<WorkflowProcess> getSubProcess(WorkflowProcess workflowProcess) {
		
		Collection<CustomToken> childTokens = workflowProcess.getChildTokens();
		List<Long> childTokenIdsAndRootTokenId = new ArrayList<Long>();

		for(CustomToken child : childTokens) {
			childTokenIdsAndRootTokenId.add(child.getId());
		}
		childTokenIdsAndRootTokenId.add(workflowProcess.getRootToken().getId());
		
		List<WorkflowProcess> subprocesses = workflowProcessReader.getSubprocess(childTokenIdsAndRootTokenId);
		
		return subprocesses;
	}

	/**
	 * every subprocess must be in one of the supported statuses COMPLETED, ERROR, CANCELLED
	 */
	private boolean isSubProcessInRightStatus(List<WorkflowProcess> subProcesses) {
		// With no sub processes, the parent's own status decides the outcome.
		if (CollectionUtils.isEmpty(subProcesses)) {
			return true;
		}

		boolean isMeet = true;
		for (WorkflowProcess subProcess : subProcesses) {
			if(!isProcessMeetStatus(subProcess)){
				isMeet = false;
				break;
			}
			
		}
		return isMeet;
	}

	/**
	 * check if a single process is in the right status in COMPLETED, ERROR, CANCELLED
	 * @param workflowProcess
	 * @return boolean
	 */
	private boolean isProcessMeetStatus(WorkflowProcess workflowProcess) {

		ProcessStatus status = workflowProcess.getStatus();
		return supportedStatus.contains(status);
	}
}
