package com.sysavio.workflow.device.Rhozet.xmlElements;

import java.util.ArrayList;

/**
 * <JobQueueRequest/> Queue a new job.
 */
public class JobQueueRequest extends cnpsXMLHeader
{
    /**
     * Sends "JobQueue" as the element name.
     */
    public JobQueueRequest()
    {
        super("JobQueue");
    }

    /**
     * All fields are null until set. The setters keep the given lists themselves, so later changes
     * to the caller's list show up in the request.
     */
    private String JobName = null;
    private String Description = null;
    private String User = null;
    private ArrayList<SourceAttr> Sources = null;
    /**
     * Each destination carries its own preset, filters and output location.
     */
    private ArrayList<DestinationAttr> Destinations = null;
    private ProjectSettings ProjectSettings = null;

    /**
     * @return the jobName
     */
    public String getJobName()
    {
        return this.JobName;
    }

    /**
     * @param jobName the jobName to set
     */
    public void setJobName(String jobName)
    {
        this.JobName = jobName;
    }

    /**
     * @return the description
     */
    public String getDescription()
    {
        return this.Description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description)
    {
        this.Description = description;
    }

    /**
     * @return the user
     */
    public String getUser()
    {
        return this.User;
    }

    /**
     * @param user the user to set
     */
    public void setUser(String user)
    {
        this.User = user;
    }

    /**
     * @return the sources
     */
    public ArrayList<SourceAttr> getSources()
    {
        return this.Sources;
    }

    /**
     * @param sources the sources to set
     */
    public void setSources(ArrayList<SourceAttr> sources)
    {
        this.Sources = sources;
    }

    /**
     * @return the destinations
     */
    public ArrayList<DestinationAttr> getDestinations()
    {
        return this.Destinations;
    }

    /**
     * @param destinations the destinations to set
     */
    public void setDestinations(ArrayList<DestinationAttr> destinations)
    {
        this.Destinations = destinations;
    }

    /**
     * @return the projectSetting
     */
    public ProjectSettings getProjectSetting()
    {
    	return ProjectSettings;
    }

    /**
     * @param projectSetting the projectSetting to set
     */
    public void setProjectSetting(ProjectSettings projectSetting)
    {
    	ProjectSettings = projectSetting;
    }
    


}
