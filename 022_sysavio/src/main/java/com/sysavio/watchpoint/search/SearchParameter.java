package com.sysavio.watchpoint.search;

import com.sysavio.workflow.driver.search.SearchOperator;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.util.SortingOrder;

/**
 * The SearchParameter is the leaf node on the Criteria tree. It decorates a SearchParameterBase and generates the
 * where and order by portions of the HQL query for it.
 */
public class SearchParameter extends SearchParameterBase {
		
	/**
	 * Create a new SearchParameter instance directly
	 * 
	 * @param name
	 *            - the name of the search parameter
	 */
	protected SearchParameter (String name) {
		// This constructor leaves the decorated parameter null. getPredicate and the where and
		// order by methods here then fail, so subclasses built this way override what they use.
		super (name, SearchType.STRING, false);
	}

	/**
	 * Create a new SearchParameter instance from the given SearchParameterBase object.
	 * 
	 * @param parameter
	 *            - the given SearchParameterBase
	 */
	public SearchParameter(SearchParameterBase parameter) {
		super (parameter.getFieldName());
		this.parameter = parameter;
	}

	/**
	 * Allow the caller to acquire the SearchParameterBase that is the base of this SearchParameter
	 * 
	 * @return the underlying SearchParameterBase
	 */
	public SearchParameterBase getDecoratedParameter() {
		return parameter;
	}

	/**
	 * The getter method for predicate
	 * 
	 * @return the value of predicate
	 */
	public String getPredicate() {
		return parameter.getPredicate();
	}

    /**
     * Obtain the object count of this search parameter 
     * @return the count
     */
    public int getObjectCount() {
        return this.objectCount;
    }

    /**
     * Set the object count of this search parameter 
     * @param count
     */
    public void setObjectCount(int count) {
        this.objectCount = count;
    }
    
    public String getAlias () {
    		return alias;
    }
    
    public void setAlias (String alias) {
    		this.alias = alias;
    }
    
	/**
	 * The getter method for isConjunction
	 * 
	 * @return the value of isConjunction
	 */
	public boolean isConjunction () {
		return isConjunction;
	}

	/**
	 * The setter method for isConjunction
	 * 
	 * @param isConjunction value of isConjunction
	 */
	public void setConjunction (boolean isConjunction) {
		this.isConjunction = isConjunction;
	}

	/**
	 * Not supported for a plain search parameter; descendants override this method.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public String getPartialFromClause(int count) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Get the alias of this parameter followed by its object count
	 * 
	 * @return - the alias numbered with the object count
	 */
	public String getCompleteAlias (){
		// For example, alias "p" with count 2 gives "p2".
		return alias + objectCount;
	}
	
	public String getFieldName() {
		// For a decorated parameter the field name always comes from the wrapped object.
		if (parameter != null)
			return parameter.getFieldName();
		return super.getFieldName();
	}
	
	/**
	 * Get this sort parameter
	 * 
	 * @return the name of the field upon which to perform the sort
	 */
	public String getSortingColumn() {
		if (parameter instanceof SortParameter)
			return parameter.getSortingColumn();
		throw new RuntimeException("This is not a sort parameter");
	}

	/**
	 * Get the SortOrder enumeration of this sort parameter
	 * 
	 * @return the SortOrder enumeration of this parameter
	 */
	public SortingOrder getSortingOrder() {
		if (parameter instanceof SortParameter)
			return parameter.getSortingOrder();
		throw new RuntimeException("This is not a sort parameter");
	}
	
	/**
	 * Generate the order by ... part of the HQL query for the supported sub child parameters.
	 * 
	 * @return - the order by ...  clause for the sub elements of this parameter
	 */
	public String getPartialOrderByClause() {
		if (parameter instanceof SortParameter) {
			// Any order other than ASCENDING sorts descending. These literals are used rather than
			// HQLQuery.ASC and DESC.
			String order = (getSortingOrder() == SortingOrder.ASCENDING) ? " ASC" : " DESC";
			return getSortingColumn() + order;
		}
		throw new RuntimeException("This is not a sort parameter");
	}

	
	/**
	 * Generate the where part of the HQL query for the supported sub child parameters.
	 * 
	 * @return - the where clause for the sub elements of this parameter
	 */
	public String getPartialWhereClause() {
		String property = parameter.getFieldName();
		String predicate = parameter.getPredicate();
		// Only the column is lowered; the predicate is appended unchanged, e.g. "lower(p0.name) "
		// followed by the predicate.
		if (parameter.getIgnoreCase()) {
			return "lower(" + getCompleteAlias() + "." + property + ") " + predicate;
		} else {
			return getCompleteAlias() + "." + property + " " + predicate;
		}
	}
	
	public void setOperator (SearchOperator operator) {
		this.operator = operator;
	}
	
	public SearchOperator getOperator () {
		return operator;
	}
	
	/*
	 * Instance variables
	 */
	protected SearchParameterBase parameter;
	/**
	 * Defaults to "and" when joined with a previous where condition.
	 */
	protected boolean isConjunction = true;
	/**
	 * Stays null until set; NestedQueryEntity needs it set before building its where clause.
	 */
	private SearchOperator operator = null;
}
