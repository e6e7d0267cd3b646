/*
 * Answers process searches and counts, mostly by turning simple status and date arguments into
 * SearchCriteria and handing them to a WorkflowProcessSearchHelper that is created fresh on every
 * call. One count overload bypasses the helper and queries WorkflowProcess rows for a template
 * through a Hibernate Criteria in its own session. Search results are swapped for the instances
 * held by the service registered as "Process Cache" when it has them. findAllByStatus merges two
 * searches that run over the same criteria object.
 */
package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSInvisibleTemplate;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.driver.service.ICacheService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Implements ProcessSearchService.
 */
public class SearchService implements IProcessSearchService
{
	/** Name of the service for Service Registry */
	public static final String SERVICE_NAME="Process Search Service";

	@Override
	public int count(SearchCriteria searchCriteria) 
	{
		return getSearchHelper().count(searchCriteria);
	}

	@Override
	public int count(final ProcessStatus status) 
	{
		// The anonymous SearchCriteria subclass adds the status parameter in its instance
		// initializer, which is why status must be final.
		return count(new SearchCriteria()
	{
			{
				addParameter(new ValueParameter("status",SearchType.PROCESSSTATUS,status));
			}
	});
	}

	@Override
	public int count(final ProcessStatus status,Date date) 
	{
		SearchCriteria criteria=new SearchCriteria();
		ValueParameter parameter=new ValueParameter("status",SearchType.PROCESSSTATUS,status);
		// The date is formatted with DATE_FORMAT, so its time of day is dropped and only the day
		// is passed on as the lower bound of the start range; no upper bound is set.
		SimpleDateFormat  DateFor = new SimpleDateFormat(SearchParameterBase.DATE_FORMAT); 
		String startDate = DateFor.format(date);
		RangeParameter rangeParam=new RangeParameter("start",SearchType.DATE,false);
		rangeParam.setFrom(startDate);
		criteria.addParameter(parameter);
		criteria.addParameter(rangeParam);
		return count(criteria);
	}

	@Override
	public int count(List<ProcessStatus> statuslist)
	{
		final ListParameter parameter=new ListParameter("status",SearchType.PROCESSSTATUS);
		for(ProcessStatus status:statuslist)
		{
			parameter.addValue(status);
		}
		return count(new SearchCriteria()
	{
			{
				addParameter(parameter);
			}
	});
	}

	@Override
	public int count(WorkflowTemplate template,ProcessStatus... status) 
	{
		int count=0;
		Session session=null;
		try
		{
			session=HibernateContext.getContext().openSession();	
			
			// Counts rows that are active, belong to the given template and have any of the given
			// statuses. It also joins processDefinition and keeps only rows whose definition has
			// processDefinitionTypeId=2 in SQL. The template must not be null, since its id is
			// read here.
			Criteria criteria=session.createCriteria(WorkflowProcess.class)
					.add(Restrictions.in("status", status))
					.add(Restrictions.eq("active", true))
					.add(Restrictions.eq("processDefinition.id", template.getId()))
					.setProjection(Projections.rowCount())
					.createCriteria("processDefinition")
					.add(Restrictions.sqlRestriction("processDefinitionTypeId=2"));
					
			
			count=(Integer)criteria.uniqueResult();
		}finally
		{
			// Closing the session in finally releases it even when the query throws.
			if(session!=null)session.close();
		}
		return count;
	}

	@Override
	public List<WorkflowProcess> findAllByStatus(final ProcessStatus status) 
	{
		return findAllByStatus(new ArrayList<ProcessStatus>()
		{
			{
				add(status);
			}
		});
	}

	@Override
	public List<WorkflowProcess> findAllByStatus(List<ProcessStatus> statuslist) 
	{
		SearchCriteria criteria=new SearchCriteria();
		final ListParameter parameter=new ListParameter("status",SearchType.PROCESSSTATUS);
		for(ProcessStatus status:statuslist)
		{
			parameter.addValue(status);
		}
		criteria.addParameter(parameter);
		List<WorkflowProcess> list=search(criteria);

		// In case we are interested in invisible template object too.
		criteria.addParameter(new TemplateParameter(WFSInvisibleTemplate.class.getName()));
		// The criteria object is reused, so the second search applies the status list plus the
		// invisible-template parameter. Its results are appended after those of the first search.
		list.addAll(search(criteria));
		return list;
	}

	@Override
	public List<WorkflowProcess> findAllByStatus(ProcessStatus... statuslist) 
	{
		List<ProcessStatus> list=new ArrayList<ProcessStatus>();
		for(ProcessStatus status:statuslist)
		{
			list.add(status);
		}
		return findAllByStatus(list);
	}


	@Override
	public List<WorkflowProcess> search(SearchCriteria searchCriteria) 
	{
		//Get Cache Service
		ICacheService<WorkflowProcess> cache=(ICacheService<WorkflowProcess>) ServiceRegistry.getDefault().lookup("Process Cache");	
		List<WorkflowProcess> processes = new ArrayList<WorkflowProcess>();
	
		for(WorkflowProcess process : getSearchHelper().search(searchCriteria)){
		
			//Get process from Cache...
		    @SuppressWarnings("unchecked")
			Serializable key = (Serializable)process.getId();
	
			// A cached instance with the same id takes the place of the loaded one. On a cache
			// miss the loaded process is kept, and the result order stays the same.
			WorkflowProcess cached = cache.get(key);
			if (cached != null)
			{
				processes.add(cached);
			} else {
				processes.add(process);
			}	
		}

		return processes;
	}

	@Override
	public String getServiceName()
	{
		return SERVICE_NAME;
	}

	@Override
	public void start()
	{
	}

	@Override
	public void stop()
	{
	}

	private ISearchHelper getSearchHelper()
	{
		return new WorkflowProcessSearchHelper();
	}
}
