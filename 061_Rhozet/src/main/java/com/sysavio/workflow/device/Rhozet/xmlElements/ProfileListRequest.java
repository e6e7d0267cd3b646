package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * <ProfileList/> Return a list of profiles.
 * 
 * <ProfileList> // Request to list a group of Profile records <ProfileAttributes> </ProfileAttributes> // Type of
 * profile to list: Source or Destination </ProfileList>
 * 
 */
public class ProfileListRequest extends cnpsXMLHeader
{
	/**
	 * Always sent with its default profile type, Destination.
	 */
	private ProfileAttributes ProfileAttributes = new ProfileAttributes();

	public ProfileListRequest()
	{
		super("ProfileList");
	}

}
