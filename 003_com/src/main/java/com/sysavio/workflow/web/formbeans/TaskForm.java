/*
 * Holds a task's name and description, the selected task ids, a few boolean flags and a list of
 * task form parameters. Values for the writable parameters arrive as arrays. The arrays passed to
 * setParamValue and held in applyToAll are indexed by position among the writable parameters only.
 * taskFormParameters must therefore be set first, in the same order the arrays follow.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.util.TaskFormParameter;

import java.util.List;

import org.apache.log4j.Logger;

public class TaskForm extends BaseForm
{
	private static final long serialVersionUID = 3452841412330639214L;
	/**
	 * Define logger
	 */
	private static final Logger logger = Logger.getLogger(TaskForm.class); 
	private List<TaskFormParameter> taskFormParameters = null;

	private String name;

	private String description;

	private String[] task;

	private boolean multipleSelected = false;

	private String[] applyToAll;	
	
	private boolean override;
	
	private boolean externallyPerformed;
	
	private boolean externalPage;
	
	public boolean getOverride()
	{
		return override;
	}

	public void setOverride(boolean override)
	{
		this.override = override;
	}

	public boolean getExternallyPerformed()
	{
		return externallyPerformed;
	}

	public void setExternallyPerformed(boolean canOverride)
	{
		this.externallyPerformed = canOverride;
	}
	
	public boolean getExternalPage()
	{
		return externalPage;
	}
	
	public void setExternalPage(boolean externalPage)
	{
		this.externalPage = externalPage;
	}
	
	/**
	 * Clears name, description, the multiple-selection flag, the parameters and applyToAll. The
	 * task array and the override and external flags keep their values.
	 */
	public void reset()
	{
		name = null;
		description = null;
		multipleSelected = false;
		taskFormParameters = null;
		this.applyToAll = null;
	}
	
	public void setApplyToAll(String[] applyToAll)
	{
		this.applyToAll = applyToAll;
	}

	public String[] getApplyToAll()
	{
		return applyToAll;
	}
	
	public String getApplyToAll(String paramLabel)
	{
		// The index counts writable parameters only. With parameters A read-only, B writable and C
		// writable, label C gives applyToAll[1]. Returns null when no writable parameter has that
		// label.
		int applyToAllIndex = 0;
		for(TaskFormParameter tfp:taskFormParameters)
		{
			if (tfp.isWritable())
			{
				if (tfp.getLabel().equals(paramLabel))
					return applyToAll[applyToAllIndex];
				
				applyToAllIndex++;
			}
		}
			
		return null;
		
	}

	public List<TaskFormParameter> getTaskFormParameters()
	{

		return taskFormParameters;
	}

	public void setTaskFormParameters(
			List<TaskFormParameter> taskFormParameters)
	{
		this.taskFormParameters = taskFormParameters;
	}

	public void setParamValue(String[] values)
	{
		logger.debug("# of task form params: "+taskFormParameters.size()+", # of values "+values.length);
		
		// j advances once per writable parameter, and each value is trimmed before it is stored;
		// read-only parameters use up no value.
		int j=0;
		for (int i = 0; i < taskFormParameters.size(); i++)
		{
			if (taskFormParameters.get(i).isWritable())
			{
				taskFormParameters.get(i).setParamValue(values[j].trim());
				j++;
			}
			
		}
	}

	public String[] getParamValue()
	{
		// One slot per parameter, read-only ones included. Each slot holds null where the value is
		// null and the value's toString otherwise.
		String[] result = new String[taskFormParameters.size()];
		for (int i = 0; i < taskFormParameters.size(); i++)
		{

			result[i] = taskFormParameters.get(i).getParamValue() == null ? null
					: taskFormParameters.get(i).getParamValue().toString();
		}

		return result;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String[] getTask()
	{
		return task;
	}

	public void setTask(String[] task)
	{
		this.task = task;
	}

	public boolean getMultipleSelected()
	{
		return multipleSelected;
	}

	public void setMultipleSelected(boolean multipleSelected)
	{
		this.multipleSelected = multipleSelected;
	}
}
