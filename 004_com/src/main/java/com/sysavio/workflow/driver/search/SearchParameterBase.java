package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.util.SortingOrder;

import org.apache.log4j.Logger;

/**
 * Represents a base class for all parameters used in search. 
 * Each parameter will define parts of the where clause. 
 * 
 *
 */
public abstract class SearchParameterBase
{

	protected static final Logger		logger						= Logger.getLogger(SearchParameterBase.class);
	/** Generic value property */
	private static final String		VALUE_PROPERTY				="value";  	
	/** Alias used for process table or use as query result */
	protected static final String	PROCESS_ALIAS				="process";  	
	/** Alias used for WorkflowTemplate table or use as query result */
	protected static final String	WORKFLOW_TEMPLATE_ALIAS		="template";  	
	/** Alias used for token table or use as query result */
	protected static final String	TOKEN_ALIAS					="token";  	
	/** Alias used for resourceUser table or use as query result */
	protected static final String	RESOURCEUSER_ALIAS			="resourceuser";  	
	/** Alias used for resource table or use as query result */
	protected static final String	RESOURCE_ALIAS="resource";  	
	/** Name of the field or variable which is maintained by this parameter, this 
	 * name is used in search for search by this parameter */ 
	protected String fieldName=null;
	/** Data type of the parameter */
	protected SearchType fieldType=null;
	/** is parameter a processvariable? */
	protected boolean varInstance;
	/** Alias used to reference this parameter  */
	protected String alias=null;
	/** Parameter/and alias position referenced in search, this defines the current parameter 
	 * is nth parameter included in search */  
	protected int objectCount;
	/** Enum to indicate sorting order i.e. Ascending or descending */
	protected SortingOrder sortingOrder;
	/** Generic date foratm used for parse and recreate the date value */
	public static final String  DATE_FORMAT="yyyy-MM-dd";
	/**
	 * Creates a instance with name as parameter and type as String
	 * @param name
	 */
	protected SearchParameterBase(String name)
	{
		this(name,SearchType.STRING);
	}

	/**Creates a instance with name and type 
	 * @param name
	 */
	protected SearchParameterBase(String name,SearchType fieldType)
	{
		this(name,fieldType,false);
	}

	/** Creates a instance with name and type 
	 * @param name
	 */
	protected SearchParameterBase(String name,SearchType fieldType,boolean varInstance)
	{
		this.fieldName=name;
		this.fieldType=fieldType;
		this.varInstance=varInstance;
	}

	public boolean isVarInstance() 
	{
		return varInstance;
	}

	public void setVarInstance(boolean variableInstance) 
	{
		this.varInstance = variableInstance;
	}

	public SearchType getFieldType() {
		return fieldType;
	}

	public void setFieldType(SearchType fieldType) {
		this.fieldType = fieldType;
	}

	String getAlias()
	{
		return alias;
	}

	void setAlias(String alias) 
	{
		this.alias = alias;
	}

	void setFieldName(String fieldName) 
	{
		this.fieldName = fieldName;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public SortingOrder getSortingOrder() 
	{
		return sortingOrder;
	}

	public void setSortingOrder(SortingOrder sortingOrder) 
	{
		this.sortingOrder = sortingOrder;
	}

	/**Returns the part of the from clause in context of this parameter and 
	 * sets the alias used to reference it.
	 * @return
	 */

	String getPartialFromClause(int objectCount)
	{
		String partialFromClause="";
		this.objectCount=objectCount;
		if(isVarInstance())
		{
			String varType=getVariableInstanceType();
			alias=varType.toLowerCase()+this.objectCount;
			if(this instanceof SortParameter)
				partialFromClause=" Left Outer Join process.variables "
						+ alias +" With "+alias+".name = '"+escapeLiteral(fieldName)+"' AND "+alias+".tokenVariableMap is not null"+" AND "
						+alias+".classType='"+getVariableClassType()+"'";		
			else
				partialFromClause=varType+ " "+alias;		
		}
		else
		{
			if(fieldName.equals("resourceGroup"))
			{
				alias=RESOURCEUSER_ALIAS+this.objectCount;
				partialFromClause=CustomToken.class.getName()+" "+TOKEN_ALIAS+this.objectCount+","
						+ResourceUser.class.getName()+" "+alias;
			}
			else
				if(fieldName.equals("tokenstatus"))
				{
					partialFromClause=CustomToken.class.getName()+" "+TOKEN_ALIAS+this.objectCount;
				}
				else
					alias=PROCESS_ALIAS;
		}
		return partialFromClause;

	}
	/**based on WorkflowDataType, this method will return corresponding 
	 * Process Variable Type.
	 * @return
	 */
	protected String getVariableInstanceType()
	{
		if(!isVarInstance())
		{
			logger.error("Invalid search parameter, cannot return variableInstanceType"
					+ " for non-variableInstances.");
			return null;
		}
		return getVarInstanceTypeFromSearchType(); 
	}

	private String getVarInstanceTypeFromSearchType()
	{
		switch(this.fieldType)
		{
		case STRING:return "StringInstance";

		case NUMERIC:return "LongInstance";

		case DATE:return "DateInstance";

		default:return null;
		}
	}

	private  String getVariableClassType()
	{
		switch(this.fieldType)
		{
		case STRING:return "S";

		case NUMERIC:return "O";

		case DATE:return "D";

		default:return null;
		}
	}

	/**This method returns the DB column name on which sorting is done. 
	 * @return
	 */
	public String getSortingColumn() 
	{
		if(sortingOrder==null)
			throw new RuntimeException("Invalid attempt at getting sorting column for not "
					+ "sorting paramter "+fieldName+".");
		if(!isVarInstance())
			return fieldName;
		else
			if(!(this instanceof SortParameter))// If this parameter is var-instance but not sort parameter
			{
				return VALUE_PROPERTY;
			}
			else
				switch(this.fieldType)// If this is a var-instance and a sort parameter
				{
				case STRING:return "stringVal";
				case NUMERIC:return "doubleVal";
				case DATE:return "dateVal";
				default:return null;
				}

	}

	public String getPartialWhereClause()
	{
		String partialWhereClause="";
		if(this instanceof OrParameterMap)
		{
			return getPredicate();
		}
		if(isVarInstance()&&!(this instanceof SortParameter))// for non-SortParameter var-instance
		{
			String varType=getVariableInstanceType();
			String alias=varType.toLowerCase()+objectCount;
			partialWhereClause=partialWhereClause+PROCESS_ALIAS +
					" =" +alias+".processInstance";

			partialWhereClause=partialWhereClause+" AND "
					+ alias +".name = '"+escapeLiteral(fieldName)+"'";

			partialWhereClause=partialWhereClause+" AND "
					+ alias +"."+VALUE_PROPERTY+" "+ getPredicate();
			partialWhereClause=partialWhereClause+" AND "
					+ alias +".tokenVariableMap is not null";
		}
		else
			if(fieldName.equals("AccessLevel"))
			{
				partialWhereClause=partialWhereClause+WORKFLOW_TEMPLATE_ALIAS+".protectionKeys"
						+ ".id "+getPredicate();
			}
			else
				if(fieldName.equals("resourceGroup"))
				{
					partialWhereClause=partialWhereClause+PROCESS_ALIAS+".id = "+ TOKEN_ALIAS+objectCount+".processInstance";
					partialWhereClause=partialWhereClause+" AND "+TOKEN_ALIAS+objectCount+".id ="+RESOURCEUSER_ALIAS + objectCount+".id";
					partialWhereClause=partialWhereClause+" AND "+RESOURCEUSER_ALIAS + objectCount+".resourceGroupId"+ getPredicate();
				}
				else
					if(fieldName.equals("tokenstatus"))
					{
						partialWhereClause=partialWhereClause+PROCESS_ALIAS+".id = "+ TOKEN_ALIAS+objectCount+".processInstance";
						partialWhereClause=partialWhereClause+" AND "+TOKEN_ALIAS+objectCount+"."+"status"+ getStatusPredicate();
					}
					else
						if(!(this instanceof SortParameter))
						{
							if(fieldName.equals("status".toString()))
							{
								partialWhereClause=partialWhereClause+PROCESS_ALIAS + 
										"."+fieldName+ getStatusPredicate();
							}
							else
							{
								partialWhereClause=partialWhereClause+PROCESS_ALIAS + 
										"."+fieldName+ getPredicate();
							}

						}

		return partialWhereClause;
	}

	/** Doubles single quotes so the value stays inside its string literal */
	private static String escapeLiteral(String value)
	{
		return String.valueOf(value).replace("'", "''");
	}

	/**Returns the status string for the query predicate*/
	private String getStatusPredicate()
	{
		if(this instanceof RangeParameter)
		{
			logger.error("Status cannot be searched using a RangeParameter.");
			return null;
		}
		if(this instanceof ListParameter)
		{
			ListParameter listParam=new ListParameter("status");
			for(Object obj:((ListParameter)this).getValues())
			{
				ProcessStatus status=ProcessStatus.valueOf(obj.toString());
				listParam.setFieldType(SearchType.NUMERIC);// Since status can be either string or numeric
				if(status==ProcessStatus.ACTIVE)
				{
					listParam.addValue(ProcessStatus.CREATED.ordinal()+"");
					listParam.addValue(ProcessStatus.RUNNING.ordinal()+"");
					listParam.addValue(ProcessStatus.BUSY.ordinal()+"");
				}
				else
				{
					listParam.addValue(status.ordinal()+"");
				}
			}
			return listParam.getPredicate();
		}
		else// Implies ValueParameter
		{
			ListParameter listParam=new ListParameter("status");
			ProcessStatus status=ProcessStatus.valueOf(((ValueParameter)this).getValue().toString());
			listParam.setFieldType(SearchType.NUMERIC);// Since status can be either string or numeric
			if(status==ProcessStatus.ACTIVE)
			{
				listParam.addValue(ProcessStatus.CREATED.ordinal()+"");
				listParam.addValue(ProcessStatus.RUNNING.ordinal()+"");
				listParam.addValue(ProcessStatus.BUSY.ordinal()+"");
			}
			else
			{
				listParam.addValue(status.ordinal()+"");
			}
			return listParam.getPredicate();

		}
	}
	/**
	 * This method must return predicate in context of this parameter. It should not include column name e.g. ">100" or "=1000"  
	 * @return
	 */
	public abstract String getPredicate();
	/**Returns the hashcode of the field name of this parameter*/
	@Override
	public int hashCode() 
	{
		return fieldName.hashCode();
	}
	/**Returns true if and only if the field name of this parameter is same as that of the input parameter*/
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final SearchParameterBase other = (SearchParameterBase) obj;
		if (fieldName == null) {
			if (other.fieldName != null)
				return false;
		} else if (!fieldName.equals(other.fieldName))
			return false;
		return true;
	}
}
