package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * <JobList/> Return a list of jobs.
 */
public class JobListRequest extends cnpsXMLHeader
{

	public static final String ALIAS = "JobList";

	/**
	 * Sends "JobList" as the element name.
	 */
	public JobListRequest()
	{
		super(ALIAS);
	}

}
