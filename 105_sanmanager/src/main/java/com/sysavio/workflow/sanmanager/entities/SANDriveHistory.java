package com.sysavio.workflow.sanmanager.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * The entity object representation for the historical data associated with a SAN drive.
 *
 */
public class SANDriveHistory implements Cloneable, Serializable {

	/** Serialization ID. */
	private static final long serialVersionUID = -6581079612659568235L;

	/**
	 * The default ID used in all entities for a new entity instance.
	 */
	private static final int DEFAULT_ID = -1;

	/** The foreign key to the SAN Drive for this data. */
	private long sanDriveID = DEFAULT_ID;

	/** The SAN Drive History's unique database ID. */
	private long id = DEFAULT_ID;

	/** The used capacity of the SAN drive. */
	private long usedBytes = 0;

	/** The capacity of the SAN drive. */
	private long capacity = 0;

	/** The percentage at which a warning will be or is issued to the users. */
	private int warningThresholdPercent = 0;

	/** The percentage at which an error will be or is issued to the users. */
	private int errorThresholdPercent = 0;

	/** The status of the drive. */
	private DriveStatus status;

	/** The date when the capacity, percentage used, and status of this drive was sampled. */
	private Date sampleDate = null;

	/**
	 * Returns the total capacity of the drive in bytes.
	 * 
	 * @return The total capacity of the drive in bytes.
	 */
	public long getCapacity() {
		// Raw byte count, with no unit conversion or display unit on this entity.
		return capacity;
	}

	/**
	 * Sets the total capacity of the drive in bytes.
	 * 
	 * @param capacity The total capacity of the drive in bytes.
	 */
	public void setCapacity(long capacity) {
		// Stored as given. Unlike SANDrive.setCapacity, negative values are not clamped to zero.
		this.capacity = capacity;
	}

	/**
	 * Get the percentage at which an error will be or is issued to the users.
	 * 
	 * @return The percentage at which an error will be or is issued to the users.
	 */
	public int getErrorThresholdPercent() {
		return errorThresholdPercent;
	}

	/**
	 * Sets the percentage at which an error will be or is issued to the users.
	 * 
	 * @param errorThresholdPercent The percentage at which an error will be or is issued to the users.
	 */
	public void setErrorThresholdPercent(int errorThresholdPercent) {
		// Stored as given, with no range check and no check against the warning threshold.
		this.errorThresholdPercent = errorThresholdPercent;
	}

	/**
	 * Gets the SANDriveHistory ID.
	 * 
	 * @return the ID
	 */
	public long getId() {
		// -1 until an ID is assigned.
		return id;
	}

	/**
	 * Sets the SANDriveHistory ID.
	 * 
	 * @param id The ID to set.
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Get the foreign key to the SAN Drive for this data.
	 * 
	 * @return The foreign key to the SAN Drive for this data.
	 */
	public long getSanDriveID() {
		// -1 until the owning drive's ID is set.
		return sanDriveID;
	}

	/**
	 * Sets the foreign key to the SAN Drive for this data.
	 * 
	 * @param sanDriveID The foreign key to the SAN Drive for this data.
	 */
	public void setSanDriveID(long sanDriveID) {
		this.sanDriveID = sanDriveID;
	}

	/**
	 * Gets the status.
	 * 
	 * @return The status.
	 */
	public DriveStatus getStatus() {
		// Null until set. Unlike SANDrive, no OK default is applied here.
		return status;
	}

	/**
	 * Sets the status.
	 * 
	 * @param status The status to set.
	 */
	public void setStatus(DriveStatus status) {
		this.status = status;
	}

	/**
	 * Get the percentage at which a warning will be or is issued to the users.
	 * 
	 * @return The percentage at which a warning will be or is issued to the users.
	 */
	public int getWarningThresholdPercent() {
		return warningThresholdPercent;
	}

	/**
	 * Set the percentage at which a warning will be or is issued to the users.
	 * 
	 * @param warningThresholdPercent The percentage at which a warning will be or is issued to the users.
	 */
	public void setWarningThresholdPercent(int warningThresholdPercent) {
		this.warningThresholdPercent = warningThresholdPercent;
	}

	/**
	 * Get the used capacity of the drive in bytes.
	 * 
	 * @return The used capacity of the drive in bytes.
	 */
	public long getUsedBytes() {
		return usedBytes;
	}

	/**
	 * Sets the used capacity of the drive in bytes.
	 * 
	 * @param usedBytes The used capacity of the drive in bytes.
	 */
	public void setUsedBytes(long usedBytes) {
		// Stored as given in bytes, without clamping.
		this.usedBytes = usedBytes;
	}

	/**
	 * Gets the sampleDate.
	 *
	 * @return sampleDate The date that the drive was sampled where the {@link SANDriveHistory} data information originated.
	 */
	public Date getSampleDate() {
		// Null until set. The stored Date instance is returned, so mutating it changes this
		// record.
		return sampleDate;
	}

	/**
	 * Sets the sampleDate.
	 *
	 * @param sampleDate The sample date to set.
	 */
	public void setSampleDate(Date sampleDate) {
		this.sampleDate = sampleDate;
	}
}
