/*
 * Carries one logged alert occurrence for display. Each string getter returns "" for null;
 * timeLogged is returned as stored and may be null.
 */
package com.evtario.sysmonui.alerts;

import java.util.Date;

public class AlertHistoryBean
{
	private String alertIdentifier;
	private String alertPattern;
	private Date timeLogged;
	private String description;
	private String email;
	private String snmp;
	
	/**
	 * Builds the action summary from whether email and snmp are non-empty: both give "email snmp",
	 * email alone gives "email " with a trailing space, snmp alone gives "snmp", and neither gives
	 * "".
	 */
	public String getActions()
	{
		String actions = "";
		
		String emailAction = getEmail();
		if (!emailAction.equals(""))
		{
			actions += "email ";
		}
		String snmpAction = getSNMP();
		if (!snmpAction.equals(""))
		{
			actions += "snmp";
		}
		return (actions);
	}
	public String getAlertIdentifier()
	{
		return (alertIdentifier == null ? "" : alertIdentifier);
	}
	public String getAlertPattern()
	{
		return (alertPattern == null ? "" : alertPattern);
	}
	public Date getTimeLogged()
	{
		return (timeLogged);
	}
	public String getDescription()
	{
		return (description == null ? "" : description);
	}
	public String getEmail()
	{
		return (email == null ? "" : email);
	}
	public String getSNMP()
	{
		return (snmp == null ? "" : snmp);
	}
	
	public void setAlertIdentifier(String alertIdentifier)
	{
		this.alertIdentifier = alertIdentifier;
	}
	public void setAlertPattern(String alertPattern)
	{
		this.alertPattern = alertPattern;
	}
	public void setTimeLogged(Date timeLogged)
	{
		this.timeLogged = timeLogged;
	}
	public void setDescription(String description)
	{	
		this.description = description;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}
	public void setSNMP(String snmp)
	{
		this.snmp = snmp;
	}
}
