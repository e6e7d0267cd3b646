package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.sanmanager.entities.DriveCapacityUnit;
import com.sysavio.workflow.sanmanager.entities.DriveStatus;
import com.sysavio.workflow.sanmanager.entities.SANDrive;

import java.text.NumberFormat;

/**
 * This class contains the values required to display information about a SAN Drive in a tabular, readable format.
 */
public class SANDriveDisplay
{
    /** the id of the drive. */
    private String driveId;
    /** the name of the drive. */
    private String name;
    /** the status of the drive. */
    private String status;
    /** the capacity of the drive. */
    private String capacity;
    /** the free space percentage of the drive. */
    private String freePercentage;
	/** the used space of the drive. */
	private String usedSpace;

    /** the prefix to use for getting drive status icon image key. */
    private static final String DRIVE_STATUS_PREFIX = "DriveStatus.";
    /** the suffix to add to drive status icon image key for icon image. */
    private static final String IMAGE_KEY_SUFFIX = ".img";
    /** the suffix to add to drive status icon image key for icon title. */
    private static final String TITLE_KEY_SUFFIX = ".title";
    /** the number format used to render a drive capacity. */
    private static final NumberFormat CAPACITY_FORMAT = createCapacityFormat();
    /** the number format used to render a percentage. */
    private static final NumberFormat FREE_PERCENT_FORMAT = createFreePercentFormat();

	/** the display for an error condition. */
	private static final String ERROR_VALUE = "--";

    /**
     * Default constructor.
     */
    public SANDriveDisplay()
    {
    }
    
    /**
     * This constructor disaects the incoming SAN drive to provide a drive display object.
     * @param drive the drive to construct this object from.
     */
    public SANDriveDisplay(SANDrive drive)
    {
    	// A null drive leaves every field null, so the getters return null and the status key
    	// methods return their initial value.
    	if(drive == null)
    	{
    		return;
    	}
    	
    	this.driveId = Long.toString(drive.getId());
    	this.name = drive.getName();
    	// The status goes through the enum overload, so a null DriveStatus stores null rather than
    	// the text "null".
    	setStatus(drive.getStatus());
    	// Capacity uses the drive's display value and unit, while the free percentage below uses
    	// the raw getCapacity().
    	setCapacity(drive.getDisplayCapacity(), drive.getDisplayUnit());
    	setFormattedUsedSpace(drive.getUsedSpace());
    	String percentage = calculateFreePercentage(drive);
    	setFreePercentage(percentage);
    }
    
    /**
     * This method returns the drive id.
	 * @return the driveId.
	 */
	public String getDriveId()
	{
		return driveId;
	}

	/**
	 * This method sets the drive id.
	 * @param driveId the driveId to set.
	 */
	public void setDriveId(String driveId)
	{
		this.driveId = driveId;
	}
	
	/**
	 * This method returns the drive free space percentage.
	 * @return the freePercentage.
	 */
	public String getFreePercentage()
	{
		return freePercentage;
	}

	/**
	 * This method sets the drive free space percentage.
	 * @param freePercentage the freePercentage to set.
	 */
	public void setFreePercentage(String freePercentage)
	{
		this.freePercentage = freePercentage;
	}
	
    /**
     * This method returns the name of the drive.
     * @return the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * This method sets the name of the drive.
     * @param name the name to set.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * This method returns the drive status.
     * @return the status.
     */
    public String getStatus()
    {
        return status;
    }

    /**
     * This method sets the drive status.
     * @param status the status to set.
     */
    public void setStatus(String status)
    {
        this.status = status;
    }
    
    /**
     * This method returns the drive capacity.
     * @return the capacity.
     */
    public String getCapacity()
    {
        return capacity;
    }

    /**
     * This method sets the drive capacity.
     * @param capacity the capacity to set.
     */
    public void setCapacity(String capacity)
    {
        this.capacity = capacity;
    }

	/**
	 * This method returns the used space on the drive.
	 * @return the usedSpace.
	 */
	public String getUsedSpace() 
	{
		return usedSpace;
	}

	/**
	 * This method sets the used space on the drive.
	 * @param usedSpace the usedSpace to set.
	 */
	public void setUsedSpace(String usedSpace) 
	{
		this.usedSpace = usedSpace;
	}

	/**
     * This method calculates the key used to find the icon image for this value.
     * Note that the status must be set in order to use this value.
     * @return the key used to find the status icon image.
     */
    public String getStatusImageKey()
    {
        // For a status S this gives "DriveStatus.S.img". A null status never produces a key built
        // from "null".
        String key = (status != null) ? DRIVE_STATUS_PREFIX + status + IMAGE_KEY_SUFFIX : "";
        return key;
    }
    
    /**
     * This method calculates the key used to find the icon image title for this value.
     * Note that the status must be set in order to use this value.
     * @return the key used to find the status icon image title.
     */
    public String getStatusImageTitleKey()
    {
        String key = (status != null) ? DRIVE_STATUS_PREFIX + status + TITLE_KEY_SUFFIX : "";
        return key;
    }

    /**
     * This method sets the drive status based on the incoming enum value.
     * The status is set based on the enum's toString() value.
     * @param driveStatus the enum value for the drive status.
     */
    public void setStatus(DriveStatus driveStatus)
    {
        String statusValue = (driveStatus != null) ? driveStatus.toString() : null;
        setStatus(statusValue);
    }
    
    /**
     * This method sets the drive capacity value, as well as the unit for that capacity.
     * @param driveCapacity the value of the drive capacity.
     * @param unit the unit used by that value.
     */
    public void setCapacity(double driveCapacity, DriveCapacityUnit unit)
    {
        // The format gives up to two decimals with none forced, using the default locale's
        // grouping. For example, 1234.567 with GIGABYTE gives "1,234.57G" in a US English locale,
        // and 5.0 with TERABYTE gives "5T".
        this.capacity = ((NumberFormat) CAPACITY_FORMAT.clone()).format(driveCapacity);
        capacity += formatUnit(unit);
    }

	/**
	 * This method sets the value of the drive's used space, formatted for display
	 * with the best fitting unit.
	 * @param usedSpace the number of bytes used on the drive.
	 */
	public void setFormattedUsedSpace(long usedSpace)
	{
		// A negative byte count is shown as ERROR_VALUE instead of being converted.
		if(usedSpace < 0)
		{
			this.usedSpace = ERROR_VALUE;
		}
		else
		{
			DriveCapacityUnit unit = DriveCapacityUnit.getBestDisplayUnit(usedSpace);
			double value = DriveCapacityUnit.convert(usedSpace, DriveCapacityUnit.BYTE, unit);
			this.usedSpace = ((NumberFormat) CAPACITY_FORMAT.clone()).format(value);
			this.usedSpace += formatUnit(unit);
		}
	}

	/**
     * This method calculates the percentage of free space on the drive.
     * @param drive the drive object that contains the information necessary to formulate the display.
     * @return the string containing the percentage of free space on a drive.
     */
    public static String calculateFreePercentage(SANDrive drive)
    {
    	String result = ERROR_VALUE;

    	if(drive == null)
    	{
    		return result;
    	}
    	
    	// The two values are divided directly, so they must be in the same unit for the ratio to
    	// mean anything.
    	long capacity = drive.getCapacity();
    	long usedSpace = drive.getUsedSpace();
    	if(usedSpace < 0)
    	{
    		return result;
    	}
    	
    	// For example, capacity 200 and used 50 give 0.25 used, 0.75 free, shown as "75%". Zero or
    	// negative capacity counts as fully used and gives "0%", and used space above capacity
    	// also gives "0%".
    	double percentage = (capacity > 0) ? (double)usedSpace / (double)capacity : 1;
    	percentage = (percentage > 1) ? 0 : 1.0 - percentage;
    	
    	// Flooring rounds free space down. Capacity 1000 and used 3 give 99.7, shown as "99%", so
    	// only a drive with nothing used shows "100%".
    	percentage = Math.floor(percentage * 100.0); //decimal places do not display. 
    	result = ((NumberFormat) FREE_PERCENT_FORMAT.clone()).format(percentage) + "%";
    	return result;
    }

	/**
     * This utility method creates a number format suitable for capacity display.
     * @return the number format used for drive capacity display.
     */
    private static NumberFormat createCapacityFormat()
    {
        NumberFormat format = NumberFormat.getInstance();
        // This format is static and shared by every instance, for both capacity and used space.
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(0);
        return format;
    }

	/**
     * This utility method creates a number format suitable for free percentage display.
     * @return the number format used for free percentage display.
     */
    private static NumberFormat createFreePercentFormat()
    {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(0);
        format.setMinimumFractionDigits(0);
        return format;
    }
    
    /**
     * This utility method formats a capacity unit and returns its abbreviated form.
     * @param unit the unit value.
     * @return the String form of that capacity.
     */
    private static String formatUnit(DriveCapacityUnit unit)
    {
        String result = "";
        // The unit must not be null, because a switch on a null enum throws NullPointerException.
        // Units not listed add no suffix.
        switch(unit)
        {
        case BYTE:
            result = "B";
            break;
        case KILOBYTE:
            result = "K";
            break;
        case MEGABYTE:
            result = "M";
            break;
        case GIGABYTE:
            result = "G";
            break;
        case TERABYTE:
            result = "T";
            break;
        default:
            break;
        }
        return result;
    }

}
