/*
 * Counts and lists CustomToken records with Hibernate Criteria, each call in its own session that
 * is closed in a finally block. Both paths build the same query in a fixed order: a root criteria
 * on CustomToken, with a row-count projection when counting. Token filters from addCriteria come
 * next, then the joins through processInstance and processDefinition in addProcessCriteria.
 * Filters are read from the SearchCriteria by parameter name and class, and a missing one is not
 * applied, except the parent test, which always applies.
 */
package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.driver.service.ITokenSearchService;
import com.sysavio.workflow.util.SearchCriteria;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Implements TokenSearchService.
 */
public class TokenSearchService implements ITokenSearchService 
{
	/** Name of the Service to register this as in Service Registry */
	private static final String SERVICE_NAME = "Token Search Service";
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.driver.service.ITokenSearchService#count(com.sysavio.workflow.util.SearchCriteria)
	 */
	@Override
	public int count(SearchCriteria criteria) 
	{
		if(criteria == null) throw new IllegalArgumentException("Search criteria must not be null"); 
		
		Session session = null;
		int count = 0;
		try
		{
			session = HibernateContext.getContext().openSession();
			
			Criteria c = getBasicCountCriteria(session);
			c = addCriteria(criteria,c);
			c = addProcessCriteria(criteria,c);
			// The row-count projection yields a single value, which is read here as an Integer.
			count=(Integer)c.uniqueResult();
		}
		finally
		{
			if(session != null) session.close();
		}
		
		return count;
	}

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.driver.service.ITokenSearchService#search(com.sysavio.workflow.util.SearchCriteria)
	 */
	@Override
	public Collection<CustomToken> search(SearchCriteria criteria) 
	{
		if(criteria == null) throw new IllegalArgumentException("Search criteria must not be null"); 
		
		Session session = null;
		Collection<CustomToken> tokens = new ArrayList<CustomToken>();
		try
		{
			session = HibernateContext.getContext().openSession();
			
			Criteria c = getBasicCriteria(session);
			c = addCriteria(criteria,c);
			c = addProcessCriteria(criteria,c);
			
			// The list is fetched before the finally block closes the session.
			tokens=(Collection<CustomToken>)c.list();
		}
		finally
		{
			if(session != null) session.close();
		}
		return tokens;
	}

	/* (non-Javadoc)
	 * Part of IService interface.
	 */
	@Override
	public String getServiceName()
	{
		return SERVICE_NAME;
	}

	/* (non-Javadoc)
	 * Part of IService interface.
	 */
	@Override
	public void start()
	{
	}

	/* (non-Javadoc)
	 * Part of IService interface.
	 */
	@Override
	public void stop()
	{
	}

	private Criteria getBasicCriteria(Session session)
	{
		return session.createCriteria(CustomToken.class);
	}
	
	private Criteria getBasicCountCriteria(Session session)
	{
		return getBasicCriteria(session).setProjection(Projections.rowCount());
	}
	
	private Criteria addCriteria(SearchCriteria criteria,Criteria c)
	{
		ListParameter list = (ListParameter)criteria.getParameter("tokenstatus",ListParameter.class);
		if(list != null) c.add(Restrictions.in("status",list.getValues()));
		
		ValueParameter parameter = (ValueParameter)criteria.getParameter("child",ValueParameter.class);
		
		// Only a value equal to Boolean.TRUE selects child tokens. A missing parameter, false or
		// any other value restricts the result to tokens without a parent.
		if(parameter != null && Boolean.TRUE.equals(parameter.getValue())) c.add(Restrictions.isNotNull("parent"));
		else c.add(Restrictions.isNull("parent"));
		
		return c;
	}
	
	private Criteria addProcessCriteria(SearchCriteria criteria,Criteria c)
	{
		// The returned subcriteria is rooted at the token's processInstance, so every restriction
		// added to c after this point applies to the process, not the token.
		c = c.createCriteria("processInstance")
				.add(Restrictions.eq("active",true));
		
		RangeParameter parameter = (RangeParameter)criteria.getParameter("start",RangeParameter.class); 
		if(parameter != null)
		{
			String from = parameter.getFrom();
			
			try
			{
				// The start date is parsed with DATE_FORMAT to midnight of that day and compared
				// with gt, so a process started exactly at that instant is excluded. A null from
				// adds no lower bound, and an unparsable one becomes an IllegalArgumentException.
				if(from != null) c.add(Restrictions.gt("start", new SimpleDateFormat(
						SearchParameterBase.DATE_FORMAT).parse(from)));
			}catch(ParseException e)
			{
				throw new IllegalArgumentException("Invalid start date: " + from, e);
			}
		}
		
		ListParameter list = (ListParameter)criteria.getParameter("status",ListParameter.class); 
		if(list != null) c.add(Restrictions.in("status",list.getValues()));
		
		// The result is a subcriteria on processDefinition; calling list or uniqueResult on it
		// still runs the whole query from the CustomToken root.
		return c.createCriteria("processDefinition")
				.add(Restrictions.sqlRestriction("processDefinitionTypeId=2"));
	}
}
