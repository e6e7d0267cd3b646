package com.sysavio.workflow.device.Rhozet.xmlElements;

import java.util.ArrayList;

/**
 * <Reply> <Success>true</Success> // Whether the operation was successful or not <NrOfProfiles>9</NrOfProfiles> //
 * Number of profiles returned <Profiles> <Profile> <GUID>00000000-0000-0000-0000- 000000000000</GUID> // Unique
 * identifier for the Profile <Name>Import only project</Name> // Name of the profile <Category></Category> // Category
 * in which profile is located <Description>Import only project</Description> // Description of the profile
 * <ProfileFlags.DWD>0x00000002</ProfileFlags.DWD> </Profile> </Profiles> </Reply>
 * 
 */
public class ProfileListReply extends ReplyResponse
{
	public static final String PROFILELIST = "ProfileList";
	/**
	 * Matches the field name NrOfProfilesDWD, with no underscore; the dotted tag is the other
	 * spelling.
	 */
	public static final String NROFPROFILESDWDTAG = "NrOfProfilesDWD";
	public static final String NROFPROFILESDOTDWDTAG = "NrOfProfiles.DWD";

	/**
	 * Null until setProfiles runs, so getProfile returns null before then.
	 */
	private ArrayList<Profile> profiles;
	/**
	 * Starts at 0. setProfiles sets it to the list size, while setNrOfProfilesDWD sets it
	 * directly. Both getters return this same field.
	 */
	private int NrOfProfilesDWD = 0;

	/**
	 * @return the nrOFProfiles
	 */
	public int getNrOfProfiles()
	{
		return this.NrOfProfilesDWD;
	}

	/**
	 * @return the nrOFProfilesDWD
	 */
	public int getNrOfProfilesDWD()
	{
		return this.NrOfProfilesDWD;
	}

	/**
	 * @param nrOfProfilesDWD the NrOfProfilesDWD to set
	 */
	public void setNrOfProfilesDWD(int nrOfProfilesDWD)
	{
		this.NrOfProfilesDWD = nrOfProfilesDWD;
	}

	/**
	 * @return the profile
	 */
	public ArrayList<Profile> getProfile()
	{
		return this.profiles;
	}

	/**
	 * @param profileList the profiles to set
	 */
	public void setProfiles(ArrayList<Profile> profileList)
	{
		this.profiles = profileList;
		this.NrOfProfilesDWD = profiles.size();
	}

	/**
	 * @param value the success to set
	 */
	public void setSuccess(String value)
	{
		value = value.trim();
		this.Success = Boolean.parseBoolean(value);
	}

	/**
	 * @return the Success
	 */
	public boolean getSuccess()
	{
		return this.Success;
	}

	/**
	 * @param success the success to set
	 */
	public void setSuccess(boolean success)
	{
		this.Success = success;
	}
}
