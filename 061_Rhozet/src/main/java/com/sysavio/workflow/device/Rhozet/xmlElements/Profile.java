package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * <Profile> <GUID>489ae770-9237-11d4-ec39-0002b30435d7</GUID> // Unique Identifier for the Profile <Name>My Profile
 * Name</Name> // Name of Profile <Category>My Category</Category> // (OPTIONAL) Category which Profile is placed in <Description>A download site
 * Profile</Description> // (OPTIONAL) Profile Description <ProfileFlags.DWD>0x00000002</ProfileFlags.DWD> // Set on
 * local profiles or OEM profiles. // BIT 1 – Local Profile // BIT 2 -Installed Profile // BITS 3-5 – Reserved // BIT
 * 6 – Destination Profile // BIT 7-32 – Unused </Profile>
 * 
 */
public class Profile
{
	public static final String GUIDTAG = "GUID";
	public static final String NAMETAG = "Name";
	public static final String DESCRITIONTAG = "Description";
	public static final String CATEGORYTAG = "Category";
	/**
	 * The dotted tag spelling, while the field is profileFlags.
	 */
	public static final String PROFILEFLAGSTAG = "ProfileFlags.DWD";

	private final String guid;
	private final String name;
	private final String Category;
	private final String description;
	/**
	 * Kept as an int. The constructor unboxes its Integer argument, so passing null throws
	 * NullPointerException.
	 */
	private final int profileFlags;

	/**
	 * Every field is final; a Profile cannot change after construction.
	 */
	public Profile(String guid, String name, String Category, String description, Integer profileFlags)
	{
		this.guid = guid;
		this.name = name;
		this.Category = Category;
		this.description = description;
		this.profileFlags = profileFlags;
	}

	/**
	 * @return the guid
	 */
	public String getGuid()
	{
		return this.guid;
	}

	/**
	 * @return the profileFlags
	 */
	public Integer getProfileFlags()
	{
		return this.profileFlags;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * @return the category
	 */
	public String getCategory()
	{
		return this.Category;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return this.description;
	}

}
