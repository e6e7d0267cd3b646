/*
 * Stores and loads workflow templates and the selector keys tied to them by template name, using
 * Hibernate sessions taken from the injected session factory. Each public method opens its own
 * session and closes it in a finally block, so no session or loaded entity is shared between
 * calls. Writes commit their own transaction before returning. Reads that return a whole template
 * then attach its selector keys through assembleSelectorKey, which runs a second query in a
 * separate session. Several queries filter on typeId with the literal 2 rather than a bound enum
 * value.
 */
package com.sysavio.workflow.driver.template.internal;

import com.google.common.collect.Iterables;
import com.sysavio.workflow.core.entity.SelectorKey;
import com.sysavio.workflow.core.entity.TemplateContentTypeEnum;
import com.sysavio.workflow.core.entity.WorkflowTemplateAttribute;
import com.sysavio.workflow.core.entity.WorkflowTemplateDTO;
import com.sysavio.workflow.core.entity.WorkflowTemplateTypeId;
import com.sysavio.workflow.core.util.HibernateTemplate;
import com.sysavio.workflow.core.util.JsonObjectMapper;
import com.sysavio.workflow.core.util.SessionUtils;

import java.util.List;
import java.util.Map;

import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class TemplateDAO {
    private static final Logger LOGGER = Logger.getLogger(TemplateDAO.class);
    
    private static final String VERSION_FIELD = "version";
    private static final String NAME_FIELD = "name";
    private static final String ID_FIELD = "id";


    /**
     * Source of every session opened here; set once in the constructor and never reassigned.
     */
    private SessionFactory sessionFactory;
    
    public TemplateDAO(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }
    
    @SuppressWarnings("unchecked")
    public List<WorkflowTemplateDTO> loadActiveTemplates()
    {
        Session session = SessionUtils.getSession(sessionFactory);
        try
        {
            // The positional parameter ?1 is bound under the name "1" below. Rows sort by creation
            // date, and ties sort by name.
            String hsql = "SELECT wt FROM WorkflowTemplateDTO wt WHERE wt.typeId = ?1"
                    			+" order by wt.createDate, wt.name";
            Query query = session.createQuery(hsql);
            query.setParameter("1", WorkflowTemplateTypeId.ACTIVE);
            List<WorkflowTemplateDTO> templates = query.list();
            // Each template costs one more query and session to load its keys, so n templates make
            // n + 1 queries.
            for(WorkflowTemplateDTO templateDTO : templates){
            	assembleSelectorKey(templateDTO);
            }            
            return templates;
        }
        finally
        {
            SessionUtils.closeSession(session);
        }
    }
    
    /**
     * Returns quietly on null so that lookups with no match can pass their result straight
     * through. Keys are matched only by name, so every version of a name gets the same key list.
     */
    private void assembleSelectorKey(WorkflowTemplateDTO templateDTO) {
    	if(templateDTO == null){
    		return;
    	}
    	List<SelectorKey> selectorKeys = getSelectorKeysByTemplateName(templateDTO.getName());
    	templateDTO.addSelectorKeys(selectorKeys);
	}

    public void create(WorkflowTemplateDTO dto)
    {
    	// Fills in default typeId and contentType on the caller's object before it is saved.
    	updateDTO(dto);
        Session session = SessionUtils.getSession(sessionFactory);
        try
        {
            session.beginTransaction();
            session.save(dto);
            session.getTransaction().commit();
        } finally{
            session.close();
        }        
    }

	private void updateDTO(WorkflowTemplateDTO dto) {
		// Only null fields are replaced. For example, a dto with a null typeId and a set content
		// type leaves with ACTIVE and its own content type unchanged.
		WorkflowTemplateTypeId typeId = (dto.getTypeId() == null)? 
				WorkflowTemplateTypeId.ACTIVE : dto.getTypeId();
		TemplateContentTypeEnum contentType = (dto.getContentType() == null) ?
				TemplateContentTypeEnum.JPDL_XML : dto.getContentType();
		dto.setTypeId(typeId);
		dto.setContentType(contentType);
	}
    
    /**
     * Create a template and its attached selector keys
     */
    public void createTemplateWithSelectorKey (WorkflowTemplateDTO dto, List<String> selectorkeys)
    {
    	// The same defaults as create are applied before the template row is written.
    	updateDTO(dto);
        Session session = SessionUtils.getSession(sessionFactory);
        try
        {
            // The template and all its keys are saved in one transaction. A PersistenceException or
            // HibernateException rolls all of it back and is rethrown. A failed rollback is only logged, so the
            // original exception still reaches the caller.
            session.beginTransaction();
            
            //save the template
            session.save(dto);            
            
            //save selector keys
            for(String selectorKeyString: selectorkeys){
            	// Each key is linked by the template's name, not its generated id, so it also
            	// matches other versions with that name.
            	SelectorKey selectorKey = new SelectorKey(selectorKeyString, dto.getName());
            	session.save(selectorKey);
            }
            session.getTransaction().commit();
        }	catch(PersistenceException | HibernateException e){
        		try{
        			session.getTransaction().rollback();
        		}catch(Exception ex){
        			LOGGER.error("couldn't roll back!", ex);
        		}
        		throw e;
        }finally{
            session.close();
        }        
    }
    
    public void update(WorkflowTemplateAttribute templateAttribute, long templateId)
    {
       // The variables and node timeout maps are turned into JSON strings before any session is
       // opened, so a serialization failure never starts a transaction.
       String vars = JsonObjectMapper.toJsonString((Map) templateAttribute.getVariables());
       String timeouts = JsonObjectMapper.toJsonString((Map) templateAttribute.getNodeTimeouts());
        Session session = SessionUtils.getSession(sessionFactory);
        try
        {
            session.beginTransaction();
            // A bulk HQL update writes only these two columns without loading the entity. An id
            // with no row updates nothing and raises no error.
            Query query = session.createQuery("update WorkflowTemplateDTO set variables = :vars,  nodeTimeouts = :nodeTimeouts where id = :id");
            query.setParameter("vars", vars);
            query.setParameter("nodeTimeouts", timeouts);
            query.setParameter("id", templateId);
            query.executeUpdate();
            session.getTransaction().commit();
        }
        finally
        {
            SessionUtils.closeSession(session);
        }
    }
    
    /**
     * Returns the number of template rows removed, which is 0 when no name and version pair
     * matches. Selector keys stored under the name are left in place.
     */
    public int delete(String templateName, int version)
    {
        Session session = SessionUtils.getSession(sessionFactory);
        try
        {
            session.beginTransaction();
            Query query = session.createQuery("delete WorkflowTemplateDTO where name = :name and version = :version");
            query.setParameter("name", templateName);
            query.setParameter("version", version);
            int executeUpdate = query.executeUpdate();
            session.getTransaction().commit();
            return executeUpdate;
        }
        finally
        {
            SessionUtils.closeSession(session);
        }
    }
    
    public WorkflowTemplateDTO getTemplateById(long id)
    {
        Session session = SessionUtils.getSession(sessionFactory);
        try
        {
           // session.get returns null for an unknown id, and assembleSelectorKey skips null, so
           // the caller gets null.
           WorkflowTemplateDTO templateDTO = (WorkflowTemplateDTO)session.get(WorkflowTemplateDTO.class, id);                        
           assembleSelectorKey(templateDTO);
           return templateDTO; 
        }
        finally
        {
            SessionUtils.closeSession(session);
        }
    }
    
    public WorkflowTemplateDTO getActiveTemplateByFullName(String templateName)
    {
        Assert.notNull(templateName,"Template Name cannot be null");
        // The full name is parsed into base name and version. For example, "Order - v3" queries
        // name "Order" and version 3, while a name with no " - v" suffix queries version 0.
        String[] values = TemplateNameUtil.splitFullName(templateName);
        int version = TemplateNameUtil.getVersion(templateName);
        Session session = SessionUtils.getSession(sessionFactory);
        try
        {
            // Only rows with typeId 2 can match here.
            String hsql = "SELECT wt FROM WorkflowTemplateDTO wt WHERE wt.typeId = 2"
            		+ " and wt.name = :name and wt.version = :version";
            Query query = session.createQuery(hsql);
            query.setParameter("name", values[0]);
            query.setParameter("version", version);
            return getFirstAndAssembleSelectorKey(query);
        }
        finally
        {
            SessionUtils.closeSession(session);
        }
    }

	/**
	 * Only the first row is used and any further matches are ignored. An empty list yields null,
	 * and null then passes through assembleSelectorKey unchanged.
	 */
	private WorkflowTemplateDTO getFirstAndAssembleSelectorKey(Query query) {
		@SuppressWarnings("unchecked")
		List<WorkflowTemplateDTO> results = query.list();        
		WorkflowTemplateDTO first = Iterables.getFirst(results, null);
		assembleSelectorKey(first);
		return first;
	}
    
    public WorkflowTemplateDTO getTemplate(String name, int version)
    {
        Session session = SessionUtils.getSession(sessionFactory);        
        try
        {
            // Unlike the active lookups, this query ignores typeId, so a template of any type can
            // be returned.
            String hsql = "SELECT wt FROM WorkflowTemplateDTO wt WHERE wt.name = :name"
            		+ " and wt.version = :version ";
            Query query = session.createQuery(hsql);
            query.setParameter("name", name);
            query.setParameter("version", version);
            
             return getFirstAndAssembleSelectorKey(query);
        }
        finally
        {
            SessionUtils.closeSession(session);
        }
    }
    
    public WorkflowTemplateDTO getLatestTemplateByName(String templateName)            
    {
    	Assert.notNull(templateName, "Template Name cannot be null");
    	Session session = SessionUtils.getSession(sessionFactory);
    	try {
    		// Sorting by version in descending order puts the highest version with typeId 2 first.
    		// For versions 1, 2 and 5 that is version 5.
    		String hsql ="SELECT wt FROM WorkflowTemplateDTO wt WHERE wt.typeId = 2"
                    + " and wt.name = :name order by wt.version desc";
    		Query query = session.createQuery(hsql);
    		query.setParameter("name", templateName);
    		return getFirstAndAssembleSelectorKey(query);
    	} finally {
    		SessionUtils.closeSession(session);
    	}
    }
  
    
    public Long getTemplateIdByVersion(String name, int version) {
    	
    	Session session = SessionUtils.getSession(sessionFactory);
        try
        {
            Query query = session.createQuery("SELECT wt.id FROM WorkflowTemplateDTO wt WHERE wt.name = :name"
            		+ " and wt.version = :version ");
            query.setParameter("name", name);
            query.setParameter("version", version);
            
            @SuppressWarnings("unchecked")
            List<Long> results = query.list();
           
           // Returns the id of the first match, or null when the pair does not exist.
           return Iterables.getFirst(results, null);
        }
        finally
        {
            SessionUtils.closeSession(session);
        }
    }
    
    /**
     * The key is written in its own transaction and is linked to the name only.
     */
    public void addSelectorKey(String selectionKey, String templateName)
    {
        Session session = SessionUtils.getSession(sessionFactory);
        try
        {
        	SelectorKey selectorKey = new SelectorKey();
        	selectorKey.setKey(selectionKey);
        	selectorKey.setTemplateName(templateName);
            session.beginTransaction();
            session.save(selectorKey);
            session.getTransaction().commit();
        }
        finally
        {
            session.close();
        }
    }    

    public void removeSelectorKey(String selectionKey, String templateName)
    {
        Session session = SessionUtils.getSession(sessionFactory);
        try
        {   
        	session.beginTransaction();
        	// A new instance carrying only the key and template name is deleted instead of a
        	// loaded one, so the delete depends on how SelectorKey's identifier maps these values.
        	SelectorKey selectorKey = new SelectorKey();
        	selectorKey.setKey(selectionKey);
        	selectorKey.setTemplateName(templateName);
               session.delete(selectorKey); 
            session.getTransaction().commit();
        }
        finally
        {
            session.close();
        }
    }    
    
    public String getTemplateNameBySelectorKey(String selectionKey)
    {
        Session session = SessionUtils.getSession(sessionFactory);
        try
        {   	
            Query query = session.createQuery("SELECT templateName FROM SelectorKey WHERE key = :key");
            query.setParameter("key", selectionKey);
            // uniqueResult gives null when no key matches and throws Hibernate's non-unique result
            // exception if several rows share the key.
            Object templateName = query.uniqueResult();
            return  templateName == null? null: (String) templateName;
        }
        finally
        {
            SessionUtils.closeSession(session);
        }
    }    
    
    @SuppressWarnings("unchecked")
	public List<SelectorKey> getSelectorKeysByTemplateName(String templateName)
    {
        Session session = SessionUtils.getSession(sessionFactory);
        try
        {   	
            Query query = session.createQuery("SELECT sk FROM SelectorKey sk WHERE templateName = :name");
            query.setParameter("name", templateName);
           return query.list();
        }
        finally
        {
            SessionUtils.closeSession(session);
        }
    }    
    
    

    public Long getPreviousVersionTemplateId(String name, int version) throws FinderException {
        Session session = SessionUtils.getSession(sessionFactory);
        try
        {
            // Only versions strictly below the given one are considered. The highest of those
            // comes first, and ties go to the most recently updated row. With versions 1, 2 and 4,
            // asking for version 4 returns the id of version 2.
            Query query = session.createQuery("SELECT wt.id FROM WorkflowTemplateDTO wt WHERE wt.name = :name and wt.version < :version"
            		+ " order by wt.version DESC,wt.updateDate DESC");
            query.setParameter("name", name);
            query.setParameter("version", version);
            
            @SuppressWarnings("unchecked")
			List<Long> results = query.list();
            
            // An empty result is reported as FinderException rather than null, so the getFirst
            // default below is never used.
            if (CollectionUtils.isEmpty(results)) {
				throw new FinderException(
						"Previous inactive versions of the template: " + name
								+ " doesn't exist.");
			}
            return Iterables.getFirst(results, null);
        }
        finally
        {
            SessionUtils.closeSession(session);
        }
        
    }

    /**
     * 
     * @param name
     * @param version
     * @return true if there are active versions of the template, false otherwise
     */
	public boolean isExistedActiveVersion(String name, int version) {
		 Session session = SessionUtils.getSession(sessionFactory);
		 try
	        {
	            // Counts rows with typeId 2 and this exact name and version. Any count above zero
	            // means true.
	            Query query = session.createQuery("SELECT count(id) FROM WorkflowTemplateDTO wt WHERE "
	            		+ "   wt.typeId = 2 and wt.name = :name and wt.version = :version");
	            query.setParameter("name", name);
	            query.setParameter("version", version);
	            Long recordCount= (Long) query.uniqueResult();
	            return recordCount  > 0;
	        }
	        finally
	        {
	            SessionUtils.closeSession(session);
	        }
		
	}

	public boolean isExistedVersion(String name, int version) {
		Session session = SessionUtils.getSession(sessionFactory);
		try {
			// Same count without the type filter, so rows of every type make the version exist.
			String hsql ="SELECT count(id) FROM WorkflowTemplateDTO wt WHERE wt.name = :name and wt.version = :version";
			Query query = session.createQuery(hsql);
			query.setParameter("name", name);
			query.setParameter("version", version);
			Long recordCount= (Long) query.uniqueResult();
			return recordCount  > 0;
		} finally {
			SessionUtils.closeSession(session);
		}
	}

	public boolean isExistedVersionInlegacyModel(String name, int version) {
		Session session = SessionUtils.getSession(sessionFactory);
		try {
			// A native SQL query against the jbpm_processdefinition table and its
			// underscore-suffixed columns, not the mapped entity.
			String sql ="SELECT count(id_) FROM jbpm_processdefinition wt WHERE wt.name_ = :name and wt.version_ = :version";
			Query query = session.createSQLQuery(sql);
			query.setParameter("name", name);
			query.setParameter("version", version);
			int recordCount= HibernateTemplate.toInteger(query.uniqueResult());
			return recordCount  > 0;			
		} catch (Exception e){
			// Any failure, including a missing table, is logged at info level and falls through to
			// return false, so an error reads as the version not existing.
			LOGGER.info("Failed to check version in legacy mode" + e.getMessage());
			
		} finally {
			SessionUtils.closeSession(session);
		}
		return false;
	}

	public boolean isDuplicatedVersion(String name, int version, long id) {
		Session session = SessionUtils.getSession(sessionFactory);
		 try
	        {
			 // The row with the given id is left out of the count, so a template checked against
			 // its own name and version is not reported as a duplicate.
			 String hsql = "SELECT count(id) FROM WorkflowTemplateDTO wt WHERE "
		            		+ "  wt.name = :name and wt.version = :version and wt.id != :id";  
	            Query query = session.createQuery(hsql);
	            query.setParameter("name", name);
	            query.setParameter("version", version);
	            query.setParameter("id", id);
	            Long recordCount= (Long) query.uniqueResult();
	            return recordCount  > 0;
	        }
	        finally
	        {
	            SessionUtils.closeSession(session);
	        }
		
		
	}
	
	
	/**
	 * Activation, deactivation and pending delete differ only in the type id handed to
	 * updateTemplateTypeId.
	 */
	public void activate(long templateId )
	{
		updateTemplateTypeId(templateId, WorkflowTemplateTypeId.ACTIVE);
	}

	public void deactivate(long templateId)
	{
		updateTemplateTypeId(templateId, WorkflowTemplateTypeId.INACTIVE);
	}
	
	public void pendingDelete(long templateId)
	{
		updateTemplateTypeId(templateId, WorkflowTemplateTypeId.PENDINGDELETE);
	}
	
	private void updateTemplateTypeId(long templateId, WorkflowTemplateTypeId typeId)
	{
	        Session session = SessionUtils.getSession(sessionFactory);
	        try
	        {
	            session.beginTransaction();
	            // A bulk update that changes typeId alone and leaves every other column as stored.
	            Query query = session.createQuery("update WorkflowTemplateDTO set typeId = :typeId where id = :id");
	            query.setParameter("typeId", typeId);
	            query.setParameter("id", templateId);
	            query.executeUpdate();
	            session.getTransaction().commit();
	        }
	        finally
	        {
	            SessionUtils.closeSession(session);
	        }
	}

	public void update(WorkflowTemplateDTO dto) {
		Session session = SessionUtils.getSession(sessionFactory);
    	try {
    		session.beginTransaction();
    		// merge copies the dto's state onto the persistent row, or inserts it if none is
    		// found. Unlike create, no defaults are applied, so null fields are written as they
    		// are.
    		session.merge(dto);    		
            session.getTransaction().commit();
    	} finally {
    		session.close();
    	}
	}
    
    
    
}
