package com.sysavio.workflow.driver.search;

/**
 * This class sets the predicate for the search parameter. 
 * 
 *
 */
public class ValueParameter  extends SearchParameterBase
{
	/** Parameter value used for search in WHERE clause of query */
	private Object value=null;
	/** This maintains the operator used for search */
	private SearchOperator operator=null;
	/**Create a Parameter with fieldName and datatype as String*/
	public ValueParameter(String fieldName)
	{
		this(fieldName,SearchType.STRING,SearchOperator.EQUAL);
	}
	/**Create a Parameter with fieldName and datatype
	 * @param fieldName
	 * @param fieldDataType*/
	public ValueParameter(String fieldName,SearchType fieldDataType)
	{
		super(fieldName,fieldDataType);
		this.setOperator(SearchOperator.EQUAL);
	}
	/**Create a Parameter with fieldName and datatype
	 * @param fieldName :field name of the parameter*/
	public ValueParameter(String fieldName,SearchType fieldDataType,boolean variableInstance)
	{
		super(fieldName,fieldDataType,variableInstance);
		this.setOperator(SearchOperator.EQUAL);
	}
	/**Create a Parameter with fieldName and datatype
	 * @param fieldName :field name of the parameter*/
	public ValueParameter(String fieldName,SearchType fieldDataType,boolean variableInstance,Object value)
	{
		super(fieldName,fieldDataType,variableInstance);
		this.setOperator(SearchOperator.EQUAL);
		this.setValue(value);
	}
	/**Creates a ValueParameter with fieldName, field type and operator type.  
	 * @param fieldName 
	 * @param fieldType*/
	public ValueParameter(String fieldName, SearchType fieldType,SearchOperator operator)
	{
		this(fieldName,fieldType,null,operator);
	}
	/**
	 * @param fieldName
	 * @param fieldType
	 * @param value
	 */
	public ValueParameter(String fieldName,SearchType fieldType,Object value)
	{
		super(fieldName,fieldType);
		this.setValue(value);
		this.setOperator(SearchOperator.EQUAL);
	}
	/**Creates a ValueParameter with fieldName, field DataType, variable instance flag and operator.
	 * @param fieldName 
	 * @param operator*/
	public ValueParameter(String fieldName, SearchType fieldDataType,boolean isVariableInstance,SearchOperator operator)
	{
		super(fieldName,fieldDataType,isVariableInstance);
		this.setOperator(operator);
	}
	/** Creates a parameter with field name, data type, search value and search operator */
	public ValueParameter(String fieldName,SearchType fieldType,Object value,SearchOperator operator)
	{
		this(fieldName,fieldType,false,value,operator);
	}
	/** Full feature constructor It creates Field name, data  type, processVariableType, search value and search operator */
	public ValueParameter(String fieldName,SearchType fieldType,boolean isVariableInstance,Object value,SearchOperator operator)
	{
		super(fieldName,fieldType,isVariableInstance);
		this.value=value;
		this.setOperator(operator);
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public SearchOperator getOperator()
	{
		return operator;
	}
	/**Sets the operator*/
	public void setOperator(SearchOperator operator) 
	{
		if(operator==SearchOperator.IN || operator==SearchOperator.NOTIN 
				|| operator==SearchOperator.LIKE && fieldType!=SearchType.STRING)
			throw new RuntimeException("Search operator is invalid: "+operator);
		this.operator = operator;
	}

	@Override
	public String getPredicate() 
	{
		String operator=getOperatorString();
		if(SearchOperator.EQUAL==getOperator() && getFieldType()==SearchType.STRING)
			return operator+"'"+escapeLiteral(this.value)+"'";
		else
			if(SearchOperator.LIKE==getOperator() && getFieldType()==SearchType.STRING)
				return operator+"'%"+escapeLiteral(this.value)+"%'";
			else
				if(getFieldType()==SearchType.DATE)
				{
					return operator+"to_date("+"'"+escapeLiteral(this.value)+"'"+",'"+DATE_FORMAT+"' )";
				}
				else
					return operator+this.value;		
	}

	/** Doubles single quotes so the value stays inside its string literal */
	private static String escapeLiteral(Object value)
	{
		return String.valueOf(value).replace("'", "''");
	}

	private String getOperatorString()
	{
		switch(operator)
		{
		case EQUAL:return " = ";
		case GREATERTHAN:return " > ";
		case LESSTHAN:return " < ";
		case NOTEQUAL:return " != ";

		case LIKE:return " LIKE ";
		default:return null;
		}
	}
}
