/*
 * Validates workflow template files and stores them, and retries files whose sub-template
 * references cannot yet be resolved. runCompiler only queues a file with its reader. CompilerTask,
 * run by the scheduler, drains the queue and hands the batch to ingest. ingest reads each template
 * and checks that every referenced sub-template already exists, then save runs its checks, writes
 * the template, unpacks it and archives it. Files still unresolved get one more pass in the same
 * batch, then are requeued up to MAX_INEST_RETRY_TIMES per file path, counted in
 * ingestRetryCounter. Rejected files are logged, announced with a COMPILE_ERROR event and moved
 * aside. start must run first: CacheLoader loads the active templates, then runs the post tasks
 * registered through addPostTaskAfterCachLoaded.
 */
package com.sysavio.workflow.driver.template;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sysavio.workflow.core.DatatypeConverter;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.TypeConversionException;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.TemplateContentTypeEnum;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.core.util.TemplateValidator;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.event.TemplateEvent;
import com.sysavio.workflow.driver.template.event.TemplateEvents;
import com.sysavio.workflow.driver.template.internal.ArchivalService;
import com.sysavio.workflow.driver.template.internal.Files;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;

public class TemplateLoaderService implements ITemplateLoaderService {
    /**
     * Longest name accepted for a template or a node; isLongInvalidName passes 255 characters and
     * rejects 256.
     */
    private static final int MAX_NAME_LENGTH = 255;
    /**
     * Number of requeues allowed per file path once its second pass in a batch still has
     * unresolved references; see addToQueueForRetry.
     */
    public static final int MAX_INEST_RETRY_TIMES = 10;
    private static final String SERVICE_NAME = "Template Loader Service";

    private static final Logger LOGGER = Logger.getLogger(TemplateLoaderService.class);

    private ITemplateService templateService;

    private volatile IArchivalService archiver;
    private volatile ISchedulerService<Void> scheduler;
    private int max;

    /**
     * Bounded at 10000 entries. It is filled by runCompiler and addToQueueForRetry, and only
     * CompilerTask empties it.
     */
    private LinkedBlockingQueue<UnparsedTemplate> unparsedTemplateQueue = new LinkedBlockingQueue<TemplateLoaderService.UnparsedTemplate>(
            10000);

    /**
     * Retry counts keyed by a file's absolute path. An entry untouched for two minutes expires, so
     * its count starts again from zero; rejectTemplate drops an entry at once.
     */
    private Cache<String, AtomicInteger> ingestRetryCounter = CacheBuilder.newBuilder().maximumSize(10000)
            .expireAfterAccess(2, TimeUnit.MINUTES).build();

    private CompilerTask compilerTask = new CompilerTask();

    /**
     * Set only by CacheLoader and read under the postTasks lock, so a registered task is either
     * stored before the loader runs the stored tasks or is run straight away.
     */
    private volatile boolean cacheLoaded;

    /**
     * Post tasks in registration order. A second task under the same name replaces the first but
     * keeps its place.
     */
    private Map<String, Callable<Void>> postTasks = Maps.newLinkedHashMap();

    public TemplateLoaderService(int max, ITemplateService service) {
        this.max = max;
        this.templateService = service;
        // The field is still null here, so getScheduler builds a new Scheduler. It has to be
        // assigned before getArchiver runs, because the ArchivalService is built on this same
        // scheduler.
        scheduler = getScheduler();
        archiver = getArchiver();
    }

    public ISchedulerService<Void> getScheduler() {
        // While no scheduler is stored, each call returns a new Scheduler without storing it; only
        // the constructor and setScheduler store one.
        if (scheduler == null) {
            return new Scheduler("template", 1, 1);
        }
        return scheduler;
    }

    public void setScheduler(ISchedulerService<Void> scheduler) {
        this.scheduler = scheduler;
    }

    public IArchivalService getArchiver() {
        if (archiver == null) {
            archiver = new ArchivalService(scheduler);
        }
        return archiver;
    }

    public void setArchiver(IArchivalService archiver) {
        this.archiver = archiver;
    }

    public ITemplateService getTemplateService() {
        return templateService;
    }

    public void setTemplateService(ITemplateService templateService) {
        this.templateService = templateService;
    }

    /**
     * Files waiting for the next compiler run, including requeued retries.
     */
    public int getUningestedTemplateNumber() {
        return unparsedTemplateQueue.size();
    }

    /**
     * Goes through getIngestRetryCounter, so asking about an unknown path creates a zero counter
     * for it. Counts are kept under a file's absolute path.
     */
    public int getTemplateIngestRetryCount(String fullName) {
        AtomicInteger counter = getIngestRetryCounter(fullName);
        return counter == null ? 0 : counter.get();
    }

    /**
     * Queues the template file for the internal compiler
     * */
    @Override
    public void runCompiler(final File file, ITemplateReader reader) {
        unparsedTemplateQueue.offer(new UnparsedTemplate(file, reader));
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void start() {
        // The cache load runs as a one-off job. CompilerTask is scheduled repeatedly and returns
        // at once when the queue is empty.
        scheduler.schedule(new CacheLoader());
        scheduler.schedule(compilerTask, 0l, 10 * 1000l);
    }

    @Override
    public void stop() {
        // The archiver is stopped before the scheduler it was built on, and the STOPPED event is
        // sent asynchronously afterwards.
        archiver.stop();
        scheduler.stop();
        IMediator mediator = DefaultMediator.getInstance();
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));
    }

    /**
     * Adding unzipped-tar-gz into DB
     * */
    protected void save(File file, WorkflowTemplate template, String xmlContent) throws DriverException {
        // Every check runs before anything is written. Each one throws DriverException, which
        // ingest turns into a rejection of the file.
        checkLicense(template);
        checkVersion(template.getName(), template.getVersion());
        checkTemplateName(file, template.getName());
        checkNode(template);
        checkStartVariable(template);
        checkReferencedSubprocess(template);

        // Unpacks the archive, stores the template with its XML as JPDL content, then archives it.
        // Files.success moves the source file away; a failed move is only logged, because the
        // template is already stored.
        Files.unzipArchive(template, file);
        templateService.create(template, xmlContent, TemplateContentTypeEnum.JPDL_XML);

        archiver.run(template);
        if (!Files.success(file)) {
            LOGGER.warn("Failed to move Template file " + getTemplateKey(file));
        }
    }

    private void checkTemplateName(File file, String name) throws DriverException {
        if (isLongInvalidName(name)) {
            throw new DriverException("The name of Template on: " + getTemplateKey(file)
                    + " is too long, it has to less than 256 characters.");
        }
    }

    private void checkNode(WorkflowTemplate template) throws DriverException {
        checkNodeDuplicatedName(template);
        checkBrokenNodes(template);
        checkNodeNameLength(template);
    }

    // based on the XML parsing result and check version, name
    /**
     * @param files
     *            containing the cached unparsed templateFile, reused for the
     *            previous pending unparsed template ingestion
     * @param firstRun
     *            when the template file is firstly into system will set as true,
     *            pre-file (pending unparsed template)
     * */
    private void ingest(List<UnparsedTemplate> files, boolean firstRun) {
        // Collects the files whose references are still missing after this pass.
        List<UnparsedTemplate> pending = Lists.newArrayList();
        for (UnparsedTemplate unparsed : files) {
            File file = unparsed.file;
            ITemplateReader reader = unparsed.reader;
            WorkflowTemplate template = null;
            String xmlContent = null;
            try {
                template = reader.read();
                // Stored on the wrapper so that a later rejection can name the template in its
                // COMPILE_ERROR event.
                unparsed.template = template;
                xmlContent = reader.getXmlContent();
                List<String> unresolvedRefer = findUnresolvedRefers(template);
                // A template that refers to a sub-template not yet stored waits instead of
                // failing.
                if (!unresolvedRefer.isEmpty()) {
                    addToPendingList(pending, unparsed, unresolvedRefer);
                } else {
                    // COMPILED is sent before save's checks, so a template that then fails them
                    // also gets a COMPILE_ERROR event.
                    fireEvent(file, template, TemplateEvents.COMPILED);
                    save(file, template, xmlContent);
                }
            } catch (TemplateReaderException e) {
                handleTemplateReaderError(pending, unparsed, e);
            } catch (Exception e) {
                // Any other failure, including a DriverException from save's checks, rejects the
                // file for good.
                rejectTemplate(unparsed, e);
            }
        }

        if (!pending.isEmpty()) {
            // The second pass lets a template refer to one saved earlier in the same batch.
            // Example: for the batch [A referring to B, B], A waits, B is saved, and on the second
            // pass A resolves and is saved. Only files still unresolved after that pass are
            // requeued, so recursion goes at most one level deep.
            if (firstRun) {
                ingest(pending, false);
            } else {
                addToQueueForRetry(pending);
            }
        }
    }

    private void handleTemplateReaderError(List<UnparsedTemplate> pending, UnparsedTemplate unparsed,
            TemplateReaderException e) {
        // When the reader got as far as the name and version, a version clash rejects the file
        // even if it also has unresolved references, instead of letting it wait for them.
        if (e.hasTemplateFullName()) {
            try {
                checkVersion(e.getTemplateName(), e.getTemplateVersion());
            } catch (DriverException ce) {
                rejectTemplate(unparsed, ce);
                return;
            }
        }

        if (e.hasUnresolvedReferences()) {
            addToPendingList(pending, unparsed, e.getUnresolvedReferences());
        } else {
            rejectTemplate(unparsed, e);
        }
    }

    private String getTemplateKey(File file) {
        // Absolute path of the file, used as the retry counter key and in log messages. A null
        // file gives the empty string.
        return file == null ? StringUtils.EMPTY : file.getAbsolutePath();
    }

    private void rejectTemplate(UnparsedTemplate unparsed, Exception e) {
        die(unparsed.file, unparsed.template, e);
        // Dropping the counter means a later file at the same path starts its retries from zero.
        invalidateIngestRetryCounter(getTemplateKey(unparsed.file));
    }

    private void addToPendingList(List<UnparsedTemplate> pending, UnparsedTemplate unparsed,
            List<String> unresolvedRefer) {
        // Copies the list, so the unresolved names from the latest pass replace those from an
        // earlier one.
        unparsed.setUnResolvedRefers(unresolvedRefer);
        pending.add(unparsed);
    }

    private void addToQueueForRetry(List<UnparsedTemplate> pending) {
        for (UnparsedTemplate unparsedTemplate : pending) {
            String templateKey = getTemplateKey(unparsedTemplate.file);
            AtomicInteger counter = getIngestRetryCounter(templateKey);
            // getAndIncrement returns the count before the increment, so counts 0 to 9 requeue and
            // a file is requeued at most ten times. Example: the tenth requeue moves the count
            // from 9 to 10; the next round reads 10, which is not below 10, and rejects the file.
            // A null counter, from a failed cache load, rejects at once.
            if (counter != null && counter.getAndIncrement() < MAX_INEST_RETRY_TIMES) {
                unparsedTemplateQueue.offer(unparsedTemplate);
                LOGGER.info("Cannot find referenced Template" + unparsedTemplate.getUnresovledRefName()
                        + " for Template<" + templateKey + ">, pend the ingestion to next round , the number of retries is "
                        + counter.get() + " . ");
            } else {
                TemplateReaderException error = new TemplateReaderException("Failed to find resovled referenence :"
                        + unparsedTemplate.getUnresovledRefName() + " after " + MAX_INEST_RETRY_TIMES + " retries.");
                rejectTemplate(unparsedTemplate, error);
            }
        }
    }

    private void invalidateIngestRetryCounter(String temlateKey) {
        ingestRetryCounter.invalidate(temlateKey);
    }

    private AtomicInteger getIngestRetryCounter(String templateName) {
        AtomicInteger counter = null;
        try {
            // Guava's Cache.get creates the zero counter atomically when the key is absent. A
            // failure there is logged and null is returned; getTemplateIngestRetryCount treats
            // null as 0, and addToQueueForRetry treats it as no retries left.
            counter = ingestRetryCounter.get(templateName, () -> {
                return new AtomicInteger(0);
            });
        } catch (ExecutionException e) {
            LOGGER.warn("Unhandled exception on creating the retry counter for Template<" + templateName + ">", e);
        }
        return counter;
    }

    /**
     * @return the sub templates that referenced in current WorkflowTemplate,
     *         which are not existed in system now
     */
    private List<String> findUnresolvedRefers(WorkflowTemplate template) {
        // Names of sub-templates for which the template service returns no template; an empty list
        // means every reference is stored.
        List<String> unsolved = Lists.newArrayList();
        for (String name : template.getSubTemplateNames()) {
            if (getTemplateService().getTemplateByName(name) == null) {
                unsolved.add(name);
            }
        }
        return unsolved;
    }

    /**
     * The limit counts distinct latest templates, so a new version of a stored name always passes,
     * while a new name needs a free slot. Example: with max 5 and five names stored, a sixth name
     * is rejected, but version 2 of any of the five is accepted.
     */
    private void checkLicense(WorkflowTemplate template) throws DriverException {
        int count = getLicenseCount();
        for (WorkflowTemplate t : templateService.getLatestTemplates()) {
            if (t.getName().equals(template.getName())) {
                return;
            }
        }
        // new template name
        if (templateService.getLatestTemplates().size() >= count) {
            throw new DriverException("License unavailable for template " + template.getFullName() + ", limit = " + count);
        }
    }

    /**
     * The version must be above the latest stored one and must not exist as an active version or
     * in the legacy model. Example: if the latest version is 3, versions 3 and 2 are rejected, and
     * 4 is then checked against the other two lists.
     */
    private void checkVersion(String templateName, int version) throws DriverException {
        WorkflowTemplate latest = templateService.getTemplateByName(templateName);
        if (latest != null && latest.getVersion() >= version) {
            throw new DriverException("Template<" + templateName + "> - version must exceed " + latest.getVersion());
        }
        if (templateService.isExistedActiveVersion(templateName, version)) {
            throw new DriverException("Template <" + templateName + "> - version  " + version + " aleady exists in system");
        }

        if (templateService.isExistedInLegacyModel(templateName, version)) {
            throw new DriverException("Template <" + templateName + "> - version  " + version
                    + " aleady exists in JBPM legacy model, "
                    + "cannot re-ingest it now, please run migration tool to activate it");
        }

    }

    private void checkNodeDuplicatedName(WorkflowTemplate template) throws DriverException {
        List<String> duplicated = template.findDuplicatedNodeNames();
        if (!duplicated.isEmpty()) {
            String error = "Failed to load the Template<" + template + ">, Found duplicated Nodes " + "[ "
                    + StringUtils.join(duplicated, ",") + "] in it.";
            throw new DriverException(error);
        }
    }

    private void checkNodeNameLength(WorkflowTemplate template) throws DriverException {
        // Gathers every node name that is too long before failing, so one error lists them all.
        List<String> longNameNodes = Lists.newArrayList();
        for (Node node : template.getAllNodes()) {
            if (isLongInvalidName(node.getName())) {
                longNameNodes.add(node.getName());
            }
        }
        if (!longNameNodes.isEmpty()) {
            String error = "Failed to load the Template<" + template + ">, part of nodes name are too long, "
                    + "they have to less than 256 characters. \n " + "Please check node " + " [ "
                    + StringUtils.join(longNameNodes, ",") + "] in it.";
            throw new DriverException(error);
        }

    }

    private boolean isLongInvalidName(String name) {
        // A null name never counts as too long.
        return name != null && name.length() > MAX_NAME_LENGTH;
    }

    private void checkBrokenNodes(WorkflowTemplate template) throws DriverException {
        try {
            // The validator reports broken nodes with IllegalArgumentException. It is logged with
            // its stack trace and turned into a DriverException, so ingest rejects the file.
            TemplateValidator.noBrokenNodes(template);
        } catch (IllegalArgumentException e) {
            String error = "Failed to load the Template<" + template.getFullName() + ">. ";
            LOGGER.error(error, e);
            throw new DriverException(error + " " + e.getMessage());
        }
    }

    private void checkStartVariable(WorkflowTemplate template) throws DriverException {
        Collection<TaskVariable> variables = template.getStartTaskVariables();
        // A template with no start variables, whether null or empty, has nothing to check.
        if (variables == null || variables.isEmpty()) {
            return;
        }
        for (TaskVariable variable : variables) {
            // Variables without an initial value are skipped. Every other value must convert to
            // its declared datatype, and the first failure stops the checks.
            if (variable.getInitialValue() == null) {
                continue;
            }
            try {
                DatatypeConverter.convert(variable.getInitialValue(), variable.getDatatype());
            } catch (TypeConversionException e) {
                String error = "Failed to load the Template< " + template + ">, Found invalid start variables. "
                        + e.getCombinedMessage();
                throw new DriverException(error);
            }
        }
    }

    /**
     * @param template
     * @throws DriverException
     *             the restriction : The sub-workflow has to be a independent
     *             Workflow Template
     * */
    void checkReferencedSubprocess(WorkflowTemplate template) throws DriverException {
        // Only a template that has sub-processes is restricted: it may not itself be referenced by
        // a stored template, which keeps sub-workflow nesting to one level. The error names only
        // the first referencing template.
        if (!template.hasSubProcess()) {
            return;
        }

        List<WorkflowTemplate> referenced = templateService.findReferencedTemplate(template);
        if (!referenced.isEmpty()) {
            WorkflowTemplate first = referenced.get(0);
            String msg = "Current Template has sub template, but Current template is also the sub template of "
                    + " Template<" + first + ">. Failed to ingest it";
            throw new DriverException(msg);
        }
    }

    private void die(File file, WorkflowTemplate template, Exception e) {
        // Logs the error, announces COMPILE_ERROR with whatever template was read (which may be
        // null), then moves the file away through Files.reject.
        logError(file, e);
        fireEvent(file, template, TemplateEvents.COMPILE_ERROR);
        Files.reject(file);
    }

    private void logError(File file, Exception e) {
        String message = "Failed to ingest Template from file:" + getTemplateKey(file) + ". ";
        // Reader and driver errors get a one-line message; any other exception is logged with its
        // stack trace.
        if (isKnownException(e)) {
            LOGGER.error(message + " --" + extractSlimErrorMessage(e) + "");
        } else {
            LOGGER.error(message, e);
        }
    }

    private boolean isKnownException(Exception e) {
        return e != null && (e instanceof TemplateReaderException || e instanceof DriverException);
    }

    private String extractSlimErrorMessage(Exception e) {
        String mString = ExceptionUtils.getRootCauseMessage(e);
        // For a TemplateReaderException, the reader's own problem message replaces the root cause
        // message.
        if (e instanceof TemplateReaderException) {
            mString = TemplateReaderException.class.cast(e).getErroProblemMessage();
        }
        return mString;
    }

    private void fireEvent(Object source, WorkflowTemplate template, TemplateEvents type) {
        DefaultMediator.getInstance().sendAsync(new TemplateEvent(source, template, type));
    }

    private int getLicenseCount() {
        return max;
    }

    /**
     * Compiler task wrapper for logging
     * 
     * */
    private final class CompilerTask implements Runnable {
        @Override
        public void run() {
            if (unparsedTemplateQueue.isEmpty()) {
                return;
            }
            LOGGER.info("Got " + unparsedTemplateQueue.size() + " template files to ingest.");
            List<UnparsedTemplate> toHandle = Lists.newArrayList();
            // drainTo takes everything queued at this moment, so files requeued during this ingest
            // wait for the next run.
            unparsedTemplateQueue.drainTo(toHandle);
            if (!toHandle.isEmpty()) {
                ingest(toHandle, true);
            }
        }
    }

    /**
     * Private wrap class for holding the metadata in compiling process
     * 
     * 
     * */
    private final class UnparsedTemplate {
        /**
         * Null until the reader has parsed the file, so events for files that failed to read carry
         * no template.
         */
        public WorkflowTemplate template;
        File file;
        ITemplateReader reader;
        List<String> unresolvedRefers = Lists.newArrayList();

        UnparsedTemplate(File file, ITemplateReader reader) {
            this.file = file;
            this.reader = reader;
        }

        public void setUnResolvedRefers(List<String> unresolvedRefers) {
            this.unresolvedRefers.clear();
            this.unresolvedRefers.addAll(unresolvedRefers);
        }

        public String getUnresovledRefName() {
            return "<" + StringUtils.join(unresolvedRefers, ",") + ">";
        }

    }

    /**
     * 
     * Add the post start tasks for the Service
     * 
     * @param taskName
     *            start task name, for logging
     * @param callable
     * */
    public void addPostTaskAfterCachLoaded(String taskName, Callable<Void> callable) {
        // The lock pairs with the one in CacheLoader, so a task registered while the loader is
        // finishing is either in the map before the loader runs it or is run here. Once the cache
        // is loaded, the task runs in the caller's thread, and a failure is rethrown as
        // IllegalStateException.
        synchronized (postTasks) {
            if (cacheLoaded) {
                LOGGER.info("The Template cache is ready, executing the Task[" + taskName + "]");
                try {
                    callable.call();
                } catch (Exception e) {
                    throw new IllegalStateException("Failed to start the Task[" + taskName + "]", e);
                }
            } else {
                postTasks.put(taskName, callable);
            }
        }
    }

    private final class CacheLoader implements Callable<Void> {

        @Override
        public Void call() throws Exception {
            try {
                // Loading failures are only logged. In that case the STARTED event is skipped, but
                // the flag is still set, and the post tasks and the archiver still start.
                cacheLoaded = false;
                templateService.loadActiveTemplates();
                DefaultMediator.getInstance().sendAsync(new ServiceEvent(TemplateLoaderService.this, ServiceEvents.STARTED));
            } catch (Throwable e) {
                LOGGER.error("Failed to load templates", e);
            }
            // Setting the flag and running the stored tasks under one lock keeps
            // addPostTaskAfterCachLoaded from storing a task after the loop has passed it.
            synchronized (postTasks) {
                cacheLoaded = true;
                startPostTasks();
            }
            // The archiver starts only after the cache load and the post tasks.
            archiver.start();
            return null;
        }

        private void startPostTasks() {
            if (postTasks.isEmpty()) {
                return;
            }
            LOGGER.info("Template cache is ready now, starting the registerd post tasks.. ");
            for (Map.Entry<String, Callable<Void>> entry : postTasks.entrySet()) {
                LOGGER.info("Starting the Task[" + entry.getKey() + "]");
                try {
                    // Stored tasks run in registration order. A failure is logged and the
                    // remaining tasks still run.
                    entry.getValue().call();
                } catch (Exception e) {
                    LOGGER.error("Failed to start Task[" + entry.getKey() + "]", e);

                }
            }
        }
    }

}
