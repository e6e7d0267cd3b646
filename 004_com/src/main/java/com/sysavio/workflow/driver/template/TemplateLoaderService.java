package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.licensing.LicenseKeyConstants;
import com.sysavio.workflow.core.licensing.LicenseManager;
import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.DriverRuntimeException;
import com.sysavio.workflow.driver.service.CacheService;
import com.sysavio.workflow.driver.service.ICacheService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;

import java.io.Serializable;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Implements the template loader service, including the CRUD operations
 * for templates.
 *
 */
public class TemplateLoaderService implements ITemplateLoaderService {
	private static final String SERVICE_NAME = "Template Loader Service";
	private static final Logger logger = Logger.getLogger(TemplateLoaderService.class);

	private ICacheService<WorkflowTemplate> cache;
	private IArchivalService service;
		
	// guards the template cache - readers take the read lock, loading the cache takes the write lock
	private final static ReadWriteLock cachelock = new ReentrantReadWriteLock();
	
	public TemplateLoaderService() {
		ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".service");
		
		int size = Integer.parseInt(bundle.getString("template.cache.size"));
		String name = bundle.getString("template.cache.name");
		
		cache = new CacheService<WorkflowTemplate>(name, size);
		service = new ArchivalService();
	}

	/**
	 * Returns full names for the latest version of each template name only, in descending name
	 * order.
	 */
	public List<String> getAllProcessDefinitionNames() {
		List<WorkflowTemplate> templates = getAllProcessDefinitions();
		Collections.sort(templates, new TemplateComparator());
		
		List<String> names = new ArrayList<String>();
		
		Map<String,Integer> map = new HashMap<String,Integer>();
		
		for (WorkflowTemplate template : templates) {
			String name = template.getName();
			if (!map.containsKey(name)) {
				// latest version
				map.put(name, template.getVersion());
				names.add(template.getFullName());
			}
		}
		
		return names;
	}
	
	public List<WorkflowTemplate> getAllProcessDefinitions() {
		List<WorkflowTemplate> templates = new ArrayList<WorkflowTemplate>();
		cachelock.readLock().lock();
		try {
			for (Serializable key : getCache().getKeys()) {
				templates.add(getCache().get(key));
			}
		} finally {
			cachelock.readLock().unlock();
		}

		return templates;
		
	}
	
	public WorkflowTemplate getProcessDefinition(Serializable id) {
		return getCache().get(id);
	}
	
	/**
	 * The name must include the version, because it is matched against getFullName.
	 */
	public WorkflowTemplate getProcessDefinitionByName(String name) {
		List<WorkflowTemplate> templates = getAllProcessDefinitions();
		Collections.sort(templates, new TemplateComparator());
		
		for (WorkflowTemplate template : templates) {
			// here, name must have version
			if (name.equals(template.getFullName())) {
				return template;
			}
		}
		
		return null;
	}
	
	/**
	 * This relies on TemplateComparator putting the highest version of each name first, so the
	 * first template seen per name is the latest.
	 */
	public List<WorkflowTemplate> getLatestTemplates() {
		List<WorkflowTemplate> templates = getAllProcessDefinitions();  

		Collections.sort(templates, new TemplateComparator());
		
		// means it's sorted on name, then version - later versions are at the top
		// remove the previous versions
		List<WorkflowTemplate> list = new ArrayList<WorkflowTemplate>();
		Set<String> names = new HashSet<String>();
		for (WorkflowTemplate template : templates) {
			String name = template.getName();
			if (!names.contains(name)) {
				// latest version
				names.add(name);
				list.add(template);
			}
		}

		return list;
	}
	
	/**
	 * Returns strictly lower versions of the same name, in cache order rather than sorted.
	 */
	public List<WorkflowTemplate> getPreviousVersions(WorkflowTemplate template) {
		List<WorkflowTemplate> templates = new LinkedList<WorkflowTemplate>();

		int version = template.getVersion();
		for (WorkflowTemplate t : getAllProcessDefinitions()) {
			if (t.getName().equals(template.getName())) {
				if (t.getVersion() < version) {
					templates.add(t);
				}
			}
		}

		return templates;
	}
	
	/**
	 * Returns the template that can be triggered by the specified selector key. Only latest versions
	 * of templates are considered. 
	 * @param selectorKey the selection key
	 * @return the template that corresponds to that key
	 * @throws DriverRuntimeException if no such exists
	 */
	public WorkflowTemplate getTemplateBySelectorKey(String selectorKey) {
		// Only latest versions are searched, so selectors left on older versions never match. No
		// match throws instead of returning null.
		for (WorkflowTemplate template : getLatestTemplates()) {
			for (Selector selector : template.getSelectorKeys()) {
				if (selector.getSelectionKey().equals(selectorKey)) {
					return template;
				}
			}
		}

		throw new DriverRuntimeException("Failed to find template for selector key " + selectorKey);
	}

	/**
	 * The version and license checks run before any database work, so a rejected template never
	 * opens a session.
	 */
	public void save(WorkflowTemplate template) throws DriverException {
		checkVersion(template);
		checkLicense(template);
		
		WorkflowTemplate previous = getLatestTemplate(template.getName());
		List<Selector> removed = null;
		
		Session session = null;
		Transaction t = null;
		try {
			session = getSession();
			t = session.beginTransaction();
			
			// a new template replaces the previous version, so all selectors
			// are moved from the previous to the new one
			if (previous != null) {
				// The selectors move to the new version so that each selection key stays mapped to
				// a single template, as addSelector requires.
				List<Selector> moved = new ArrayList<Selector>();
				for (Selector selector : previous.getSelectorKeys()) {
					// copy the selector to the new version
					template.addSelectorKey(new Selector(selector.getSelectionKey(), template));
					moved.add(selector);
				}
				previous.removeSelectorKeys();
				removed = moved;
				session.saveOrUpdate(previous);
				// write the removal of the previous selectors before saving the new template
				session.flush();
			}
			
			session.saveOrUpdate(template);

			t.commit();
			removed = null;
			
			// The cache and archival run only after commit, so a rolled-back save never appears in
			// the cache.
			cache(template);
			
			// Queues deletion of older versions of this template that have no active processes.
			service.run(template);

			logger.info("Saved template " + template);
		} catch (Exception e) {
			if (removed != null) {
				// the cached previous version keeps its selectors
				for (Selector selector : removed) {
					previous.addSelectorKey(selector);
				}
			}
			if (t != null) {
				t.rollback();
			}
			throw new DriverException("Failed to create template " + template, e);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Writes to the database only; the cache is not touched here.
	 */
	public void update(WorkflowTemplate template) throws DriverException {
		Session session = null;
		Transaction t = null;
		try {
			session = getSession();
			t = session.beginTransaction();
			
			session.saveOrUpdate(template);
			
			t.commit();
			
			logger.debug("Updated template " + template);
		} catch (Exception e) {
			if (t != null) {
				t.rollback();
			}
			throw new DriverException("Failed to update template " + template, e);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Soft delete: the database row is kept and only its type changes. The template leaves the
	 * cache only after commit.
	 */
	public void delete(WorkflowTemplate template) throws DriverException {
		logger.info("Deleting template " + template);
		
		Session session = null;
		Transaction t = null;
		try {
			session = getSession();
			t = session.beginTransaction();
			
			// templates are not deleted from the database - this sets the type
			// to 1
			Statement statement = session.connection().createStatement();
			try {
				statement.executeUpdate("update JBPM_PROCESSDEFINITION " +
						"set PROCESSDEFINITIONTYPEID = 1 " + 
						"where ID_ = " + template.getId());
			} finally {
				statement.close();
			}
			
			t.commit();
			
			remove(template);
		} catch (Exception e) {
			if (t != null) {
				t.rollback();
			}
			throw new DriverException("Failed to delete template " + template, e);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Uniqueness is checked against every cached template, older versions included. A duplicate
	 * fails before the target template is looked up.
	 */
	public void addSelector(Serializable id, Selector selector) throws DriverException {
		// it has to be unique among all templates - if a key maps to a template,
		// it cannot map to any others
		for (WorkflowTemplate t : getAllProcessDefinitions()) {
			// selection keys cannot conflict
			for (Selector s : t.getSelectorKeys()) {
				if (s.getSelectionKey().equals(selector.getSelectionKey())) {
					throw new SelectorExistsException("Key " + selector.getSelectionKey() +
							" is mapped to template " + t.getFullName());
				}
			}
		}

		WorkflowTemplate template = getProcessDefinition(id);
		if (template == null) {
			throw new DriverException("Failed to find template [" + id + "]");
		}
		
		// save
		template.addSelectorKey(selector);
		update(template);
	}

	public void removeSelector(Serializable id, Selector selector) throws DriverException {
		WorkflowTemplate template = getProcessDefinition(id);
		if (template == null) {
			throw new DriverException("Failed to find template [" + id + "]");
		}
		
		selector.setTemplate(template);
		
		// remove
		template.removeSelectorKey(selector);
		update(template);
	}
	
	// Service
	public String getServiceName() {
		return SERVICE_NAME;
	}

	/**
	 * A load failure is only logged, and the service still starts. Archival starts only after the
	 * cache load has finished.
	 */
	public void start() {
		cache.start();
		
		logger.debug("Loading cache...");
		
		// hold the write lock while the cache is filled
		cachelock.writeLock().lock();
		try {
			// load all templates from the database into the cache
			Collection<WorkflowTemplate> templates = getAll();
			for (WorkflowTemplate template : templates) {
				cache(template);
			}
			logger.info("Loaded " + cache.count() + " templates");
		} catch (Exception e) {
			logger.error("Failed to load templates", e);
		} finally {
			cachelock.writeLock().unlock();
		}
		
		service.start();
	}

	public void stop() {
		cache.stop();
	}

	private void cache(WorkflowTemplate template) {
		logger.debug("Adding to cache " + template);
		getCache().add(template.getId(), template);
	}
	
	private void remove(WorkflowTemplate template) {
		logger.debug("Removing from cache " + template);
		getCache().remove(template.getId());
	}
	
	private ICacheService<WorkflowTemplate> getCache() {
		return cache;
	}

	/**
	 * Ensures that templates with the same name have increasing version numbers.
	 * @param template the template to check
	 * @throws DriverException if there are issues
	 */
	private void checkVersion(WorkflowTemplate template) throws DriverException {
		WorkflowTemplate latest = getLatestTemplate(template.getName());
		// only an exception if we have a latest version and this one is not 
		// later
		if ((latest != null) && (latest.getVersion() >= template.getVersion())) {
			throw new DriverException("Template " + template + " - version must exceed " + latest.getVersion());
		}
	}

	/**
	 * Checks that the given template respects license number restrictions
	 * @param template the template to check
	 * @throws DriverException
	 */
	private void checkLicense(WorkflowTemplate template) throws DriverException {
		// Only new template names use up a license. The limit counts distinct names, not versions.
		int count = getLicenseCount();
		
		// a new version of an existing template needs no further license
		for (WorkflowTemplate t : getLatestTemplates()) {
			if (t.getName().equals(template.getName())) {
				// same template
				return;
			}
		}
		
		// With a limit of 5 and 5 names present, a sixth name is refused.
		if (getLatestTemplates().size() >= count) {
			throw new DriverException("License unavailable for template " + template.getFullName() + ", limit = " + count);
		}
	}

	/**
	 * Gets the latest version of a template with only the process name
	 * @param name the name of the template ignoring the version
	 * @return the latest version of that template, or null if none
	 */
	private WorkflowTemplate getLatestTemplate(String name) {
		// Returns null when no template has this name.
		List<WorkflowTemplate> templates = getAllProcessDefinitions();
		// sorts by name, with the most recent at the top
		Collections.sort(templates, new TemplateComparator());
		for (WorkflowTemplate template : templates) {
			if (name.equals(template.getName())) {
				return template;
			}
		}
		return null;
	}
	
	/**
	 * Loads all templates from the database - used by cache for
	 * initial population
	 * @return all templates in a list sorted by date created
	 */
	private Collection<WorkflowTemplate> getAll() {
		List<WorkflowTemplate> list = new ArrayList<WorkflowTemplate>();

		Session session = null;
		try {
			session = getSession();
			
			list = session.createCriteria(WorkflowTemplate.class).list();
		} finally {
			closeSession(session);
		}
		
		// return a list sorted on date created
		List<WorkflowTemplate> templates = new ArrayList<WorkflowTemplate>(list);
		Collections.sort(templates, new Comparator<WorkflowTemplate>() {
			public int compare(WorkflowTemplate o1, WorkflowTemplate o2) {
				return o1.getCreateDate().compareTo(o2.getCreateDate());
			}
		});
		
		return templates;
	}
	
	/**
	 * Retrieves the number of allowed driver templates from the license
	 * @return the count
	 */
	private int getLicenseCount() {
		// No entry or a blank entry means no limit. An unreadable or non-numeric entry means 0, so
		// every new template name is refused.
		int count = Integer.MAX_VALUE;
		try {
			String entry = LicenseManager.getInstance().getObject(LicenseKeyConstants.TEMPLATES);
			if ((entry != null) && (entry.trim().length() > 0)) {
				count = Integer.parseInt(entry.trim());
			}
		} catch (Exception e) {
			count = 0;
		}
		return count;
	}
	

	/**
	 * Orders templates by name, then version, latest versions first
	 *
	 */
	class TemplateComparator implements Comparator<WorkflowTemplate> {

		/**
		 * Sorts in reverse order by name, then in reverse order by version
		 * 
		 * @param t1 one of the templates
		 * @param t2 the other template
		 */
		public int compare(WorkflowTemplate t1, WorkflowTemplate t2) {
			// Both keys sort descending: ("b",1) comes before ("a",2), and ("a",3) before ("a",2).
			if (t1.getName().equals(t2.getName())) {
				return t2.getVersion() - t1.getVersion();
			} else {
				return t2.getName().compareTo(t1.getName());
			}
		}
	}

	private Session getSession() {
		return HibernateContext.getContext().openSession();
	}
	
	private void closeSession(Session session) {
		if (session != null) {
			session.close();
		}
	}

}
