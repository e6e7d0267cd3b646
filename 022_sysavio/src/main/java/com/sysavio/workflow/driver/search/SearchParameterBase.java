/*
 * Base of the search parameters that become HQL conditions. It keeps a field name, value type,
 * variable flag, alias, index, sort order and case flag, and subclasses supply getPredicate, the
 * operator and value text. getPartialWhereClause picks a condition shape from the field name and
 * appends that predicate to a column. getPartialFromClause must run first on the same object,
 * because it stores the index and alias that the where condition reads. Two parameters are equal
 * when they have the same class and field name, whatever their values.
 */
package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.util.SortingOrder;

import org.apache.log4j.Logger;

public abstract class SearchParameterBase {
	protected static final Logger LOGGER = Logger.getLogger(SearchParameterBase.class);

	/**
	 * Sort column returned for a variable parameter that is not a SortParameter.
	 */
	private static final String VALUE_PROPERTY = "value";
	
	/**
	 * Aliases written into where conditions. Once getPartialFromClause runs, the token alias is
	 * also the alias of every field except TOKEN_STATUS.
	 */
	public static final String PROCESS_ALIAS = "process";
	public static final String WORKFLOW_TEMPLATE_ALIAS = "template";
	public static final String TOKEN_ALIAS = "token";
	
	protected String fieldName = null;
	protected SearchType fieldType = null;
	/**
	 * True when the field is a process variable rather than a mapped property. Variable value
	 * parameters are matched inside the token's vars text.
	 */
	protected boolean varInstance;
	protected String alias = null;
	/**
	 * Index given by getPartialFromClause. A TOKEN_STATUS parameter names its token alias with it.
	 */
	protected int objectCount;
	protected SortingOrder sortingOrder;
	/**
	 * Java patterns for parsing and formatting values, plus DATE_FORMAT_BETTER_HQL, a database
	 * to_date pattern with the same shape as DATE_TIME_FORMAT.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT_BETTER_HQL = "yyyy-mm-dd hh24:mi:ss";
	public static final String DATE_FORMAT_FULL_LONG = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	
	/**
	 * When set, string columns are wrapped in lower() and values are lowered, so the match ignores
	 * case.
	 */
	protected boolean ignoreCase;
	
	protected SearchParameterBase(String name) {
		this(name,SearchType.STRING);
	}
	
	protected SearchParameterBase(String name, SearchType fieldType) {
		this(name, fieldType, false);

	}
	
	protected SearchParameterBase(String name, SearchType fieldType, boolean varInstance) {
		this.fieldName = name;
		this.fieldType = fieldType;
		this.varInstance = varInstance;
	}

	public boolean isVarInstance() {
		return varInstance;
	}

	public void setVarInstance(boolean varInstance) {
		this.varInstance = varInstance;
	}
	
	public SearchType getFieldType() {
		return fieldType;
	}
	
	public void setFieldType(SearchType fieldType) {
		this.fieldType = fieldType;
	}
	
	public String getAlias() {
		return alias;
	}

	void setAlias(String alias) {
		this.alias = alias;
	}

	void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
	
	public SortingOrder getSortingOrder() {
		return sortingOrder;
	}

	public void setSortingOrder(SortingOrder sortingOrder) {
		this.sortingOrder = sortingOrder;
	}


	/**
	 * Stores the index used as the alias suffix. TOKEN_STATUS declares "CustomToken tokenN" for
	 * the where clause to join on, and any other field adds no from item and uses the token
	 * alias, on which the where clause reads it.
	 */
	public String getPartialFromClause(int count) {
		this.objectCount = count;
		String fromClause = "";

	    if (fieldName.equals(SearchKeyConstants.TOKEN_STATUS)) {
	        // For example, index 2 gives "CustomToken token2", and the where condition then joins
	        // on token2.
	        fromClause = "CustomToken token" + objectCount;
	    } else {
	        alias = TOKEN_ALIAS;
	    }

		return fromClause;
	}

	/**
	 * Logs an error and returns null for a non-variable parameter. Otherwise it maps STRING,
	 * NUMERIC and DATE to the instance type names below, and any other type to null.
	 */
	protected String getVariableInstanceType() {
		if (!isVarInstance()) {
			LOGGER.error("Invalid search parameter, cannot return variableInstanceType for non-variableInstances.");
			return null;
		}
		return getVarInstanceTypeFromSearchType();
	}

	private String getVarInstanceTypeFromSearchType() {
		switch (this.fieldType) {
		case STRING:
			return "StringInstance";
		case NUMERIC:
			return "LongInstance";
		case DATE:
			return "DateInstance";
		default:
			return null;
		}
	}

	/**
	 * No sort order throws. A plain field sorts on its own name, and a variable non-SortParameter
	 * sorts on "value". A variable SortParameter sorts on the value column that matches its type,
	 * for example stringVal for STRING.
	 */
	public String getSortingColumn() {
		if (sortingOrder == null)
			throw new RuntimeException(
					"Invalid attempt at getting sorting column for not sorting paramter "
							+ fieldName + ".");

		if (!isVarInstance())
			return fieldName;

		if (!(this instanceof SortParameter))
			return VALUE_PROPERTY;

		switch (this.fieldType) {
		case STRING:
			return "stringVal";
		case NUMERIC:
			return "doubleVal";
		case DATE:
			return "dateVal";
		default:
			return null;
		}
	}

	/**
	 * Return a sub where clause involving variableInstances or straight
	 * property references
	 * 
	 * @return
	 */
	public String getPartialWhereClause() {
		String whereClause = "";
		
		// for dealing with and <--> or clauses
		if (this instanceof OrParameterMap) {
		    // An OR group is written wholly by its own predicate, with no column or alias mapping
		    // here.
		    return getPredicate();
		}
		
		// if its a variable value, match it by name and value in the root token's variables, kept as
		// JSON text such as "name":{"type":"STRING","value":"v"}; a variable's range or list is
		// written on the field of its name below, as the search index holds such variables
		if (isVarInstance()
				&& this instanceof ValueParameter) {
			// For example, a variable color with value red gives the pattern
			// %"color":{"type":"STRING","value":"red"}%, with single quotes doubled. With
			// ignoreCase, both the pattern and the vars column are lowered.
			String variable = "%\"" + escapeLiteral(this.fieldName) + "\":{\"type\":\"STRING\",\"value\":\""
					+ escapeLiteral(String.valueOf(((ValueParameter) this).getValue())) + "\"}%";
			whereClause += (ignoreCase ? "lower(" + TOKEN_ALIAS + ".vars) LIKE '" + variable.toLowerCase()
					: TOKEN_ALIAS + ".vars LIKE '" + variable) + "'";
		} else if (fieldName.equals(SearchKeyConstants.ACCESSLEVEL)) {
			// The access level matches the alias's id against the predicate and requires that
			// alias to be one of the template's protectionKeys.
			whereClause += alias + ".id " + getPredicate()
					+ " AND " + alias + " in elements("
					+ WORKFLOW_TEMPLATE_ALIAS + ".protectionKeys) ";
		} else if (fieldName.equals(SearchKeyConstants.TOKEN_STATUS)) {
	        // The token index must be the one getPartialFromClause stored, or this condition would
	        // name a token the from clause never declared.
	        whereClause += PROCESS_ALIAS + ".id = token" + objectCount + ".processInstance";
	        whereClause += " AND token" + objectCount + "." + SearchKeyConstants.STATUS + getStatusPredicate();
	    } else if (fieldName.equals(SearchKeyConstants.FILTERSUBPROCESS)) {
		    // only the processes with null superProcesstoken must be selected
            whereClause += alias + ".superProcessToken is null";
        } else if (fieldName.equals(SearchKeyConstants.SUBPROCESS)) {
		    // check the superProcesstoken against the predicate
		    whereClause += alias + ".superProcessToken " +getPredicate();
		    
		}
		// dealing with hibernate objects directly
		else if (!(this instanceof SortParameter)) {
		    // Both names go through the numeric status mapping below.
		    if (this.fieldName.equals(SearchKeyConstants.STATUS) || this.fieldName.equals(SearchKeyConstants.PROCESS_STATUS)) {
		        whereClause += TOKEN_ALIAS + "." + SearchKeyConstants.PROCESS_STATUS
		                + getStatusPredicate();
		    } else if (this.fieldName.equals(SearchKeyConstants.TEMPLATE_NAME)) {
		        whereClause += getColumn(WORKFLOW_TEMPLATE_ALIAS + ".name") + getPredicate();
		    } else {
		        // the consoles name the work order's start "start"
		        whereClause += getColumn(TOKEN_ALIAS + "." + (this.fieldName.equals("start") ? SearchKeyConstants.START_DATE : this.fieldName))
		                + getPredicate();
		    }
		} 

		// An empty result, as for a SortParameter whose field has none of the names above, is
		// dropped by the query builder's blank check.
		return whereClause;
	}

    /**
     * Translates status names into an IN predicate over the numeric status
     * values. "ACTIVE" stands for CREATED, RUNNING and BUSY.
     */
    private String getStatusPredicate() {
        // Ranges are rejected, a list maps each name to its number, and any other parameter is
        // read as a ValueParameter. For example, a list of "active" and "error" gives " IN
        // (0,1,7,2)".
        if (this instanceof RangeParameter) {
            throw new RuntimeException("Status cannot be searched using a RangeParameter");
        } else if (this instanceof ListParameter) {
            ListParameter listParam = new  ListParameter(SearchKeyConstants.STATUS);
            for (Object obj : ((ListParameter) this).getValues()) {
                String status = obj.toString();
                // NUMERIC type makes the built list print its numbers unquoted.
                listParam.setFieldType(SearchType.NUMERIC);

                // "ACTIVE", like the names getOrdinal accepts, matches in any case.
                if ("ACTIVE".equalsIgnoreCase(status)) {
                    listParam.addValue(0);
                    listParam.addValue(1);
                    listParam.addValue(7);
                } else {
                    listParam.addValue(getOrdinal(status));
                }
            }
            return listParam.getPredicate();

        }
        ListParameter listParam = new  ListParameter(SearchKeyConstants.STATUS);
        String status = ((ValueParameter) this).getValue().toString();
        listParam.setFieldType(SearchType.NUMERIC);
        
        if ("ACTIVE".equalsIgnoreCase(status)) {
            listParam.addValue(0);
            listParam.addValue(1);
            listParam.addValue(7);
        } else {
            listParam.addValue(getOrdinal(status));
        }
        return listParam.getPredicate();
        
    }

    /**
     * A string column is lowered when case is ignored, as the predicate's values are.
     */
    private String getColumn(String column) {
        return ignoreCase && fieldType == SearchType.STRING ? "lower(" + column + ")" : column;
    }

    private static String escapeLiteral(String value) {
        // Doubles single quotes for HQL string literals, so O'Brien becomes O''Brien.
        return value.replace("'", "''");
    }

    /**
     * Names match in any case, and an unknown name throws IllegalArgumentException with the name
     * as its message.
     */
    private int getOrdinal(String status) {
        if ("CREATED".equalsIgnoreCase(status)) {
            return 0;
        } else if ("RUNNING".equalsIgnoreCase(status)) {
            return 1;
        } else if ("ERROR".equalsIgnoreCase(status)) {
            return 2;
        } else if ("PAUSED".equalsIgnoreCase(status)) {
            return 3;
        } else if ("QUEUED".equalsIgnoreCase(status)) {
            return 4;
        } else if ("CANCELLED".equalsIgnoreCase(status)) {
            return 5;
        } else if ("COMPLETED".equalsIgnoreCase(status)) {
            return 6;
        } else if ("BUSY".equalsIgnoreCase(status)) {
            return 7;
        } else if ("BRANCHED".equalsIgnoreCase(status)) {
            return 8;
        } else if ("ARCHIVED".equalsIgnoreCase(status)) {
            return 9;
        } else {
            throw new IllegalArgumentException(status);
        }
    }

    /**
     * Returns the operator and value text that follows a column, such as " >= 5" from a NUMERIC
     * RangeParameter with only from set to 5.
     */
    public abstract String getPredicate();

	@Override
	public int hashCode() {
		// Only the field name is hashed, matching equals, which compares class and field name.
		// Parameters that differ only in value count as duplicates in hash collections.
		return fieldName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SearchParameterBase other = (SearchParameterBase) obj;
		if (fieldName == null) {
			if (other.fieldName != null) return false;
		} else if (!fieldName.equals(other.fieldName)) return false;
		return true;
	}

    public boolean getIgnoreCase() {
        return ignoreCase;
    }

    /**
     * Used by getColumn and by variable matching here, and subclasses read the field to lower
     * their values.
     */
    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }
	
}
