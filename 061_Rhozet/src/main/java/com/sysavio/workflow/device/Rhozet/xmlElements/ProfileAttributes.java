package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * <ProfileList> // Request to list a group of Profile records <ProfileAttributes
 * ProfileType="Destination"></ProfileAttributes> // Type of profile to list: Source or Destination </ProfileList>
 * 
 */
public class ProfileAttributes
{
	public static final String PROFILETYPE = "ProfileType";
	/**
	 * Defaults to "Destination". There is no setter in this class.
	 */
	private String ProfileType = "Destination";

}
