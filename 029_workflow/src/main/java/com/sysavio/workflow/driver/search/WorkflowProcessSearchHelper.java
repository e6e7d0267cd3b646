package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.entity.WorkflowTemplateDTO;
import com.sysavio.workflow.core.util.HibernateTemplate;
import com.sysavio.workflow.driver.internal.monitor.ProcessStatusStatistics;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * 
 * <p>Contains common logic used by the search services in constructing complex
 *    queries based on user criteria. Mostly consists of query string building
 *    logic. Most methods are separated out for easier reuse.</p>
 *
 */
public class WorkflowProcessSearchHelper implements ISearchHelper  {

    
    /** Our session factory **/
    private SessionFactory factory;
    
    /** Logger Instance **/
    private static final Logger LOGGER = Logger.getLogger(WorkflowProcessSearchHelper.class);
    
    private static final String PROCESS_ALIAS = "process";
    private static final String TOKEN_ALIAS = "token";
    private static final String WORKFLOW_TEMPLATE_ALIAS = "template";
    
    private static final String ORDER_BY = " ORDER BY ";
    private static final String NON_ARCHIVED_WHERE_CLAUSE = " AND " + PROCESS_ALIAS +".isActive = true";
    private static final String WORKORDER_TEMPLATE_WHERE_CLAUSE = PROCESS_ALIAS + ".templateId = " + WORKFLOW_TEMPLATE_ALIAS + ".id AND " +
            PROCESS_ALIAS + ".id= " + TOKEN_ALIAS + ".processId AND " + TOKEN_ALIAS + ".parentTokenId = 0 ";
    
    private static final String STATISTICS_GROUP_CLAUSE = " GROUP BY " + TOKEN_ALIAS +".operationalStatus"; 
    

    public WorkflowProcessSearchHelper(SessionFactory factory) {
        this.factory = factory;
    }
    
    
    
    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.search.ISearchHelper#statistics(com.sysavio.workflow.util.SearchCriteria)
     */
    public IProcessMonitor statistics(SearchCriteria searchCriteria) {

        IProcessMonitor statistics = null;
        Session session = factory.openSession();
        try {
            String queryString = buildQuery(searchCriteria, QueryType.STATISTICS);
            if (queryString != null) {
                LOGGER.debug("Executing statistics query:" + queryString);
                
                Query query = session.createQuery(queryString);
                List<?> queryResult = query.list();

                Map<ProcessStatus, Integer> data = new HashMap<ProcessStatus, Integer>();

                for (Object row : queryResult) {
                    Object [] rowValues = (Object[])row;
                    ProcessStatus status = (ProcessStatus)rowValues[0];
                    int count = ((Number)rowValues[1]).intValue();
                    data.put(status, count);
                }

                // construct the monitor
                statistics = new ProcessStatusStatistics(data);
            }
        } finally {
            session.close();
        }

        return statistics;
    }
    
    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.search.ISearchHelper#count(com.sysavio.workflow.util.SearchCriteria)
     */
    public int count(SearchCriteria searchCriteria) {
        int count = 0;

        Session session = factory.openSession();
        try {
            String queryString = buildQuery(searchCriteria, QueryType.COUNT);
            if (queryString != null) {
                LOGGER.debug("Executing count query:" + queryString);
                
                Query query = session.createQuery(queryString);
                List<?> queryResult = query.list();
                count = HibernateTemplate.toInteger(queryResult);
                LOGGER.debug("Received count:" + count);
            }
        } finally {
            session.close();
        }

        return count;
    }
    
    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.search.ISearchHelper#search(com.sysavio.workflow.util.SearchCriteria)
     */
    public List<Long> search(SearchCriteria searchCriteria) {
        List<Long> processIds = new ArrayList<Long>();

        Session session = factory.openSession();
        try {
            String queryString = buildQuery(searchCriteria, QueryType.DEFAULT);
            LOGGER.debug("Executing search query:" + queryString);

            Query query = session.createQuery(queryString);
            query.setFirstResult(searchCriteria.getStartingRecordNumber());
            if (searchCriteria.getRecordsCount() > 0)
                query.setMaxResults(searchCriteria.getRecordsCount());
            for (Object row : query.list()) {
                // the sorted columns follow the token in a row
                CustomTokenDTO token = (CustomTokenDTO) (row instanceof Object[] ? ((Object[]) row)[0] : row);
                processIds.add(token.getProcessId());
            }
        } finally {
            session.close();
        }

        return processIds;
    }

    private String buildQuery(SearchCriteria searchCriteria, QueryType queryType) {
        // allocate a reasonable chunk right off the bat for efficiency's sake
        StringBuilder query = new StringBuilder(256);

        // we have to do the from clause first because we need to build alias when dealing
        // with search parameters which are variable instances
        buildFromClause(searchCriteria, queryType, query);

        // this is terrible, but we need the from clause in the query later
        String fromClause = query.toString();
        // chuck the from clause out of the builder
        query.setLength(0);

        // build select clause which will be based on whether it is a default search or count search
        buildSelectClause(searchCriteria, queryType, query);
        // and add the previously created from clause after the select clause
        query.append(fromClause);

        // and the where clause has to mostly be generic
        buildWhereClause(searchCriteria, query);

        // and the order by
        buildOrderClause(searchCriteria, queryType, query);

        return query.toString();
    }


    /**
     * Builds the select clause for the query depending on whether it is a statistics query or
     * a select query

     */
    private void buildSelectClause(SearchCriteria searchCriteria, QueryType queryType, StringBuilder queryBuffer) {
        queryBuffer.append("SELECT ");

        if (QueryType.STATISTICS.equals(queryType)) {
            queryBuffer.append(TOKEN_ALIAS);
            queryBuffer.append(".operationalStatus, ");
        }
        if (!QueryType.DEFAULT.equals(queryType))
            queryBuffer.append("COUNT(");

        if ( searchCriteria.isSearchDistinct() ) {
            queryBuffer.append("DISTINCT ");
        }

        queryBuffer.append(WorkflowProcessSearchHelper.TOKEN_ALIAS);

        if (QueryType.DEFAULT.equals(queryType)) {
            for (SearchParameterBase param : searchCriteria.getSearchList()) {
                if ( param.getSortingOrder() != null ) {
                     if ( param.isVarInstance() ) {
                        queryBuffer.append(", ").append(param.getAlias());
                     } else if ( param.getFieldName().indexOf(".") != -1 ) {
                         queryBuffer.append(", ").append(param.getAlias());
                         queryBuffer.append(".").append(param.getFieldName());
                     }
                }
            }
        } else {
            queryBuffer.append(")");
        }
    }

    /**
     * Builds the from clause for the query, including the template entity
     */
    private void buildFromClause(SearchCriteria searchCriteria, QueryType queryType, StringBuilder queryBuffer) {

        queryBuffer.append(" FROM CustomTokenDTO ").append(TOKEN_ALIAS);
        queryBuffer.append(" , WorkflowProcessDTO ").append(PROCESS_ALIAS);

        int objectCount=1;
        
        /* add in any instance values parameters, but only those being sorted on
         * since we need them for the order by clause
         */
        if ( queryType.equals(QueryType.DEFAULT) ) {
            for(SearchParameterBase param : searchCriteria.getSearchList()) {
                if ( param.isVarInstance() && param instanceof SortParameter) {
                    queryBuffer.append(param.getPartialFromClause(objectCount++));
                }
            }
        }

        String templateClassName = null;


        // do the from clause now. the from clause of the query
        for(SearchParameterBase param : searchCriteria.getSearchList()) {

            // we already did instance values parameters... skip them if sorting on them
            if (param.isVarInstance() && param instanceof SortParameter)
                continue;

            // a template filter only selects the template class, added at the end
            if (param instanceof TemplateParameter) {
                templateClassName = ((TemplateParameter)param).getClassName();
                continue;
            }

            String fromPart = param.getPartialFromClause(objectCount++);

            if (fromPart.length() > 0)
                queryBuffer.append(", ");
            queryBuffer.append(fromPart);
        }


        if ( templateClassName == null ) {
            templateClassName = getDefaultTemplateClass().getName();
        }

        queryBuffer.append(", ");
        queryBuffer.append(templateClassName)
                .append(" ")
                .append(WorkflowProcessSearchHelper.WORKFLOW_TEMPLATE_ALIAS);
    }

    private Class<?> getDefaultTemplateClass() {
        return WorkflowTemplateDTO.class;
    }

    private void buildWhereClause(SearchCriteria searchCriteria, StringBuilder queryBuffer) {
        boolean firstCondition = true;

        for(SearchParameterBase param : searchCriteria.getSearchList()) {
            // template parameters contribute no where condition
            if (!(param instanceof TemplateParameter)) {
                // skip parameters without a where condition
                if ( StringUtils.isBlank(param.getPartialWhereClause()) ) {
                    continue;
                }

                queryBuffer.append( firstCondition ? " WHERE ": " AND ");
                queryBuffer.append(param.getPartialWhereClause());
                
                firstCondition = false;
            }
        }

        queryBuffer.append( firstCondition ? " WHERE ": " AND ");
        queryBuffer.append(WORKORDER_TEMPLATE_WHERE_CLAUSE);
        queryBuffer.append(NON_ARCHIVED_WHERE_CLAUSE);

    }

    /**
     * Builds order by clause for search queries, or the group by clause for statistics queries
     */
    private void buildOrderClause(SearchCriteria searchCriteria, QueryType queryType, StringBuilder queryBuffer) {
        
        if (QueryType.DEFAULT.equals(queryType)) {
            boolean firstParameter = true;
    
            for (SearchParameterBase param : searchCriteria.getSearchList()) {
                if ( param.getSortingOrder() == null )
                    continue;
                
                queryBuffer.append( firstParameter ? ORDER_BY: ", ");
                queryBuffer.append(param.getAlias()).append(".").append(param.getSortingColumn());
                
                String order = (param.getSortingOrder() == SortingOrder.ASCENDING ? " ASC" : " DESC");
                queryBuffer.append(order);
                
                firstParameter = false;
            }
        } else if (QueryType.STATISTICS.equals(queryType)) {
            queryBuffer.append(STATISTICS_GROUP_CLAUSE);
        }

    }
    
    private enum QueryType {
        DEFAULT, COUNT, STATISTICS
    }
}
