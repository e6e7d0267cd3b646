package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.TypeConversionException;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.TemplateContentTypeEnum;
import com.sysavio.workflow.core.entity.WorkflowTemplateAttribute;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.template.internal.FinderException;

import java.util.List;

/**
 * Contract for template lifecycle, lookup and selector keys. delete takes a name and int version,
 * while activate, deactivate and pendingDelete take a long id.
 */
public interface ITemplateService extends Service {
	public long create(WorkflowTemplate wft, String templateName, TemplateContentTypeEnum contentType);

	public void delete(String templateName, int version);

	public void update(WorkflowTemplateAttribute oldNameAttr) throws TypeConversionException;

	public WorkflowTemplate rollback(String fullName, int sequence) throws FinderException;

	public void activate(long id);

	public void deactivate(long id);

	public void pendingDelete(long id);

	/**
	 * Get WorkflowTemplate by ID. This method will try the local cache(memory cache) at first,
	 * if get nothing, will try to find in database, and then convert to WorkflowTemplate, then update
	 * the local cache and return.
	 * 
	 * @param templateId
	 * @return
	 */
	public WorkflowTemplate getTemplateById(long templateId);

	/**
	 * Kept apart from getTemplateById, whose documented path tries the local cache before the
	 * database.
	 */
	public WorkflowTemplate getTemplateInDbById(long templateId);

	public WorkflowTemplate getTemplateByFullName(String fullName);

	/**
	 * The parameter is named fullName, as in getTemplateByFullName, though the two are separate
	 * methods.
	 */
	public WorkflowTemplate getTemplateByName(String fullName);
	
	public void loadActiveTemplates();

	/**
	 * find all templates in db.
	 * 
	 * @return
	 */
	public List<WorkflowTemplate> findAllTemplates();

	public List<String> getAllActivatedTemplateNames();

	public List<WorkflowTemplate> getLatestTemplates();

	public List<WorkflowTemplate> findReferencedTemplate(WorkflowTemplate currentWft);

	public List<WorkflowTemplate> getPreviousVersions(WorkflowTemplate currentWft);

	/**
	 * Both existence checks take the same pair of full name and int sequence.
	 */
	public boolean isExistedActiveVersion(String fullName, int seq);

	public boolean isExistedInLegacyModel(String fullName,int seq);
	
	public void addSelectorKey(String select, String selectorKey) throws DriverException;

	public void removeSelectorKey(String select, String selectorKey) throws DriverException;

	public WorkflowTemplate getTemplateBySelectorKey(String selectorKey);

	/**
	 * Exposes the cache that getTemplateById is documented to consult first.
	 */
	public ITemplateCache getCache();
}
