/*
 * Manages workflow templates through a TemplateCache backed by TemplateDAO. Reads go to the cache
 * first and fall back to the database on a miss. Writes follow one order: persist through the DAO,
 * adjust the in-memory template, then cache it again so the cached copy matches the stored row.
 * Most lookups build on findAllTemplates, which takes a snapshot of the cached templates sorted by
 * TemplateFullNameComparator. "Latest" means the first template in that order whose name matches.
 * The SessionFactory constructor also installs a cache update policy that reloads a single
 * template by id straight from the database.
 */
package com.sysavio.workflow.driver.template;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.TypeConversionException;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.SelectorKey;
import com.sysavio.workflow.core.entity.TemplateContentTypeEnum;
import com.sysavio.workflow.core.entity.WorkflowTemplateAttribute;
import com.sysavio.workflow.core.entity.WorkflowTemplateDTO;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.service.internal.IUpdatePolicy;
import com.sysavio.workflow.core.util.Watch;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.internal.ISequenceIdGenerator;
import com.sysavio.workflow.driver.template.internal.FinderException;
import com.sysavio.workflow.driver.template.internal.TemplateDAO;
import com.sysavio.workflow.driver.template.internal.TemplateFullNameComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.node.ProcessState;

public class TemplateService implements ITemplateService {

  public static final String SERVICE_NAME = "Template Service";
  private static final Logger LOGGER = Logger.getLogger(TemplateService.class);

  private TemplateCache templateCache;
  private TemplateDAO templateDao;
  private TemplateObjectConvertor templateConvertor;
  private SelectorKeyConvertor selectorKeyConvertor;
  private ISequenceIdGenerator idGenerator;

  /**
   * This constructor installs no update policy on the cache. Only the SessionFactory variant calls
   * createCacheUpdatePolicy.
   */
  public TemplateService(TemplateCache cache, TemplateDAO templateDao, TemplateObjectConvertor templateConvertor,
      SelectorKeyConvertor selectorKeyConvertor, ISequenceIdGenerator idGenerator) {
    this.templateCache = cache;
    this.templateDao = templateDao;
    this.templateConvertor = templateConvertor;
    this.selectorKeyConvertor = selectorKeyConvertor;
    this.idGenerator = idGenerator;
  }

  public TemplateService(TemplateCache cache, SessionFactory sessionFactory, TemplateObjectConvertor templateConvertor,
      SelectorKeyConvertor selectorKeyConvertor, ISequenceIdGenerator idGenerator) {
    this.templateCache = cache;
    this.templateDao = new TemplateDAO(sessionFactory);
    this.templateConvertor = templateConvertor;
    this.selectorKeyConvertor = selectorKeyConvertor;
    this.idGenerator = idGenerator;

    createCacheUpdatePolicy();
  }

  public void createCacheUpdatePolicy() {
    templateCache.setUpdatePolicy(new IUpdatePolicy<WorkflowTemplate>() {
      @Override
      public WorkflowTemplate reloadEntity(long key) {
        LOGGER.debug("Reloading Template with id " + "[" + key + "] from database.");
        // Reloads through getTemplateInDbById rather than getTemplateById. That method never
        // consults or fills the cache, so a reload cannot re-enter the cache that triggered it.
        return getTemplateInDbById(key);
      }
    });
  }

  @Override
  public long create(WorkflowTemplate workflowTemplate, String jpdlContent, TemplateContentTypeEnum contentType) {

    // Only a new template gets a generated id. That id is overwritten below when a row with the
    // same name and version already exists.
    if (workflowTemplate.isNew()) {
      workflowTemplate.setId(idGenerator.queryId());
      LOGGER.debug("Workflow Template ID generated: " + workflowTemplate.getId());
    }

    WorkflowTemplateDTO dto = templateConvertor.toTemplateDTO(workflowTemplate, jpdlContent, contentType);
    WorkflowTemplateDTO existed = templateDao.getTemplate(workflowTemplate.getName(), workflowTemplate.getVersion());
    // A matching name and version row is reused: it keeps its stored id and is updated in place,
    // so a second row for the same version is not inserted.
    if(existed!=null){
      workflowTemplate.setId(existed.getId());
      dto.setId(existed.getId());
      templateDao.update(dto);
      LOGGER.info("Found a existed deactived template, update it to active:" + existed.getFullName() + " ,id:"+dto.getId());
    }else{
      templateDao.create(dto);
    }
    // Copies the create date, id and active flag back from the DTO after persisting, so the cached
    // object carries the values the DAO produced.
    workflowTemplate.setCreateDate(dto.getCreateDate());
    workflowTemplate.setId(dto.getId());
    workflowTemplate.setActive(dto.isActive());

    assembleSelectorKeys(workflowTemplate);

    templateCache.cache(workflowTemplate, true);
    return workflowTemplate.getId();
  }

  private void assembleSelectorKeys(WorkflowTemplate workflowTemplate) {
    // Selector keys are loaded by template name, not by id, so every version of a name shares the
    // same keys.
    List<SelectorKey> selectorKeys = templateDao.getSelectorKeysByTemplateName(workflowTemplate.getName());
    workflowTemplate.addSelectorKeys(selectorKeyConvertor.toSelectors(selectorKeys));
  }

  @Override
  public void delete(String templateName, int version) {
    // A count of zero means no row matched, and the method returns without touching the cache.
    int countUpdated = templateDao.delete(templateName, version);
    if(countUpdated==0){
      String msg = "The template does not exist, template: "+templateName + " version: "+version;
      LOGGER.debug(msg);
      return;
    }
    // Evicts whichever cached template getLatestTemplate picks for the name. This is chosen by
    // name alone, not by the deleted version.
    remove(templateName);
  }

  @Override
  public void update(WorkflowTemplateAttribute templateAttribute) throws TypeConversionException {
    // The target is resolved by full name, from the cache first and then from active rows in the
    // database. The database row is updated before the in-memory variables and node timeouts
    // change.
    WorkflowTemplate template = getTemplateByFullName(templateAttribute.getTemplateFullName());
    templateDao.update(templateAttribute, template.getId());
    template.setStartTaskVariables(templateAttribute.getVariables());
    template.breadthFirstTraversal(new NodeTimeoutSetter(templateAttribute.getNodeTimeouts()));
    templateCache.cache(template, true);
  }

  @Override
  public void activate(long templateId) {
    // After the DAO update, the cached object is flagged active. getTemplateById then caches it
    // again, loading it from the database if it was not cached.
    templateDao.activate(templateId);
    updateActiveStatus(templateId, true);
    templateCache.cache(getTemplateById(templateId), true);
  }

  private void updateActiveStatus(long templateId, boolean isActive) {
    if (templateCache.get(templateId) != null) {
      templateCache.get(templateId).setActive(isActive);
    }
  }

  @Override
  public void deactivate(long templateId) {
    // The active flag is cleared before the entry is uncached, so any holder of the same object
    // also sees it as inactive.
    templateDao.deactivate(templateId);
    updateActiveStatus(templateId, false);
    removeFromCache(templateId);
  }

  @Override
  public void pendingDelete(long templateId) {
    templateDao.pendingDelete(templateId);
    updateActiveStatus(templateId, false);
    // Unlike deactivate, the template stays cached, marked inactive, after being flagged for
    // pending delete.
    templateCache.cache(getTemplateById(templateId), true);
  }

  @Override
  public WorkflowTemplate getTemplateByFullName(String templateName) {
    // Scans the cached templates in comparator order and takes the first exact full-name match.
    // Only on a miss does it query active rows in the database.
    List<WorkflowTemplate> templates = findAllTemplates();
    WorkflowTemplate result = null;
    for (WorkflowTemplate template : templates) {
      if (template.getFullName().equals(templateName)) {
        result = template;
        break;
      }
    }
    //If can't find the template in the cache, find it in database.
    if (result == null) {
      WorkflowTemplateDTO dto = templateDao.getActiveTemplateByFullName(templateName);
      result = parseToTemplate(dto);
    }
    return result;
  }

  /**
   * Returns null for a null DTO, for a conversion failure (logged), or when addLocalCache refuses
   * the template because of duplicate node names and no cached entry exists under that id.
   */
  private WorkflowTemplate parseToTemplate(WorkflowTemplateDTO dto) {
    WorkflowTemplate result = null;
    if (dto != null) {
      try {
        addLocalCache(dto);
        result = templateCache.get(dto.getId());
      } catch (Exception e) {
        LOGGER.error("Failed to load Template<" + dto + ">. ", e);
      }
    }
    return result;
  }



  @Override
  public void loadActiveTemplates() {
    Stopwatch stopwatch = Stopwatch.createStarted();

    List<WorkflowTemplateDTO> templateDtos = templateDao.loadActiveTemplates();
    LOGGER.info("Loading templates to cache. Total [" + templateDtos.size() + "] templates.");
    int success = 0;
    // Collects the names seen so far. A name that appears twice among active rows triggers a
    // warning, but both rows are still loaded.
    Set<String> names = Sets.newConcurrentHashSet();
    for (WorkflowTemplateDTO templateDto : templateDtos) {
      LOGGER.info("Loading the Template<" + templateDto + ">");
      try {
        String templateName = templateDto.getName();
        //Find duplicated template by name
        logWarningWhenTemplateIsDuplicated(names, templateName);
        names.add(templateName);

        // Counts only templates that actually entered the cache. Ones rejected for duplicate node
        // names are logged inside addLocalCache and not counted.
        if (addLocalCache(templateDto)) {
          success++;
        }
      } catch (IllegalArgumentException e) {
        LOGGER.error("Failed to load the Template<" + templateDto + ">. " + e.getMessage());
      } catch (Exception e) {
        LOGGER.error("Failed to load the Template<" + templateDto + ">. ", e);
      }
    }
    stopwatch.stop();
    LOGGER.info("Complete loading " + success + " activate templates. Total costs " + Watch.cost(stopwatch));
  }

  private void logWarningWhenTemplateIsDuplicated(Set<String> names, String templateName) {
    if (names.contains(templateName)) {
      LOGGER.warn("Found duplicated activated Template by Name:" + templateName);
    }
  }

  /**
   * Converts the DTO and rejects the template, returning false, if any node name occurs more than
   * once. Otherwise it caches the template with the flag false. Conversion exceptions propagate to
   * the caller.
   */
  private boolean addLocalCache(WorkflowTemplateDTO templateDto) {
    WorkflowTemplate template = templateConvertor.toTemplate(templateDto);
    List<String> duplicatedNodeNames = template.findDuplicatedNodeNames();
    if (!duplicatedNodeNames.isEmpty()) {
      String error = "Failed to load the Template< " + template.getFullName() + ">. Find duplicated Nodes [ "
          + StringUtils.join(duplicatedNodeNames, ",") + "]. Please fix the issue first.";
      LOGGER.error(error);
      return false;
    }

    templateCache.cache(template, false);
    return true;
  }

  @Override
  public void addSelectorKey(String selectionKey, String templateName) throws DriverException {
    // A key already mapped to any cached template, including the target itself, is rejected. The
    // check covers cached templates only.
    for (WorkflowTemplate t : findAllTemplates()) {
      for (Selector s : t.getSelectorKeys()) {
        if (s.getSelectionKey().equals(selectionKey)) {
          throw new SelectorExistsException("Key " + selectionKey + " is mapped to template " + t.getFullName());
        }
      }
    }
    WorkflowTemplate existingTemplate = getTemplateByName(templateName);
    if (existingTemplate == null) {
      throw new FinderException("Failed to find template [" + templateName + "]");
    }
    // The in-memory template changes first, then the DAO row, then the cache entry. If the DAO
    // call throws, the cached object already holds the new key.
    existingTemplate.addSelectorKey(new Selector(selectionKey));
    templateDao.addSelectorKey(selectionKey, templateName);
    templateCache.cache(existingTemplate, Boolean.TRUE);
  }

  @Override
  public void removeSelectorKey(String selectionKey, String templateName) throws DriverException {

    WorkflowTemplate existingTemplate = getTemplateByName(templateName);
    if (existingTemplate == null) {
      throw new FinderException("Failed to find template [" + templateName + "]");
    }
    // Nothing checks that the key was mapped. The removal is applied to the object, the DAO and
    // the cache regardless.
    existingTemplate.removeSelectorKey(new Selector(selectionKey, existingTemplate));
    templateDao.removeSelectorKey(selectionKey, templateName);
    templateCache.cache(existingTemplate, Boolean.TRUE);
  }

  @Override
  public WorkflowTemplate getTemplateBySelectorKey(String selectionKey) {
    // The name comes from the database, but the template is taken from the cache only, so an
    // uncached name yields null.
    String templateName = templateDao.getTemplateNameBySelectorKey(selectionKey);
    return getLatestTemplate(templateName);
  }

  @Override
  public List<WorkflowTemplate> getPreviousVersions(WorkflowTemplate template) {
    List<WorkflowTemplate> templates = new LinkedList<WorkflowTemplate>();
    int version = template.getVersion();
    for (WorkflowTemplate t : findAllTemplates()) {
      // Keeps same-name templates with a strictly lower version. The result follows comparator
      // order and includes inactive cached versions.
      if (t.getName().equals(template.getName()) && t.getVersion() < version) {
        templates.add(t);
      }
    }
    return templates;
  }

  @Override
  public boolean isExistedActiveVersion(String name, int version) {
    return templateDao.isExistedActiveVersion(name, version);
  }

  @Override
  public boolean isExistedInLegacyModel(String name, int version) {
    return templateDao.isExistedVersionInlegacyModel(name, version);
  }

  @Override
  public WorkflowTemplate rollback(String name, int version) throws FinderException {

    WorkflowTemplate currentActiveTemplate = getLatestTemplate(name);
    if (currentActiveTemplate == null) {
      throw new FinderException("Failed to find template [" + name + "]");
    }
    Long idToActivate;
    // A version of 0 selects the version before the current one; any other value selects that
    // exact version. An id of 0 from the DAO means no such version exists.
    if (version == 0) {
      idToActivate = templateDao.getPreviousVersionTemplateId(name, currentActiveTemplate.getVersion());
    } else {
      idToActivate = templateDao.getTemplateIdByVersion(name, version);
    }

    if (idToActivate == 0){
      throw new FinderException("Previous version of the template doesn't exist.");
    }
    return rollback(idToActivate, currentActiveTemplate);
  }

  /**
   * Deactivates the current template before activating the target. The deactivated one is
   * uncached, while the activated one is cached again.
   */
  private WorkflowTemplate rollback(Long lastVersionId, WorkflowTemplate currentActiveTemplate) {
    deactivate(currentActiveTemplate.getId());
    activate(lastVersionId);
    return getTemplateById(lastVersionId);
  }

  @Override
  public WorkflowTemplate getTemplateById(long templateId) {
    WorkflowTemplate template = templateCache.get(templateId);
    if (template == null) {
      LOGGER.debug("Template with id [" + templateId + "] not found in cache, gonna fetch from DB.");
      template = getTemplateInDbById(templateId);
    }
    return template;
  }

  @Override
  public WorkflowTemplate getTemplateInDbById(long templateId) {
    Stopwatch stopwatch = Stopwatch.createStarted();
    WorkflowTemplateDTO templateDto = templateDao.getTemplateById(templateId);
    WorkflowTemplate template = null;
    try {
      // A failed conversion is logged and yields null. The result is never put into the cache.
      template = templateDto!=null?templateConvertor.toTemplate(templateDto):null;
    }catch (Exception e){
      LOGGER.error("Fail to load Template by ID:" + templateId +".", e);
    }
    LOGGER.debug("Get template " + template + " from database in " + Watch.cost(stopwatch));
    return template;
  }

  @Override
  public WorkflowTemplate getTemplateByName(String templateName) {
    // Falls back to the latest row by name in the database only when no cached template has that
    // name.
    WorkflowTemplate result = getLatestTemplate(templateName);
    if (result == null) {
      WorkflowTemplateDTO dto = templateDao.getLatestTemplateByName(templateName);
      result = parseToTemplate(dto);
    }
    return result;
  }

  @Override
  public List<WorkflowTemplate> findAllTemplates() {
    List<WorkflowTemplate> templates = new ArrayList<WorkflowTemplate>();
    for (Serializable key : templateCache.getKeys()) {
      // Every cache key is expected to be a Long. Any other key type would fail this cast.
      templates.add(templateCache.get(((Long) key).longValue()));
    }
    Collections.sort(templates, new TemplateFullNameComparator());
    return templates;
  }

  @Override
  public List<String> getAllActivatedTemplateNames() {
    List<WorkflowTemplate> templates = findAllTemplates();
    List<String> fullNames = new ArrayList<String>();
    Set<String> templateNames = new HashSet<String>();
    for (WorkflowTemplate template : templates) {
      String name = template.getName();
      // Keeps the first active template per name in comparator order. An inactive template that
      // sorts first is skipped, and a later active one for the same name is taken instead.
      if (!templateNames.contains(name) && template.isActive()) {
        templateNames.add(name);
        fullNames.add(template.getFullName());
      }
    }
    return fullNames;
  }

  @Override
  public List<WorkflowTemplate> getLatestTemplates() {
    List<WorkflowTemplate> templates = findAllTemplates();
    return excludeNoLivedTemplate(templates);
  }

  private List<WorkflowTemplate> excludeNoLivedTemplate(List<WorkflowTemplate> templates) {
    List<WorkflowTemplate> list = new ArrayList<WorkflowTemplate>();
    Set<String> names = new HashSet<String>();
    for (WorkflowTemplate template : templates) {
      String name = template.getName();
      // Same first-active-per-name rule as getAllActivatedTemplateNames, but it returns the
      // templates instead of their full names.
      if (!names.contains(name) && template.isActive()) {
        names.add(name);
        list.add(template);
      }
    }
    return list;
  }

  public WorkflowTemplate getLatestTemplate(String name) {
    // Both null and the empty string return null without scanning the cache.
    if (StringUtils.isEmpty(name)) {
      return null;
    }

    List<WorkflowTemplate> templates = findAllTemplates();
    for (WorkflowTemplate template : templates) {
      // Unlike the filters above, this match ignores the active flag, so an inactive template can
      // be returned as the latest.
      if (name.equals(template.getName())) {
        LOGGER.debug("found template with name: " + name);
        return template;
      }

    }

    return null;
  }

  @Override
  public ITemplateCache getCache() {
    return templateCache;
  }

  @Override
  public String getServiceName() {
    return "Template Service";
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  private void remove(String templateName) {
    WorkflowTemplate latest = getLatestTemplate(templateName);
    if (latest != null) {
      removeFromCache(latest.getId());
    }
  }

  private void removeFromCache(long templateId) {
    templateCache.uncache(templateId);
  }

  public TemplateDAO getTemplateDAO() {
    return templateDao;
  }

  /**
   * A node visitor that appends the name and super state of each visited node to one growing
   * string, in visiting order.
   */
  class NodePath implements NodeVisitor {
    StringBuilder path = new StringBuilder();

    @Override
    public void visit(Node node) {
      path.append(">> node:" + node.getName() + " superState:" + node.getSuperState());
    }

    public String getPath() {
      return path.toString();
    }

  }

  @Override
  public List<WorkflowTemplate> findReferencedTemplate(WorkflowTemplate template) {
    List<WorkflowTemplate> references = Lists.newArrayList();
    for( WorkflowTemplate oldTemplate : findAllTemplates()){
      // Looks only at cached templates and matches sub-process definitions by name, not by
      // version.
      List<ProcessState> subs = oldTemplate.getSubProcessRefers();
      if(subs.isEmpty()){
        continue;
      }
      for(ProcessState processState : subs){
        // A template with several process states that refer to the same sub-process is added once
        // for each of them.
        if(template.getName().equals(processState.getSubProcessDefinition().getName())){
          references.add(oldTemplate);
        }
      }
    }
    return references;
  }
}
