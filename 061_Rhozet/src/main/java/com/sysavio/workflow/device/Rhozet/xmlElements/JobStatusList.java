/*
 * Holds job-status counts and the QueryInfoReply records for each job. The count setters parse
 * decimal text and ignore null.
 */
package com.sysavio.workflow.device.Rhozet.xmlElements;

import java.util.ArrayList;

public class JobStatusList
{
	public static final String TOTALNROFJOBSDWDTAG = "TotalNrOfJobs_DWD";
	public static final String TOTALNROFJOBSDOTDWDTAG = "TotalNrOfJobs.DWD";
	public static final String NROFJOBSDWDTAG = "NrOfJobs_DWD";
	public static final String NROFJOBSDOTDWDTAG = "NrOfJobs.DWD";

	private int TotalNrOfJobs_DWD;
	private int NrOfJobs_DWD;
	private ArrayList<QueryInfoReply> Jobs;

	public int getTotalNrOfJobs()
	{
		return this.TotalNrOfJobs_DWD;

	}

	public void setTotalNrOfJobs(String value)
	{
		// "3" sets 3; null leaves the old value; non-decimal text such as "0x03" throws
		// NumberFormatException.
		if (value != null)
			this.TotalNrOfJobs_DWD = Integer.parseInt(value);
	}

	public int getNrOfJobs()
	{
		return this.NrOfJobs_DWD;

	}

	public void setNrOfJobs(String value)
	{
		if (value != null)
			this.NrOfJobs_DWD = Integer.parseInt(value);
	}

	public ArrayList<QueryInfoReply> getJobs()
	{
		return this.Jobs;
	}

	public void setJobs(ArrayList<QueryInfoReply> jobs)
	{
		this.Jobs = jobs;
		// The list size replaces any parsed NrOfJobs value, so the call that runs last decides the
		// count.
		this.NrOfJobs_DWD = jobs.size();

	}
}
