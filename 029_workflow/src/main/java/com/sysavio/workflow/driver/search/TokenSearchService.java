package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.internal.monitor.ProcessStatusStatistics;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.service.ITokenSearchService;
import com.sysavio.workflow.util.SearchCriteria;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Default implementation of the ITokenSearchService interface using Hibernate
 */
public class TokenSearchService implements ITokenSearchService {

    /* the session factory for accessing hibernate sessions */
    private SessionFactory factory;

    /* the API compliant service name */
    private static final String SERVICE_NAME = "Token Search Service";


    /**
     * Construct this service with the given SessionFactory
     * 
     * @param factory the session factory
     */
    public TokenSearchService(SessionFactory factory) {
        this.factory = factory;
    }

    
    
    ///////////////////////////////////////////////////////////////////////////
    // CountService implementation
    ///////////////////////////////////////////////////////////////////////////
    /**
     * {@inheritDoc}
     */
    public int count(SearchCriteria criteria) {
        if (criteria == null)
            throw new IllegalArgumentException("Search criteria must not be null");

        Session session = null;
        int count = 0;

        try {
            session = factory.openSession();

            // build criteria based on search criteria
            Criteria c = getBasicCountCriteria(session);
            c = addCriteria(criteria, c);
            c = addProcessCriteria(criteria, c);

            // get the unique count
            count = ((Long)c.uniqueResult()).intValue();

        } finally {
            if (session != null)
                session.close();
        }

        return count;
    }



    ///////////////////////////////////////////////////////////////////////////
    // StatisticsService implementation
    ///////////////////////////////////////////////////////////////////////////
    /**
     * {@inheritDoc}
     */
    public IProcessMonitor statistics(SearchCriteria criteria) {
        if (criteria == null)
            throw new IllegalArgumentException("Search criteria must not be null");

        IProcessMonitor statistics = null;
        Session session = null;

        try {
            session = factory.openSession();

            // build criteria based on search criteria
            Criteria c = getBasicStatisticsCriteria(session);
            c = addCriteria(criteria, c);
            c = addProcessCriteria(criteria, c);

            // retrieve the results into a map
            List<?> results = c.list();

            Map<ProcessStatus, Integer> data = new HashMap<ProcessStatus, Integer>();

            for (Object row : results) {
                Object [] rowData = (Object[])row;
                ProcessStatus status = (ProcessStatus)rowData[0];
                int count = ((Number)rowData[1]).intValue();
                data.put(status, count);
            }

            // construct the monitor
            statistics = new ProcessStatusStatistics(data);

        } finally {
            if (session != null)
                session.close();
        }

        return statistics;
    }

    

    ///////////////////////////////////////////////////////////////////////////
    // SearchService implementation
    ///////////////////////////////////////////////////////////////////////////
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public Collection<CustomToken> search(SearchCriteria criteria) {
        if (criteria == null)
            throw new IllegalArgumentException("Search criteria must not be null");

        Session session = null;
        Collection<CustomToken> tokens = new ArrayList<CustomToken>();

        try {
            session = factory.openSession();

            // build criteria based on search criteria
            Criteria c = getBasicCriteria(session);
            c = addCriteria(criteria, c);
            c = addProcessCriteria(criteria, c);

            // execute the search
            List<CustomToken> list = c.list();
            tokens = list;

        } finally {
            if (session != null)
                session.close();
        }

        return tokens;
    }


    /**
     * {@inheritDoc}
     */
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * {@inheritDoc}
     */
    public void start() {
    }

    /**
     * {@inheritDoc}
     */
    public void stop() {
    }

    /**
     * Get the basic CustomToken retrieval criteria
     */
    private Criteria getBasicCriteria(Session session) {
        return session.createCriteria(CustomToken.class);
    }


    /**
     * Get the basic counting criteria
     *
     * @param session the Hibernate session
     * @return the criteria
     */
    private Criteria getBasicCountCriteria(Session session) {
        return getBasicCriteria(session).setProjection(Projections.rowCount());
    }


    /**
     * Get the basic statistics criteria
     */
    private Criteria getBasicStatisticsCriteria(Session session) {

        // create the projection list
        ProjectionList list = Projections.projectionList();
        list = list.add(Projections.groupProperty("status"));
        list = list.add(Projections.rowCount());

        return getBasicCriteria(session).setProjection(list);
    }


    /**
     * Add the basic tokenstatus and root criteria
     *
     *
     * @param criteria the search criteria
     * @param c the hibernate criteria to modify
     */
    private Criteria addCriteria(SearchCriteria criteria, Criteria c) {
        // add the list of tokenstatus
        ListParameter list = (ListParameter) criteria.getParameter("tokenstatus", ListParameter.class);
        if (list != null)
            c.add(Restrictions.in("status", list.getValues()));

        // add children or root criteria
        ValueParameter parameter = (ValueParameter)criteria.getParameter("child", ValueParameter.class);
        if (parameter != null && Boolean.TRUE.equals(parameter.getValue()))
            c.add(Restrictions.isNotNull("parent"));
        else
            c.add(Restrictions.isNull("parent"));

        return c;
    }


    /**
     * Add the process criteria
     *
     * @param criteria the search criteria
     * @param c the hibernate criteria to modify
     */
    private Criteria addProcessCriteria(SearchCriteria criteria, Criteria c) {
        /** process search criteria **/
        c = c.createCriteria("processInstance").add(Restrictions.eq("active", true));
        // start date range
        RangeParameter parameter = (RangeParameter) criteria.getParameter("startTime", RangeParameter.class);
        if (parameter != null) {
            String from = parameter.getFrom();
            try {
                if (from != null)
                    c.add(Restrictions.gt("startTime", new SimpleDateFormat("yyyy-MM-dd").parse(from)));
            } catch (ParseException e) {
                throw new IllegalArgumentException("Invalid start date: " + from, e);
            }
        }

        // workflowprocessstatus
        ListParameter list = (ListParameter)criteria.getParameter("status", ListParameter.class);
        if (list != null)
            c.add(Restrictions.in("status", list.getValues()));

        // the processdefinition
        return c.createCriteria("processDefinition").add(Restrictions.sqlRestriction("processDefinitionTypeId=2"));
    }
}
