/*
 * Holds the command name and GUID for a JobCommand element. The constructor sets the command.
 * setGuid and setGUID both write the same GUID field, so whichever is called last wins.
 */
package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * <JobCommand> <Command>COMMAND</Command>
 * <GUID>-000000000-0000000000-00000000</GUID> </JobCommand>
 * 
 */
public class JobCommand
{
	public static final String ALIAS = "JobCommand";
	public static final String COMMANDTAG = "Command";
	public static final String QUERYINFOTAG = "QueryInfo";
	private String Command = null;
	private String GUID = null;

	public JobCommand(String commandTag)
	{
		this.Command = commandTag;
	}

	public void setGuid(String guid)
	{
		this.GUID = guid;
	}

	public void setCommand(String command)
	{
		this.Command = command;
	}

	public void setGUID(String guid)
	{
		this.GUID = guid;
	}
}
