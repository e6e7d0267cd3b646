/*
 * Holds a parsed job-list reply: a success flag, a job count and the job records. setJobs keeps
 * the count in step with the list size, but setNrOfJobs can set it to any value.
 */
package com.sysavio.workflow.device.Rhozet.xmlElements;

import java.util.ArrayList;

/**
 * <Reply>
 * <Success>true</Success> // Similar data as with QueryInfoReply
 * <NrOfJobs.DWD>2</NrOfJobs.DWD> // Number of jobs returned
 * <JobList> <Job> </Job> // Job record
 * <Job> </Job> // Job2 record </JobList> </Reply>
 * 
 */
public class JobListReply
{
	public static final String ALIAS = "Reply";
	public static final String SUCCESSTAG = "Success";

	/**
	 * Two spellings of the job-count tag name, one with an underscore and one with a dot.
	 */
	public static final String NROFJOBSDWDTAG = "NrOfJobs_DWD";
	public static final String NROFJOBSDOTDWDTAG = "NrOfJobs.DWD";

	public static final String JOBLIST = "JobList";

	private boolean Success;
	private int NrOfJobs_DWD;
	private ArrayList<Job> Job;

	public void setSuccess(String value)
	{
		// Trimming lets " true " parse as true; any other text gives false, and a null value
		// throws from trim.
		value = value.trim();
		this.Success = Boolean.parseBoolean(value);
	}

	public boolean getSuccess()
	{
		return this.Success;
	}

	public void setSuccess(boolean success)
	{
		this.Success = success;
	}

	public int getNrOfJobs()
	{
		return this.NrOfJobs_DWD;
	}

	public void setNrOfJobs(int val)
	{
		this.NrOfJobs_DWD = val;
	}

	public ArrayList<Job> getJobs()
	{
		return this.Job;
	}

	public void setJobs(ArrayList<Job> jobs)
	{
		this.Job = jobs;
		// The count follows the list, so a later setNrOfJobs call can override it; a null list
		// throws here.
		this.NrOfJobs_DWD = jobs.size();
	}

	public boolean isSuccess()
	{
		return Success;
	}

}
