/*
 * Turns a SearchCriteria into an HQL query over WorkflowProcess and runs it in a Hibernate session
 * opened and closed within each call. search and count each pick a query builder by whether the
 * criteria hold any parameters. The builders walk the criteria's parameter list, letting each
 * parameter supply its own FROM, WHERE and sort fragments. Every query joins a template class
 * under the alias template and ends with the basic join and active-process condition. Search
 * queries may select sort columns next to the process, so result rows are unwrapped back to
 * processes before returning.
 */
package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * This class is responsible for building HQL query based on SearchCriteria object.
 * It also provide method for executing the generated query and returns the list of WorkflowProcess object.
 * However this class does not know how the query parameters are stored in database which is determined by various SearchParameterBase
 * derived classes and ISearchHelper classes.
 *
 */
public class WorkflowProcessSearchHelper implements ISearchHelper
{
    private static final Logger logger = Logger.getLogger(WorkflowProcessSearchHelper.class);
    public static final String PROCESS_ALIAS = "process";
    public static final String WORKFLOW_TEMPLATE_ALIAS = "template";
    
    public static final String TOKEN_ALIAS = "token";
    public static final String RESOURCEUSER_ALIAS = "resourceuser";
    public static final String RESOURCE_ALIAS = "resource";
    private static final String ORDER_BY = " ORDER BY ";
    private static final String NON_ARCHIVED_WHERE_CLAUSE = " AND process.active = true"; 
    /**
     * Ties the template alias, which every FROM part adds as an extra entity, to the process's
     * definition; without it each process would pair with every template row.
     */
    private static final String WORKORDER_TEMPLATE_WHERE_CLAUSE = "process.processDefinition.id = " + WORKFLOW_TEMPLATE_ALIAS+".id";
    /**
     * Counts distinct processes so that one process matched through several joined rows is counted
     * once.
     */
    private static final String BASIC_COUNT_CLAUSE = "Select Count(Distinct process) from WorkflowProcess process";

    @SuppressWarnings("unchecked")
    public List<WorkflowProcess> search(SearchCriteria searchCriteria) 
    {
        List<WorkflowProcess> processes =  null;

        Session session = HibernateContext.getContext().openSession();
        try
        {
            String queryString = null;
            // Criteria with no parameters skip the per-parameter WHERE building and use only the
            // basic condition plus any ordering.
            if(searchCriteria.count()==0)
            {
                queryString = getSearchAllQuery(searchCriteria);
            }
            else
            {
                queryString = buildQuery(searchCriteria);
            }
            logger.debug("Executing Query:" + queryString);
            if(queryString!=null)
            {
                Query query = session.createQuery(queryString);
                
                // Zero leaves paging unset; for example a start of 20 and a count of 10 returns
                // the 21st to 30th rows.
                if(searchCriteria.getStartingRecordNumber()!=0)
                {
                    query.setFirstResult(searchCriteria.getStartingRecordNumber());
                }
                if(searchCriteria.getRecordsCount() !=0)
                {
                    query.setMaxResults(searchCriteria.getRecordsCount());
                }
                
                // Rows are process entities or Object arrays, depending on whether getSelectClause
                // added sort columns, so they are unwrapped before returning.
                List queryResult = query.list();
                processes = getProcessListFromQueryResult(queryResult);
            }
            logger.debug("Search Result:"+ processes.size()+ " Processes");
        }
        finally
        {
            session.close();
        }
        
        return processes;
    }

    @SuppressWarnings("unchecked")
    public int count(SearchCriteria searchCriteria)
    {
        int count = 0;
        Session session = HibernateContext.getContext().openSession();
        try
        {
            String queryString = buildCountQuery(searchCriteria);
            if(queryString!=null)
            {
                logger.debug("Executing Query:" + queryString);
                List queryResult = session.createQuery(queryString).list();
                // The count query yields a single row holding a number; its text form is parsed
                // into an int.
                count = Integer.parseInt(queryResult.get(0).toString());
                logger.debug("Received count:" + count);
            }
        }
        finally
        {
            session.close();
        }
        return count;
    }
    
    @SuppressWarnings("unchecked")
    private List<WorkflowProcess> getProcessListFromQueryResult(List queryResult)
    {
        List<WorkflowProcess> processes = new ArrayList<WorkflowProcess>();
        
        for(Object objects : queryResult)
        {
            WorkflowProcess process = null;
            // With only the process selected each row is the entity itself; otherwise it is an
            // array whose first element is the process, because getSelectClause always lists the
            // process first.
            if(objects instanceof WorkflowProcess)
            {
                process = (WorkflowProcess)objects;
            }
            else
            {
                process = (WorkflowProcess)((Object[])objects)[0];                      
            }
            processes.add(process);
        }
        return processes;
    }
    
    private String buildCountQuery(SearchCriteria searchCriteria)
    {
        if(searchCriteria.count()==0)
        {
            // No parameters means getWhereClause is not called, so the WHERE keyword is added here
            // before the basic condition.
            return getFromClause(searchCriteria, true)  + " WHERE " + getBasicWhereClause();
        }
        else
        {
            return getFromClause(searchCriteria, true) + getWhereClause(searchCriteria);
        }
    }
    
    private String getSearchAllQuery(SearchCriteria searchCriteria)
    {
        String orderClause = getOrderClause(searchCriteria);
        String fromClause  = getFromClause(searchCriteria, false);
        return   fromClause + " WHERE " + getBasicWhereClause() + ( orderClause == null ? "" : orderClause);
    }

    private String buildQuery(SearchCriteria searchCriteria)
    {
        String query = getFromClause(searchCriteria, false);
        if(query != null)
        {
            query = query + getWhereClause(searchCriteria);
        }
        String orderClause = getOrderClause(searchCriteria);
        if(orderClause !=null)
        {
            query +=orderClause;
        }
        return query;
    }
    
    
    private String getSelectClause(SearchCriteria searchCriteria)
    {
        // Sort fields are appended so that the ORDER BY columns also appear in the DISTINCT select
        // list; a non-variable-instance field without a dot is not added.
        String selectClause = "Select Distinct process";
        
        for(SearchParameterBase param :searchCriteria.getSearchList() )
        {
            if(param.getSortingOrder() != null)
            {
                if(param.isVarInstance())
                {
                    selectClause += ", " + param.alias;
                }
                else
                {
                    if(param.getFieldName().indexOf(".")!=-1)
                    {
                        selectClause +=  ", "+ param.alias + "."+ param.fieldName;
                    }
                }
            }
        }
        
        return selectClause;
    }
    
    private String getFromClause(SearchCriteria searchCriteria, boolean countQuery) 
    {
        String fromClause  = "";
        if (!countQuery)
        {
            fromClause = " from WorkflowProcess process";
        }
        else
        {
            fromClause = BASIC_COUNT_CLAUSE; 
        }

        String templateClassName = null;
        
        // Each parameter that reaches getPartialFromClause gets the next number, variable-instance
        // sort parameters first. For example, with [VarSort A, Status B, VarSort C], A gets 1, C
        // gets 2 and B gets 3.
        int objectCount = 1;
        
        
        //for count query ,this loop is ignored since variableInstance parameter dont add in from query and where query
        if(!countQuery)
        {
            for (SearchParameterBase param : searchCriteria.getSearchList())
            {
                if(param.isVarInstance() && param instanceof SortParameter )
                {
                    String fromPart = param.getPartialFromClause(objectCount++);
                    // These fragments are appended without a leading comma, unlike the fragments
                    // of the second loop.
                    fromClause += (fromPart.equals("")? "" :  fromPart );
                }
            }
        }
    
        for (SearchParameterBase param : searchCriteria.getSearchList())
        {
            // Variable-instance sort parameters are handled by the loop above, or left out
            // entirely for count queries.
            if(param.isVarInstance() && param instanceof SortParameter)
            {
                continue;
            }
            if (param instanceof TemplateParameter)
            {
                // A TemplateParameter adds no FROM fragment; it only changes the class joined as
                // template, and the last one in the list wins.
                templateClassName = ((TemplateParameter) param).getClassName();
                continue;
            }
            String fromPart = param.getPartialFromClause(objectCount++);
            fromClause += (fromPart.equals("")? "" :  ","+ fromPart );
        }
        if (templateClassName == null)
        {
            templateClassName = getDefaultTemplateClass().getName();
        }
                
        // The template entity is always joined last, under the alias that
        // WORKORDER_TEMPLATE_WHERE_CLAUSE refers to.
        fromClause += ", " + templateClassName + " " + WORKFLOW_TEMPLATE_ALIAS; 
             
        if(!countQuery)
        {
            // Count queries already start with their own select, so the select clause is prepended
            // only for searches.
            return getSelectClause(searchCriteria) + fromClause;
        }
        return fromClause;
    }
    
    private Class getDefaultTemplateClass()
    {
        return WorkflowTemplate.class;
    }
    
    private String getWhereClause(SearchCriteria searchCriteria)
    {
        String whereClause ="";
        
        for(SearchParameterBase param  :searchCriteria.getSearchList())
        {
            if(param instanceof TemplateParameter)
            {
                continue;
            }
            // A parameter with an empty WHERE fragment adds nothing, not even a connective.
            String partialWhere = param.getPartialWhereClause();
            if(partialWhere.equals(""))
            {
                continue;
            }
            // The first non-empty fragment opens with WHERE and later ones are joined with AND.
            whereClause += (whereClause.trim() == "" ?  " WHERE " : " AND ");
            whereClause += partialWhere;
        }
        // join with the template and exclude archived processes
        
        whereClause += (whereClause.trim() == "" ?  " WHERE " : " AND ");
        // The basic join and active condition always close the clause, whether or not any
        // parameter contributed.
        whereClause += getBasicWhereClause();
        return whereClause;
    }
    
    private String getBasicWhereClause()
    {
        String whereClause = WORKORDER_TEMPLATE_WHERE_CLAUSE;
        whereClause += NON_ARCHIVED_WHERE_CLAUSE;
        return whereClause;
    }

    private String getOrderClause(SearchCriteria searchCriteria)
    {
        // Stays empty when no parameter has a sorting order, so callers append nothing.
        String orderClause ="";
        for(SearchParameterBase param : searchCriteria.getSearchList())
        {
            if(param.getSortingOrder() == null)
            {
                continue;
            }
            if(!orderClause.equals(""))
            {
                orderClause +=",";
            }
            else
            {
                // Fragments follow list order; two sorted parameters give " ORDER BY a.x ASC,b.y
                // DESC".
                orderClause = ORDER_BY;
            }
            orderClause +=param.getAlias()+"."+param.getSortingColumn();
            // Any sorting order other than ASCENDING produces DESC.
            orderClause +=(param.getSortingOrder()==SortingOrder.ASCENDING ? " ASC" : " DESC");
        }
        return orderClause;
    }

}
