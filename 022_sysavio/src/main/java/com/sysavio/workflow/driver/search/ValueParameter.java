package com.sysavio.workflow.driver.search;

import java.util.List;

/**
 * ValueParameter is a special form of search parameter that has a single field and operation against
 * which the system is searching.
 *
 * ValueParameters represent the piece of the query that is the search field, the operator
 * and the value compared against.
 */

public class ValueParameter extends SearchParameterBase {
                
    private Object value = null;
    private SearchOperator operator = null;

    public ValueParameter(String name) {
        this(name, SearchType.STRING, SearchOperator.EQUAL);
    }

    public ValueParameter(String name, SearchType type) {
        super(name, type);
        setOperator(SearchOperator.EQUAL);
    }

    public ValueParameter(String name, SearchType type, boolean isVariable) {
        super(name, type, isVariable);
        setOperator(SearchOperator.EQUAL);
    }
    
    public ValueParameter(String name, SearchType type, boolean isVariable, Object value) {
        super(name, type, isVariable); 
        setOperator(SearchOperator.EQUAL);
        setValue(value);
    }

    public ValueParameter(String name, SearchType type, SearchOperator operator) {
        this(name, type, null, operator);
    }
    
    public ValueParameter(String name, SearchType type, Object value) {
        super(name, type); 
        setValue(value);
        setOperator(SearchOperator.EQUAL);
    }

    public ValueParameter(String name, SearchType type, boolean isVariable, SearchOperator operator) {
        super(name, type, isVariable); 
        setOperator(operator);
    }

    public ValueParameter(String name, SearchType type, Object value, SearchOperator operator) {
        this(name, type, false, value, operator);
    }

    public ValueParameter(String name, SearchType type, Object value, SearchOperator operator, boolean ignoreCase) {
        this(name, type, false, value, operator);
        setIgnoreCase(ignoreCase);
    }

    public ValueParameter(String name, SearchType type, boolean isVariable, Object value, SearchOperator operator) {
        super(name, type, isVariable); 
        this.value = value;
        setOperator(operator);
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    
    public SearchOperator getOperator() {
        return operator;
    }

    public void setOperator(SearchOperator operator) {

        //We don't support the 'IN' or 'NOTIN' operator here
        if(operator == SearchOperator.IN || operator == SearchOperator.NOTIN) {
            throw new RuntimeException("Search operator is invalid: " + operator);
        }
        
        //Only support LIKE on string type field
        if(operator == SearchOperator.LIKE && getFieldType() != SearchType.STRING) {
            throw new RuntimeException("Search operator is invalid: " + operator);
        }
        this.operator = operator;
    }
    
    
    @Override
    public String getPredicate() {
        
        if(value == null && getOperator() == SearchOperator.EQUAL) {
            //Null equality check is done as " is null"
            return " is null";
        }

        if(value == null && getOperator() == SearchOperator.NOTEQUAL) {
            //Null inequality check is done as " is not null"
            return " is not null";
        }
        
        
        //Emptiness checks do not compare against a value
        if(getOperator() == SearchOperator.ISEMPTY && getFieldType() == SearchType.STRING)
            return " is null";

        if(getOperator() == SearchOperator.ISNOTEMPTY && getFieldType() == SearchType.STRING)
            return " is not null";

        String operator = getOperatorString();
        String stringValue = value.toString();
        if(getIgnoreCase()) {
            //Ignoring case, the value is lowered here and the column where the where clause names it
            stringValue = stringValue.toLowerCase();
        }
        //Escape single quotes so the value cannot terminate the SQL literal
        stringValue = stringValue.replace("'", "''");
        
        // String Operators
        if(SearchOperator.EQUAL == getOperator() && getFieldType() == SearchType.STRING)
            return operator + "'" + stringValue + "'";
            
        if(SearchOperator.NOTEQUAL == getOperator() && getFieldType() == SearchType.STRING)
            return operator + "'" + stringValue + "'";
           
        if(SearchOperator.LIKE == getOperator() && getFieldType() == SearchType.STRING)
            return operator + "'%" + stringValue + "%'";
        
        if(getFieldType() == SearchType.DATE){
            // Need to use the to_date string operator and have the date string operator
            // defaulted into the yyyy-MM-dd format. The value will look something like the following:
            // and {fieldName} {dateOperator} to_date('{value}','yyyy-MM-dd')
            return operator + "to_date('" + value.toString().replace("'", "''") + "','" + DATE_FORMAT + "' )"; 
        }

        if(SearchOperator.STARTSWITH == getOperator() && getFieldType() == SearchType.STRING)
            return operator + "'" + stringValue + "%'";

        if(SearchOperator.ENDSWITH == getOperator() && getFieldType() == SearchType.STRING)
            return operator + "'%" + stringValue + "'";
        
        if(SearchOperator.CONTAINS == getOperator() && getFieldType() == SearchType.STRING)
            return operator + "'%" + stringValue + "%'";
        
        if(SearchOperator.DOESNOTCONTAIN == getOperator() && getFieldType() == SearchType.STRING)
            return " not" + operator + "'%" + stringValue + "%'";
        
        //Quote all other string operators
        if(getFieldType() == SearchType.STRING)
            return operator + "'" + stringValue + "'";

        // Numeric Operators
        if(SearchOperator.EQUAL == getOperator() && getFieldType() == SearchType.NUMERIC) {
            //Number type and EQUAL operators do not get quotes
            return operator + toNumericLiteral(stringValue);
        }

        // Other numeric operators take the value as a plain number literal
        if(getFieldType() == SearchType.NUMERIC)
            return operator + toNumericLiteral(stringValue);
                
        //No quotes for the default case
        return operator + stringValue;
    }

    /**
     * Renders the given value as a plain numeric literal
     */
    private static String toNumericLiteral(String stringValue) {
        try {
            return new java.math.BigDecimal(stringValue.trim()).toPlainString();
        } catch(NumberFormatException e) {
            throw new RuntimeException("Search value is not numeric: " + stringValue, e);
        }
    }
    
    /**
     * Maps the search operator to its SQL string representation
     */
    private String getOperatorString() {
        switch (operator) {
            case EQUAL: 
                return " = ";
            case GREATERTHAN: 
            case GREATERTHANTODAY:
                return " > ";
            case LESSTHAN: 
            case LESSTHANTODAY:
                return " < ";
            case NOTEQUAL: 
                return " != ";
            case LIKE: 
                return " LIKE ";
            case GREATERTHANEQUAL:
                return " >= ";
            case LESSTHANEQUAL:
                return " <= ";
            case STARTSWITH:
            case ENDSWITH:
            case CONTAINS:
            case DOESNOTCONTAIN:
            case ISEMPTY:
            case ISNOTEMPTY:
                return " LIKE ";
        }
        return null;
    }

    /**
     * Create a new Boolean Type of ValueParameter
     * @param key
     * @param value
     * @return
     */
    public static ValueParameter createBoolean(String key, boolean value) {
        //FIXME: This should produce a BooleanValueParameter since it needs to have different output format
        return new ValueParameter(key, SearchType.STRING, false, Boolean.toString(value));
    }

    /**
     * Create a Equality-Based Numeric Value Type of ValueParameter
     * @param key
     * @param value
     * @return
     */
    public static SearchParameterBase createNumeric(String key, long value) {
        return new ValueParameter(key, SearchType.NUMERIC, false, value);
    }

    /**
     * Create a Equality-Based String Value Type of ValueParameter
     * @param key
     * @param value
     * @return
     */
    public static SearchParameterBase createString(String key, Object value) {
        //TODO:  we might want to create a sub-class of ValueParameter - just to clarify
        return new ValueParameter(key, SearchType.STRING, false, value);
    }

    /**
     * Find the search parameter with the matching name
     * @param searchCriteria
     * @param fieldName
     * @return
     */
    public static SearchParameterBase filterByFieldName(List<SearchParameterBase> searchCriteria, String fieldName) {

        //Look for a case-insensitive match
        return searchCriteria.stream().filter(x -> fieldName.equalsIgnoreCase(x.getFieldName())).findAny().orElse(null); 
    }
    
}
