package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * One destination of a queued job. Field names are spelled like the element names in the tag
 * constants (PRESETGUID is "PresetGUID"), so keep their exact spelling and capitalization.
 */
@SuppressWarnings("ALL")
public class DestinationAttr
{
	public static final String ALIAS = "Module_0";
	public static final String PRESETGUID = "PresetGUID";
	public static final String POSTCONVERSIONTASKSTAG = "postconversionTasks";
	private String PresetGUID = null;
	private String ModuleGUID = null;
	private String DestinationName = null;
	private String AssignedAgentIPs = null;
	private String AssignedTags = null;
	/**
	 * Created up front so setDestinationLocation and setDestinationFilename can write to it
	 * without a null check.
	 */
	private ModuleData ModuleData = new ModuleData();

	/**
	 * Filter_0 to Filter_10 stay null until set, and each has its own accessor pair.
	 */
	private TranscodeFilter Filter_0 = null;
	private TranscodeFilter Filter_1 = null;
	private TranscodeFilter Filter_2 = null;
	private TranscodeFilter Filter_3 = null;
	private TranscodeFilter Filter_4 = null;// generic web filter
	private TranscodeFilter Filter_5 = null;
	private TranscodeFilter Filter_6 = null;
	private TranscodeFilter Filter_7 = null;
	private TranscodeFilter Filter_8 = null;
	private TranscodeFilter Filter_9 = null;
	private TranscodeFilter Filter_10 = null;// proxy components

	/**
	 * @return the filter_2
	 */
	public TranscodeFilter getFilter_2()
	{
		return Filter_2;
	}

	/**
	 * @param filter_2 the filter_2 to set
	 */
	public void setFilter_2(TranscodeFilter filter_2)
	{
		Filter_2 = filter_2;
	}

	/**
	 * @return the filter_1
	 */
	public TranscodeFilter getFilter_1()
	{
		return Filter_1;
	}

	/**
	 * @param filter_1 the filter_1 to set
	 */
	public void setFilter_1(TranscodeFilter filter_1)
	{
		Filter_1 = filter_1;
	}

	/**
	 * @return the filter_3
	 */
	public TranscodeFilter getFilter_3()
	{
		return Filter_3;
	}

	/**
	 * @param filter_3 the filter_3 to set
	 */
	public void setFilter_3(TranscodeFilter filter_3)
	{
		Filter_3 = filter_3;
	}

	/**
	 * @return the filter_4
	 */
	public TranscodeFilter getFilter_4()
	{
		return Filter_4;
	}

	/**
	 * @param filter_4 the filter_4 to set
	 */
	public void setFilter_4(TranscodeFilter filter_4)
	{
		Filter_4 = filter_4;
	}

	/**
	 * @return the filter_5
	 */
	public TranscodeFilter getFilter_5()
	{
		return Filter_5;
	}

	/**
	 * @param filter_5 the filter_5 to set
	 */
	public void setFilter_5(TranscodeFilter filter_5)
	{
		Filter_5 = filter_5;
	}

	/**
	 * @return the filter_6
	 */
	public TranscodeFilter getFilter_6()
	{
		return Filter_6;
	}

	/**
	 * @param filter_6 the filter_6 to set
	 */
	public void setFilter_6(TranscodeFilter filter_6)
	{
		Filter_6 = filter_6;
	}

	/**
	 * @return the filter_7
	 */
	public TranscodeFilter getFilter_7()
	{
		return Filter_7;
	}

	/**
	 * @param filter_7 the filter_7 to set
	 */
	public void setFilter_7(TranscodeFilter filter_7)
	{
		Filter_7 = filter_7;
	}

	/**
	 * @return the filter_8
	 */
	public TranscodeFilter getFilter_8()
	{
		return Filter_8;
	}

	/**
	 * @param filter_8 the filter_8 to set
	 */
	public void setFilter_8(TranscodeFilter filter_8)
	{
		Filter_8 = filter_8;
	}

	/**
	 * @return the filter_9
	 */
	public TranscodeFilter getFilter_9()
	{
		return Filter_9;
	}

	/**
	 * @param filter_9 the filter_9 to set
	 */
	public void setFilter_9(TranscodeFilter filter_9)
	{
		Filter_9 = filter_9;
	}

	/**
	 * @return the filter_10
	 */
	public TranscodeFilter getFilter_10()
	{
		return Filter_10;
	}

	/**
	 * @param filter_10 the filter_10 to set
	 */
	public void setFilter_10(TranscodeFilter filter_10)
	{
		Filter_10 = filter_10;
	}

	public TranscodeFilter getFilter_0()
	{
		return Filter_0;
	}

	public void setFilter_0(TranscodeFilter filter_0)
	{
		Filter_0 = filter_0;
	}

	public String getPresetGUID()
	{
		return PresetGUID;
	}

	public void setPresetGUID(String GUID)
	{
		this.PresetGUID = GUID;
	}

	public String getModuleGUID()
	{
		return ModuleGUID;
	}

	public void setModuleGUID(String moduleGUID)
	{
		ModuleGUID = moduleGUID;
	}

	public String getDestinationName()
	{
		return DestinationName;
	}

	public void setDestinationName(String destinationName)
	{
		DestinationName = destinationName;
	}

	public String getAssignedAgentIPs()
	{
		return AssignedAgentIPs;
	}

	public void setAssignedAgentIPs(String assignedAgentIPs)
	{
		AssignedAgentIPs = assignedAgentIPs;
	}

	public String getAssignedTags()
	{
		return AssignedTags;
	}

	public void setAssignedTags(String assignedTags)
	{
		AssignedTags = assignedTags;
	}

	/**
	 * Stores the path as the module data's CML_P_Path value.
	 */
	public void setDestinationLocation(String path)
	{
		this.ModuleData.setCmlPPath(path);
	}

	/**
	 * Stores the name as the module data's CML_P_BaseFileName value.
	 */
	public void setDestinationFilename(String name)
	{
		this.ModuleData.setCmlPBaseFileName(name);
	}

	/**
	 * @return the moduleData
	 */
	public ModuleData getModuleData()
	{
		return ModuleData;
	}

	/**
	 * @param moduleData the moduleData to set
	 */
	public void setModuleData(ModuleData moduleData)
	{
		ModuleData = moduleData;
	}

}
