package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.DatatypeConverter;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.TypeConversionException;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.DriverException;

import java.util.HashMap;
import java.util.Map;

import org.jbpm.graph.def.ProcessDefinition;

/**
 * This class is responsible for converting input parameters into variables for the start task
 * of the given process definition.
 */
class VariableInitializer
{

	private Map<String, Object> parameters;
	private ProcessDefinition template;

	public VariableInitializer(ProcessDefinition template, Map<String, Object> parameters)
	{
		this.template = template;
		this.parameters = parameters;
	}

	/**
	 * Performs the variable initialization.
	 *
	 * @return The map of variables, never null; an empty map is possible.
	 * @throws DriverException If one or more of the variables in the process definition is marked as
	 * "required", and the variable cannot be set (null value or no default defined).
	 */
	public Map<String, Object> initialize() throws DriverException
	{
		Map<String, Object> copy = new HashMap<>();
		// Only start task variables are read; extra entries in the parameters map are ignored.
		for (TaskVariable v : WorkflowTemplate.class.cast(template).getStartTaskVariables())
		{
			Object value = getValue(v);
			// Variables that resolve to null are left out of the map, not stored as null.
			if (value != null)
			{
				copy.put(v.getVariableName(), value);
			}
		}
		return copy;
	}

	private Object getValue(TaskVariable variable) throws DriverException
	{
		String key = variable.getVariableName();
		Object value = parameters.get(key);

		// Blank strings count as missing, so "  " falls back to the initial or default value.
		if (isNullOrEmpty(value))
		{
			// use initial or default value, if available
			Object tempValue = getInitialValue(variable);
			// The string default is itself empty, so a required STRING, FILE or URL variable with
			// no initial value still throws. Required BOOLEAN and INT variables get FALSE or 0 and
			// pass.
			if ((isNullOrEmpty(tempValue)) && variable.isRequired())
			{
				throw new DriverException("Required variable (" + key + ") is not defined");
			}
			value = tempValue;
		}
		else
		{
			try
			{
				// A conversion failure becomes a DriverException that keeps the original cause.
				value = DatatypeConverter.convert(parameters.get(key), variable.getDatatype());
			}
			catch (TypeConversionException e)
			{
				throw new DriverException("Input value data type mismatch for variable " + key, e);
			}
		}
		return value;
	}

	private boolean isNullOrEmpty(Object value)
	{
		return (value == null) || ((value instanceof String) && (((String) value).trim().length() == 0));
	}

	private Object getInitialValue(TaskVariable variable)
	{
		Object value = variable.initialValue();
		return (value != null) ? value : getDefaultValue(variable.getDatatype());
	}

	private Object getDefaultValue(Datatype type)
	{
		Object value = null;

		switch (type)
		{
			case STRING:
				value = "";
				break;

			case BOOLEAN:
				value = Boolean.FALSE;
				break;

			case INT:
				value = Integer.valueOf(0);
				break;

			case FILE:
			case URL:
				value = "";
				break;

			default:
				// Other datatypes have no default, so they stay absent unless supplied.
				value = null;
		}

		return value;
	}
}
