package com.sysavio.workflow.sanmanager.entities;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Domain Class representing a SAN Drive object
 */
public class SANDrive implements Cloneable, Serializable {
	/**
	 * Keep this value fixed so serialized SANDrive instances stay readable by other builds of the
	 * class.
	 */
	private static final long serialVersionUID = 7338412016673517462L;

	/**
	 * Marks an id that has not been assigned yet; both id and configureDriveID start at this
	 * value.
	 */
	private static final int DEFAULT_ID = -1;

	private long id = DEFAULT_ID;
	private String name;
	private String path;
	private int warningThreshold;
	private int errorThreshold;
	private long capacity;
	private long usedSpace;
	private DriveStatus status = DriveStatus.OK;
	private DriveCapacityUnit displayUnit = DriveCapacityUnit.GIGABYTE;
	private long configureDriveID = DEFAULT_ID;
	/**
	 * Boxed so it can stay null when no resource is set, unlike the primitive ids that use
	 * DEFAULT_ID.
	 */
	private Long resourceID = null;
	/**
	 * Defaults to empty rather than null, though the setter accepts null.
	 */
	private String description = "";
	/**
	 * Static, so it is never serialized with the drive.
	 */
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(SANDrive.class));
	private Date sampleDate;

	/**
	 * @return the capacity
	 */
	public long getCapacity() {
		return capacity;
	}

	/**
	 * @param capacity
	 *            the capacity to set
	 */
	public void setCapacity(long capacity) {
		// Negative capacity is stored as zero; usedSpace is not clamped the same way.
		if (capacity < 0) capacity = 0;
		this.capacity = capacity;
	}

	/**
	 * @param unit - DriveCapacityUnit.
	 * @return Capacity in given unit.
	 */
	public double getCapacity(DriveCapacityUnit unit) {
		// Capacity is held in bytes; other units are derived on each call.
		return DriveCapacityUnit.convert(this.capacity, DriveCapacityUnit.BYTE, unit);
	}

	/**
	 * @param capacity - Capacity based on given unit
	 * @param unit - Given capacity unit
	 */
	public void setCapacity(double capacity, DriveCapacityUnit unit) {
		// Clamped before conversion so a negative value in any unit stores zero bytes.
		if (capacity < 0) capacity = 0;
		// The cast truncates toward zero, so a converted value of 1023.9 bytes is stored as 1023.
		this.capacity = (long)DriveCapacityUnit.convert(capacity, unit, DriveCapacityUnit.BYTE);
	}

	/**
	 * The preferred unit for display of the capacity.
	 * @return the displayUnit
	 */
	public DriveCapacityUnit getDisplayUnit() {
		return displayUnit;
	}

	/**
	 * The preferred unit for display of the capacity.
	 * @param displayUnit the displayUnit to set
	 */
	public void setDisplayUnit(DriveCapacityUnit displayUnit) {
		this.displayUnit = displayUnit;
	}

	/**
	 * The preferred display capacity derived from capacity and 
	 * display unit.
	 * @return the capacity in the display unit
	 */
	public double getDisplayCapacity() {
		// Follows displayUnit at call time; changing the unit changes this value but not the
		// stored byte count.
		return DriveCapacityUnit.convert(this.capacity, DriveCapacityUnit.BYTE, this.displayUnit);
	}

	/**
	 * @return the errorThreshold
	 */
	public int getErrorThreshold() {
		return errorThreshold;
	}

	/**
	 * @param errorThreshold
	 *            the errorThreshold to set
	 */
	public void setErrorThreshold(int errorThreshold) {
		this.errorThreshold = errorThreshold;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the status
	 */
	public DriveStatus getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(DriveStatus status) {
		this.status = status;
	}

	/**
	 * @return the usedSpace
	 */
	public long getUsedSpace() {
		return usedSpace;
	}

	/**
	 * @param usedSpace
	 *            the usedSpace to set
	 */
	public void setUsedSpace(long usedSpace) {
		this.usedSpace = usedSpace;
	}

	/**
	 * @return the warningThreshold
	 */
	public int getWarningThreshold() {
		return warningThreshold;
	}

	/**
	 * @param warningThreshold
	 *            the warningThreshold to set
	 */
	public void setWarningThreshold(int warningThreshold) {
		this.warningThreshold = warningThreshold;
	}

    /** {@inheritDoc}*/
    @Override
    public Object clone() {
    	SANDrive clone = null;
        try {
            // Shallow copy: the clone shares the same mutable sampleDate instance, so changing
            // that Date through one object is seen by the other. Because this class implements
            // Cloneable the catch is not reached, but if it were, null would be returned.
            clone = (SANDrive) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            logger.error("Failed to clone the SANDrive object.", ex);
        }

        return clone;
    }

    /**
     * @return ID of the external <code>ConfigureDrive</code> instance this configuration is based on (if any).
     */
	public long getConfigureDriveID() {
		return configureDriveID;
	}

	/**
	 * @param configureDriveID ID of the external <code>ConfigureDrive</code> instance this configuration is based on (if any).
	 */
	public void setConfigureDriveID(long configureDriveID) {
		this.configureDriveID = configureDriveID;
	}

	/**
	 * @return the ResourceID
	 */
	public Long getResourceID() {
		return resourceID;
	}

	/**
	 * @param resourceID the resourceID to set
	 */
	public void setResourceID(Long resourceID) {
		this.resourceID = resourceID;
	}

	/**
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description - description for the drive
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	public Date getSampleDate() {
		return this.sampleDate;
	}
	
	public void setSampleDate(Date sampleDate) {
		this.sampleDate = sampleDate;
	}

	
}
