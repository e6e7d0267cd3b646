package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * <Reply> <Success>true</Success> // Similar data as with QueryInfoReply <JobStatusList>
 * <TotalNrOfJobs_DWD>3</TotalNrOfJobs_DWD> <NrOfJobs_DWD>3</NrOfJobs_DWD> // Number of jobs returned <Jobs> <QueryInfo>
 * </QueryInfo> // Job record <QueryInfo> </QueryInfo> // Job2 record </Jobs> </JobStatusList> </Reply>
 */
public class JobListStatusReply extends ReplyResponse
{
	public static final String ALIAS = "Reply";
	public static final String JOBSTATUSLIST = "JobStatusList";
	private static final String completed = "COMPLETED";
	private static final String error = "ERROR";
	private static final String STOPPED = "STOPPED";

	private JobStatusList JobStatusList = null;

	public JobListStatusReply()
	{
		this.JobStatusList = null;
	}

	/**
	 * @return the jobStatusList
	 */
	public JobStatusList getJobStatusList()
	{
		return this.JobStatusList;
	}

	/**
	 * @param jobStatusList the jobStatusList to set
	 */
	public void setJobStatusList(JobStatusList jobStatusList)
	{
		this.JobStatusList = jobStatusList;
	}

	/**
	 * Trims, then parses; anything but "true", in any case, gives false.
	 */
	public void setSuccess(String value)
	{
		value = value.trim();
		this.Success = Boolean.parseBoolean(value);
	}

	/**
	 * Requires the status list to be set. A job is active unless its status is exactly COMPLETED,
	 * ERROR or STOPPED, compared case-sensitively. An empty list gives false.
	 */
	public boolean hasActiveJob()
	{
		for (QueryInfoReply qir : this.JobStatusList.getJobs())
		{
			if (!qir.getStatus().equals(completed) && !qir.getStatus().equals(error) && !qir.getStatus().equals(STOPPED))
				return true;
		}

		return false;
	}

}
