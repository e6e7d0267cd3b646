package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * <JobListStatusRequest/> Return a list of jobs with job status.
 * 
 * <JobListStatusRequest> // Request to obtain the job status of all jobs <Filter></Filter> // Optional filter to reduce
 * the results returned // - Same type of filter as the filter used in the JobListRequest command </JobListStatusRequest>
 * 
 */
public class JobListStatusRequest extends cnpsXMLHeader
{

	/**
	 * This element name differs from the class name.
	 */
	public static final String ALIAS = "JobStatusList";

	/**
	 * Always sent as an empty filter, so no criteria narrow the list.
	 */
	private Filter Filter = new Filter();

	public JobListStatusRequest()
	{
		super(ALIAS);
	}

}
