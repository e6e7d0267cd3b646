/*
 * Migrates workflow templates from the old table into a new table, storing each one as FS_BINARY
 * content produced by an ITemplateCoder, and then runs the work-order migration.
 * TemplateTableReader stages the templates in a temporary table, removes duplicates and activates
 * them all, and the ids that were inactive are remembered so the new rows keep that type. Each
 * template is then skipped, refreshed in place, or encoded and saved through TemplateDAO. Failures
 * collect in errorTemplates and skips in skipTemplateIds for a final log report. verifyTemplate
 * instead round-trips templates through the binary coder and compares traversal paths written
 * under log/. postMigrate drops the temporary table and closes Hibernate, so it has to come last.
 */
package com.sysavio.workflow.migration.util;

import com.google.common.base.Joiner;
import com.google.common.base.Stopwatch;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.TemplateContentTypeEnum;
import com.sysavio.workflow.core.entity.WorkflowTemplateDTO;
import com.sysavio.workflow.core.entity.WorkflowTemplateTypeId;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.core.util.Watch;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.internal.ConvertorFactory;
import com.sysavio.workflow.driver.template.ITemplateCoder;
import com.sysavio.workflow.driver.template.TemplateObjectConvertor;
import com.sysavio.workflow.driver.template.coder.TemplateCoderBinaryImpl;
import com.sysavio.workflow.driver.template.coder.TemplateCoderFactory;
import com.sysavio.workflow.driver.template.coder.TemplateSerializerVersion;
import com.sysavio.workflow.driver.template.internal.TemplateDAO;
import com.sysavio.workflow.migration.util.workorder.Args;
import com.sysavio.workflow.migration.util.workorder.WorkOrderMigration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.hibernate.impl.SessionFactoryImpl;

public class WorkflowDataMigrator {

    private Logger logger = Logger.getLogger(WorkflowDataMigrator.class);

    // handler to read Workflow Template
    private TemplateTableReader templateTableReader;

    /**
     * Turns a WorkflowTemplate plus its encoded content into the DTO that is stored in the new
     * table.
     */
    private TemplateObjectConvertor templateConvertor;

    /**
     * Maps each failed template id, as a string, to its exception in insertion order. A non-empty
     * map makes migrateWorkflowTemplate throw after the report has been logged.
     */
    private Map<String, Exception> errorTemplates = new LinkedHashMap<String, Exception>();

    /**
     * Ids of templates already in the new table that were not refreshed. They appear in the
     * report's skipped count.
     */
    private List<Long> skipTemplateIds = new ArrayList<Long>();

    private ITemplateCoder templateCoder;

    private TemplateDAO templateDAO;

    /**
     * Set only by the Args constructor. migrate runs it after the templates.
     */
    private WorkOrderMigration woMigration;

    /**
     * Whether templates already present in the new table are refreshed in place
     * with the current serializer, as long as no conflicting version exists.
     */
    private boolean refreshTemplateMode = false;

    /**
     * Reads and verifies templates in the database that hibernate.cfg.xml names.
     */
    public WorkflowDataMigrator() {
        // verifyTemplate needs only the reader and the coder set here, with the session factory
        // taken from the classpath configuration.
        HibernateUtil.setSessionFactory((SessionFactoryImpl) new org.hibernate.cfg.Configuration()
                .configure("/hibernate.cfg.xml").buildSessionFactory());
        this.templateTableReader = new TemplateTableReader();
        this.templateCoder = createTemplateCoder();
    }

    /**
     * Takes its collaborators from the caller and leaves refreshTemplateMode false.
     * migrateTemplateByIds uses exactly these four collaborators.
     */
    public WorkflowDataMigrator(TemplateDAO templateDao, TemplateTableReader templateTableReader,
            TemplateObjectConvertor templateConvertor, ITemplateCoder templateCoder) {
        super();
        this.templateDAO = templateDao;
        this.templateTableReader = templateTableReader;
        this.templateConvertor = templateConvertor;
        this.templateCoder = templateCoder;
    }

    /**
     * The session factory must be built against the given URL first, because the DAO created next
     * takes it from HibernateUtil.
     */
    public WorkflowDataMigrator(Args args) {
        initHibernateUtil(args.getConnectUrl());
        this.templateDAO = new TemplateDAO(HibernateUtil.getSessionFactory());
        this.templateTableReader = new TemplateTableReader();
        this.templateConvertor = ConvertorFactory.createTemplateConvertor();
        this.templateCoder = createTemplateCoder();
        this.woMigration = new WorkOrderMigration(args);
        this.refreshTemplateMode = args.isRefreshTemplateMode();
    }

    /**
     * Produces the FS_BINARY coder, which verifyTemplate later casts to TemplateCoderBinaryImpl.
     */
    private ITemplateCoder createTemplateCoder() {
        TemplateCoderFactory templateCoderFactory = new TemplateCoderFactory();
        templateCoderFactory.start();
        ITemplateCoder coder = new TemplateCoderFactory().create(TemplateContentTypeEnum.FS_BINARY);
        templateCoderFactory.stop();
        return coder;
    }

    /**
     * Templates go before work orders. If any template fails, migrateWorkflowTemplate throws, and
     * neither the work-order migration nor postMigrate runs.
     */
    public void migrate() {
        final Stopwatch migrationCostTime = Stopwatch.createStarted();
        migrateWorkflowTemplate();
        woMigration.migrate();
        postMigrate();
        migrationCostTime.stop();
        logger.info("Migration total cost time : " + Watch.cost(migrationCostTime));
    }

    /**
     * To Verify the template can be encoded and decoded correctly
     */
    public void verifyTemplate() {
        new File("log/template/").mkdirs();
        // The max.no system property, read with a default of 200, caps how many templates are
        // checked.
        String maxNo = System.getProperty("max.no");
        int maxTemplates = Configuration.toInteger(maxNo, 200);
        // This is the same staging as in migrateWorkflowTemplate. The inactive ids are read before
        // activateAllTemplates so the list is taken while they are still marked inactive.
        this.templateTableReader.copyWorkflowTemplateIntoTmpTable();
        this.templateTableReader.removeDuplicateTemplatesFromTmpTable();
        List<Long> inactiveTemplateIds = this.templateTableReader.loadInactiveTemplateIds();
        this.templateTableReader.activateAllTemplates();
        logger.info(
                "Following template are activated for migration purpose and would be inactivated later in new tables:"
                        + Joiner.on(",").join(inactiveTemplateIds));
        List<Long> ids = this.templateTableReader.loadTemplateIds();
        int count = 0;
        logger.info("\n\nThere're " + ids.size() + " template(s) to Verify \n\n\n");
        int failed = 0;
        new File("log/template/").mkdirs();

        TemplateCoderBinaryImpl coder = (TemplateCoderBinaryImpl) this.templateCoder;
        // count grows before the work is done, so a template that throws still uses up the cap.
        // With a cap of 200, the loop breaks on the 201st id.
        for (long id : ids) {
            if (count >= maxTemplates) {
                break;
            }
            count++;
            try {
                logger.info("Verif template Pre-Loading template id:" + id);
                Stopwatch templateStopwatch = Stopwatch.createStarted();
                WorkflowTemplate template = this.templateTableReader.loadTemplate(id);
                // Writes the traversal text to log/<name>.jpdl and returns it for the comparison
                // after decoding.
                String jpdlTemplatePath = writeFile(template, ".jpdl");
                logger.info("The original template path size :" + jpdlTemplatePath.length());
                Stopwatch stopwatch = Stopwatch.createStarted();

                String encodingString = coder.encode(template);
                boolean wrongActionClass = false;
                // Errors the coder reports during encoding mark the template failed, even when its
                // round trip compares equal.
                if (!coder.getErrors().isEmpty()) {
                    logger.warn("Found some errors:\n" + StringUtils.join(coder.getErrors(), "\n"));
                    wrongActionClass = true;
                }
                logger.info("Encode template[" + template.getFullName() + ", id:"
                        + template.getId() + "] in " + Watch.cost(stopwatch));
                writeFile(template.getFullName(), encodingString);
                stopwatch = Stopwatch.createStarted();
                WorkflowTemplate deTemplate = coder.decode(encodingString);
                logger.info("Decode template[" + template.getFullName() + ", id:"
                        + template.getId() + "] in " + Watch.cost(stopwatch));
                String deTemplatePath = writeFile(deTemplate, ".denomal");
                logger.info("The decode  template path size :" + deTemplatePath.length());
                // Compares the three traversal paths before and after the round trip, ignoring
                // case.
                boolean equals = StringUtils.equalsIgnoreCase(deTemplatePath, jpdlTemplatePath);
                logger.info(" is Equals? " + equals);
                // Only completed checks are counted in failed. Templates that throw go to
                // errorTemplates instead, so the running "not pass" total leaves them out.
                if (wrongActionClass || !equals) {
                    failed++;
                }
                templateStopwatch.stop();
                logger.info("Verifed template[" + template.getFullName() + ", id:"
                        + template.getId() + "] total cost time : "
                        + templateStopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
            } catch (Exception e) {
                logger.error("error happened during verifing template id:" + id, e);
                addErrorTemplateForReport(id, e);
            }
            logger.info("Handle " + count + ", " + failed + " tempalte not pass the verification.");
        }
    }

    /**
     * Writes the encoded string to log/<name>.Binary. An IOException is only logged, and
     * verification goes on.
     */
    private void writeFile(String fullName, String encodingString) {
        try {
            FileWriter fWriter = new FileWriter(new File(getFileName(fullName) + ".Binary"));
            fWriter.append(encodingString);
            fWriter.close();
        } catch (IOException e) {
            logger.error("fail to write file:" + fullName, e);
        }

    }

    private String getFileName(String fullName) {
        // Removes all whitespace, so "Order Flow 2" gives "log/OrderFlow2".
        String name = fullName.replaceAll("\\s+", "");
        return "log/" + name;
    }

    /**
     * The suffix is appended before whitespace is removed. An IOException propagates to the catch
     * block in verifyTemplate.
     */
    private String writeFile(WorkflowTemplate template, String type) throws IOException {
        String jpdlTemplate = loggerTemplate(template);

        FileWriter fWriter = new FileWriter(new File(getFileName(template.getFullName() + type)));
        fWriter.append(jpdlTemplate);
        fWriter.close();
        return jpdlTemplate;
    }

    /**
     * Builds a text fingerprint of the template's structure with three lines: the breadth-first
     * node path, the depth-first node path and the greedy breadth-first transition path. Equal
     * fingerprints are taken to mean that decoding restored the structure.
     */
    private String loggerTemplate(WorkflowTemplate template) {
        NodePath breadSearchPath = new NodePath();
        template.breadthFirstTraversal(breadSearchPath);
        NodePath depthSearchPath = new NodePath();
        template.depthFirstTraversal(depthSearchPath);
        TransitionPath tPath = new TransitionPath();
        template.greedyBreadthFirstTraversal(tPath);
        return breadSearchPath.getPath() + "\n" + depthSearchPath.getPath() + "\n"
                + tPath.getPath();
    }

    /**
     * The temporary table is dropped while Hibernate is still open, and then Hibernate is closed.
     * After this point the DAO and the reader cannot be used.
     */
    private void postMigrate() {
        this.templateTableReader.dropTmpTable();
        HibernateUtil.close();
    }

    /**
     * Loads hibernate.cfg.xml and then overrides only the connection URL, leaving every other
     * setting from the file.
     */
    private void initHibernateUtil(String connectUrl) {
        org.hibernate.cfg.Configuration configuration = new org.hibernate.cfg.Configuration();
        configuration.configure("/hibernate.cfg.xml");
        configuration.setProperty("hibernate.connection.url", connectUrl);
        HibernateUtil.setSessionFactory((SessionFactoryImpl) configuration.buildSessionFactory());
    }

    /**
     * Migrate all Workflow Templates.
     */
    void migrateWorkflowTemplate() {
        final Stopwatch allTemplateStopwatch = Stopwatch.createStarted();
        this.templateTableReader.copyWorkflowTemplateIntoTmpTable();
        this.templateTableReader.removeDuplicateTemplatesFromTmpTable();
        // The inactive ids are captured before activation and passed along, so
        // decideTemplateTypeId can give those templates the INACTIVE type in the new table.
        List<Long> inactiveTemplateIds = this.templateTableReader.loadInactiveTemplateIds();
        this.templateTableReader.activateAllTemplates();
        logger.info(
                "Following template are activated for migration purpose and would be inactivated later in new tables:"
                        + Joiner.on(",").join(inactiveTemplateIds));
        List<Long> ids = this.templateTableReader.loadTemplateIds();
        logger.info("There're " + ids.size() + " template(s) to migrate");
        int successCount = migrateTemplateByIds(inactiveTemplateIds, ids);
        allTemplateStopwatch.stop();
        logger.info("All template migration time : "
                + allTemplateStopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
        // The report is logged before the throw, so failure details reach the log even though the
        // migration then aborts.
        generateTemplateReport(ids.size(), successCount, this.errorTemplates, this.skipTemplateIds);
        throwExceptionIfErrorDuringMigration();
    }

    /**
     * Only entries in errorTemplates count here. Missing templates, templates with duplicate node
     * names, and skipped templates never add to the map, so they do not make the migration fail.
     */
    private void throwExceptionIfErrorDuringMigration() {
        if (!getErrorTemplates().isEmpty()) {
            throw new RuntimeException(
                    "One or more templates migrate failed, check the log for detail.");
        }
    }

    /**
     * Each id ends in one outcome. A missing template or one with duplicate node names is warned
     * about and counted nowhere. An existing template is either refreshed, which counts as a
     * success, or skipped. Any other template is migrated as a success, unless it throws and is
     * recorded as an error. For example, with 10 ids where 1 is missing, 2 are skipped and 1
     * throws, the method returns 6.
     */
    int migrateTemplateByIds(List<Long> inactiveTemplateIds, List<Long> ids) {
        int successCount = 0;
        for (long templateId : ids) {
            try {
                logger.info("Pre-Loading template id:" + templateId);
                Stopwatch templateStopwatch = Stopwatch.createStarted();
                WorkflowTemplate template = this.templateTableReader.loadTemplate(templateId);
                if (null == template) {
                    logger.warn("Cannot find template by  id:" + templateId + ".");
                    continue;
                }

                List<String> duplicatedNodeNames = template.findDuplicatedNodeNames();
                // A template whose node names repeat is left out, to be fixed in the source data
                // first. It appears in neither the error map nor the skip list.
                if (!duplicatedNodeNames.isEmpty()) {
                    String msg = "Invalid Template < " + template.getFullName()
                            + ">, Find duplicated Nodes [ " + StringUtils.join(duplicatedNodeNames, ",")
                            + "]. Please fix the issue first.";
                    logger.warn(msg);
                    continue;
                }
                if (isTemplateExistsInNewTable(template)) {
                    // A refresh happens only in refresh mode, and only when the DAO finds no other
                    // template holding the same name and version.
                    if (this.refreshTemplateMode && noConflictTemplateVersinInDB(template)) {
                        refreshTemplate(template);
                        successCount++;
                        continue;
                    }
                    logger.info("Template id:" + templateId
                            + " exists in new table, skip its migration");
                    templateStopwatch.stop();
                    addSkippedTemplateIdForReport(templateId);
                    continue;
                }
                migrateSingleTemplate(
                        decideTemplateTypeId(inactiveTemplateIds, templateId),
                        template);
                successCount++;
                templateStopwatch.stop();
                logger.info("Migrated template <" + template.getFullName() + ", id:"
                        + template.getId() + "> total cost time : "
                        + templateStopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
            } catch (Exception e) {
                logger.error("Error happened during migrating the template[id:" + templateId
                        + "], " + e.getMessage(), e);
                addErrorTemplateForReport(templateId, e);
            }
        }
        return successCount;
    }

    /**
     * Re-encodes the template with the current coder. It overwrites the definition and content
     * type of the stored row with the same id and keeps that row's other fields.
     */
    private void refreshTemplate(WorkflowTemplate template) {
        WorkflowTemplateDTO oldVersionTemplate = this.templateDAO.getTemplateById(template
                .getId());
        String encodeString = this.templateCoder.encode(template);
        oldVersionTemplate.setProcessDefinition(encodeString);
        oldVersionTemplate.setContentType(TemplateContentTypeEnum.FS_BINARY);
        logger.warn("Using force mode, Refresh Template[" + template.getFullName()
                + "] with latest Template Serializer "
                + TemplateSerializerVersion.CURRENT_VERSION.getVersion());
        this.templateDAO.update(oldVersionTemplate);
    }

    /**
     * For example, id 42 with inactive ids [7, 42] gives INACTIVE, and id 8 gives ACTIVE.
     */
    private WorkflowTemplateTypeId decideTemplateTypeId(
            List<Long> inactiveTemplateIds, long templateid) {
        return inactiveTemplateIds.contains(templateid) ? WorkflowTemplateTypeId.INACTIVE
                : WorkflowTemplateTypeId.ACTIVE;
    }

    /**
     * Migrate single template and verify the migration
     *
     * @param workflowTemplateType
     *            - active or inactive
     * @param template
     */
    void migrateSingleTemplate(WorkflowTemplateTypeId workflowTemplateType,
            WorkflowTemplate template) {
        // The template is encoded and saved, then reloaded by its new id. The method logs whether
        // the stored content equals the encoding and whether its type is FS_BINARY. A mismatch is
        // only logged and is not recorded as an error.
        logger.info("Migrating template<" + template.getFullName() + ", id:" + template.getId()
                + ">, status: " + workflowTemplateType);
        String encodeString = this.templateCoder.encode(template);
        long dbId = saveTemplateInNewTable(template, encodeString, workflowTemplateType);
        logger.info("Verifing the saved template<" + template.getFullName() + ", ID=" + dbId
                + ">");
        WorkflowTemplateDTO savedTemplate = this.templateDAO.getTemplateById(dbId);
        if (template.hasSubProcess()) {
            logger.info(template.getFullName()
                    + ", Found sub templates "
                    + StringUtils.join(template.getSubTemplateNames(), ","));
        }
        logger.info("\t\tThe template content: is same as before storing ?  "
                + encodeString.equals(savedTemplate.getProcessDefinition()));
        boolean isFSBinary = TemplateContentTypeEnum.FS_BINARY.equals(savedTemplate
                .getContentType());
        logger.info("\t\tContentType : is FS_BINARY ? " + isFSBinary);
    }

    /**
     * Keyed by the id as a string, so a repeated id overwrites the earlier exception but keeps its
     * first position in the LinkedHashMap.
     */
    private void addErrorTemplateForReport(long id, Exception e) {
        this.errorTemplates.put(String.valueOf(id), e);
    }

    /**
     * ArrayList.add returns true every time, and a repeated id is kept twice.
     */
    private boolean addSkippedTemplateIdForReport(long templateId) {
        return this.skipTemplateIds.add(templateId);
    }

    /**
     * A template counts as present if a row with its id exists, or if any row has its name and
     * version.
     */
    boolean isTemplateExistsInNewTable(final WorkflowTemplate workflowTemplate) {
        return isIdExisted(workflowTemplate) || isExistedVersion(workflowTemplate);
    }

    private boolean isIdExisted(final WorkflowTemplate workflowTemplate) {
        // Any count above zero means the id is already in the new table.
        if (this.templateTableReader.getTemplateDTOCountById(workflowTemplate
                .getId()) > 0) {
            logger.debug("check existence, idExits:" + true);
            return true;
        }
        return false;
    }

    private boolean isExistedVersion(final WorkflowTemplate workflowTemplate) {
        if (this.templateDAO.isExistedVersion(workflowTemplate.getName(),
                workflowTemplate.getVersion())) {
            logger.debug("check existence, nameVersionExists:" + true);
            return true;
        }
        return false;
    }

    /**
     * Asks the DAO about a duplicate, passing the template's name and version together with its
     * id.
     */
    private boolean noConflictTemplateVersinInDB(WorkflowTemplate template) {
        return !this.templateDAO.isDuplicatedVersion(template.getName(),
                template.getVersion(), template.getId());
    }

    /**
     * Converts the template to a DTO with FS_BINARY content, sets its active or inactive type, and
     * stores it together with the selection key of each selector. The id is read after
     * createTemplateWithSelectorKey runs, which is where it is expected to be assigned.
     */
    long saveTemplateInNewTable(WorkflowTemplate workflowTemplate, String jpdlContent,
            WorkflowTemplateTypeId workflowTemplateType) {
        WorkflowTemplateDTO dto = this.templateConvertor.toTemplateDTO(workflowTemplate,
                jpdlContent, TemplateContentTypeEnum.FS_BINARY);
        dto.setTypeId(workflowTemplateType);
        logger.debug("converted to template DTO " + dto.toString());
        List<String> selectorkeys = new ArrayList<String>();
        for (Selector selectorKey : workflowTemplate.getSelectorKeys()) {
            selectorkeys.add(selectorKey.getSelectionKey());
        }
        this.templateDAO.createTemplateWithSelectorKey(dto, selectorkeys);
        return dto.getId();
    }

    /**
     * Generate the report of the migration in the log file.
     *
     * @param total
     * @param success
     * @param errorMaps
     * @param skipTemplates
     */
    private void generateTemplateReport(int total, int success,
            Map<String, Exception> errorMaps, List<Long> skipTemplates) {
        // For total 5, success 3, one skipped and one failed, the first line reads "Total 5
        // templates founded, 3 template migrated, 1 template skipped, 1 template migrate failed."
        // Then comes one line per failure, followed by its root-cause stack trace lines indented
        // by four spaces.
        StringBuilder logStringBuilder = new StringBuilder();
        logStringBuilder.append("Total " + total + " templates founded, " + success
                + " template migrated, " + skipTemplates.size() + " template skipped, "
                + errorMaps.size() + " template migrate failed." + System.lineSeparator());
        if (errorMaps.size() > 0) {
            logStringBuilder.append("details see below:" + System.lineSeparator());
        }
        for (Map.Entry<String, Exception> entry : errorMaps.entrySet()) {
            logStringBuilder.append("  Template id:" + entry.getKey() + ", error: "
                    + entry.getValue().getMessage() + System.lineSeparator());
            for (String trace : ExceptionUtils.getRootCauseStackTrace(entry.getValue())) {
                logStringBuilder.append("    " + trace + System.lineSeparator());
            }
        }
        logger.info(logStringBuilder.toString());
        // The warning is logged whenever at least one template was migrated or refreshed.
        if (success > 0) {
            logger.warn(
                    "There are templates migrated, they will not be available until workflow service is restarted.");
        }
    }

    /**
     * Returns the live map itself, so the caller sees the entries added later.
     */
    public Map<String, Exception> getErrorTemplates() {
        return this.errorTemplates;
    }

    public List<Long> getSkipTemplateIds() {
        return this.skipTemplateIds;
    }

    /**
     * Replaces the list that skipped ids are added to, and the report counts whichever list is set
     * when it runs.
     */
    public void setSkipTemplateIds(List<Long> skipTemplateIds) {
        this.skipTemplateIds = skipTemplateIds;
    }

}
