package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * The output folder and base file name of a destination, under the CML_P_Path and
 * CML_P_BaseFileName tags.
 */
public class ModuleData
{
	public static final String CML_P_PATH = "CML_P_Path";
	public static final String CML_P_BASE_FILE_NAME = "CML_P_BaseFileName";

	private String CML_P_Path = null;
	private String CML_P_BaseFileName = null;

	/**
	 * @return the cMLPPath
	 */
	public String getCmlPPath()
	{
		return CML_P_Path;
	}

	/**
	 * @param cmlPPath the cMLPPath to set
	 */
	public void setCmlPPath(String cmlPPath)
	{
		CML_P_Path = cmlPPath;
	}

	/**
	 * @return the cMLPBaseFileName
	 */
	public String getCmlPBaseFileName()
	{
		return CML_P_BaseFileName;
	}

	/**
	 * @param cmlPBaseFileName the cMLPBaseFileName to set
	 */
	public void setCmlPBaseFileName(String cmlPBaseFileName)
	{
		CML_P_BaseFileName = cmlPBaseFileName;
	}

}
