package com.sysavio.workflow.sanmanager.entities;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A Drive on Storage Area Network.
 * 
 */
public class SANDrive implements Cloneable, Serializable {
	/**
	 * Serialization ID.
	 */
	private static final long serialVersionUID = 7338412016673517462L;

	/** The default ID used in all entities for a new entity instance. */
	private static final int DEFAULT_ID = -1;

	/** The SANDrive's unique database ID. */
	private long id = DEFAULT_ID;

	/** The name of the drive in use. */
	private String name;

	/** The root path of the drive. */
	private String path;

	/** The percentage at which a warning will be issued to the users. */
	private int warningThreshold;

	/** The percentage at which an error will be issued to the users. */
	private int errorThreshold;

	/** The capacity of the drive. */
	private long capacity;

	/** The amount of used space on the drive. */
	private long usedSpace;

	/** The status of the drive. */
	private DriveStatus status = DriveStatus.OK;

	/** The DriveCapacityUnit in which the drive should be displayed. */
	private DriveCapacityUnit displayUnit = DriveCapacityUnit.GIGABYTE;

	/**
	 * The foreign key reference to the unique archival SAN Drive ID in the
	 * configurate system that corresponds to this drive.
	 */
	private long configureDriveID = -1;

	/**
	 * The foreign key reference to the Resource with a description defined for
	 * the drive.
	 */
	private Long resourceID = null;

	/**
	 * The conveniently available description of the drive which could be used
	 * instead of an internationalization resource entry.
	 */
	private String description = "";

	/** The logger for this class. */
	private static final Logger logger = Logger.getLogger(SANDrive.class);

	/** The most recent sample date of the drive. */
	private Date sampleDate;

	/**
	 * Returns the total capacity of the drive in bytes.
	 * 
	 * @return The total capacity of the drive in bytes.
	 */
	public long getCapacity() {
		return capacity;
	}

	/**
	 * Sets the total capacity of the drive in bytes.
	 * 
	 * @param capacity
	 *            The total capacity of the drive in bytes.
	 */
	public void setCapacity(long capacity) {
		// Negative inputs are stored as 0, so this setter never leaves a negative capacity.
		if (capacity < 0) {
			capacity = 0;
		}

		this.capacity = capacity;
	}

	/**
	 * Returns the total capacity of the drive in the provided unit.
	 * <p>
	 * For example, if the underlying calculation results in a capacity of 1500
	 * bytes, the capacity unit KILOBYTE will return 1.464844 since 1500 bytes
	 * is 1.464844 kilobytes.
	 * </p>
	 * 
	 * @param unit
	 *            The DriveCapacityUnit to get the capacity.
	 * @return The total capacity of the drive using the provided unit.
	 */
	public double getCapacity(DriveCapacityUnit unit) {
		// The stored value is whole bytes, e.g. 1500 bytes / 1024 = 1.4648 KILOBYTE. A null unit
		// makes convert throw IllegalArgumentException.
		return DriveCapacityUnit.convert(this.capacity, DriveCapacityUnit.BYTE,
				unit);
	}

	/**
	 * Sets the total capacity of the drive by setting a value and the
	 * DriveCapacityUnit that goes along with the value.
	 * <p>
	 * For example, the underlying capacity could be 1000 bytes, but if only
	 * setting the value (1000) without the DriveCapacityUnit then the capacity
	 * would be 1000 where as if setting it with the KILOBYTE DriveCapacityUnit
	 * the size would be set as 1,024,000 bytes.
	 * </p>
	 * 
	 * @param capacity
	 *            The capacity value.
	 * @param unit
	 *            The DriveCapacityUnit of the capacity value.
	 */
	public void setCapacity(double capacity, DriveCapacityUnit unit) {
		// The clamp must come before convert, because convert throws IllegalArgumentException on a
		// negative value.
		if (capacity < 0) {
			capacity = 0;
		}

		// The long cast drops fractional bytes. For example, 1000 KB gives 1,024,000 bytes, and
		// 0.0001 KB gives 0.1024, which is stored as 0. Results above Long.MAX_VALUE are stored as
		// Long.MAX_VALUE.
		this.capacity = (long) DriveCapacityUnit.convert(capacity, unit,
				DriveCapacityUnit.BYTE);
	}

	/**
	 * Get the DriveCapacityUnit that should be used when displaying the
	 * capacity on a page.
	 * 
	 * @return The DriveCapacityUnit that should be used when displaying the
	 *         capacity on a page.
	 */
	public DriveCapacityUnit getDisplayUnit() {
		return displayUnit;
	}

	/**
	 * Sets the DriveCapacityUnit that should be used when displaying the
	 * capacity on a page.
	 * 
	 * @param displayUnit
	 *            The unit to use when displaying the capacity.
	 */
	public void setDisplayUnit(DriveCapacityUnit displayUnit) {
		// Null is accepted here. getDisplayCapacity then throws IllegalArgumentException from
		// convert.
		this.displayUnit = displayUnit;
	}

	/**
	 * Get the capacity to display using the defined display unit.
	 * <p>
	 * For example, if the underlying calculation results in a capacity of 1500
	 * bytes and the defined display unit is KILOBYTE this method returns
	 * 1.464844 since 1500 bytes is 1.464844 kilobytes.
	 * </p>
	 * 
	 * @return The capacity to display using the defined display unit.
	 */
	public double getDisplayCapacity() {
		// displayUnit starts as GIGABYTE, so by default 1,073,741,824 bytes displays as 1.0.
		return DriveCapacityUnit.convert(this.capacity,
				DriveCapacityUnit.BYTE, displayUnit);
	}

	/**
	 * Get error threshold.
	 * 
	 * @return ErrorThreshold
	 */
	public int getErrorThreshold() {
		return errorThreshold;
	}

	/**
	 * Sets error threshold.
	 * 
	 * @param errorThreshold
	 *            Threshold percent
	 */
	public void setErrorThreshold(int errorThreshold) {
		// Stored as given, with no range check and no check against the warning threshold.
		this.errorThreshold = errorThreshold;
	}

	/**
	 * Gets the ID.
	 * 
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the ID.
	 * 
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the path.
	 * 
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Sets the path.
	 * 
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Gets the status.
	 * 
	 * @return the status
	 */
	public DriveStatus getStatus() {
		return status;
	}

	/**
	 * Sets the status.
	 * 
	 * @param status
	 *            the status to set
	 */
	public void setStatus(DriveStatus status) {
		this.status = status;
	}

	/**
	 * Gets the usedSpace.
	 * 
	 * @return the usedSpace
	 */
	public long getUsedSpace() {
		return usedSpace;
	}

	/**
	 * Sets the usedSpace.
	 * 
	 * @param usedSpace
	 *            the usedSpace to set
	 */
	public void setUsedSpace(long usedSpace) {
		// Stored as given in bytes. Unlike capacity, there is no clamping to zero.
		this.usedSpace = usedSpace;
	}

	/**
	 * Gets the warningThreshold.
	 * 
	 * @return the warningThreshold
	 */
	public int getWarningThreshold() {
		return warningThreshold;
	}

	/**
	 * Sets the warningThreshold.
	 * 
	 * @param warningThreshold
	 *            the warningThreshold to set
	 */
	public void setWarningThreshold(int warningThreshold) {
		// Stored as given, with no range check and no check against the error threshold.
		this.warningThreshold = warningThreshold;
	}

	/**
	 * Gets a shallow clone of this SANDrive.
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		SANDrive clone = null;

		try {
			// Shallow copy: the clone and the original share the same sampleDate Date instance, so
			// mutating it through one changes both. This class implements Cloneable, so the catch
			// branch is not reached. If it were, null would be returned after logging.
			clone = (SANDrive) super.clone();
		} catch (CloneNotSupportedException ex) {
			logger.error("Failed to clone the SANDrive object.", ex);
		}

		return clone;
	}

	/**
	 * Get the unique archival SAN Drive ID in the configurate system that
	 * corresponds to this drive.
	 * 
	 * @return The unique archival SAN Drive ID in the configurate system that
	 *         corresponds to this drive.
	 */
	public long getConfigureDriveID() {
		return configureDriveID;
	}

	/**
	 * Sets the unique archival SAN Drive ID in the configurate system that
	 * corresponds to this drive.
	 * 
	 * @param configureDriveID
	 *            The unique archival SAN Drive ID in the configurate system
	 *            that corresponds to this drive.
	 */
	public void setConfigureDriveID(long configureDriveID) {
		// Defaults to -1 until a value is set.
		this.configureDriveID = configureDriveID;
	}

	/**
	 * Gets the foreign key reference to the Resource with a description defined
	 * for the drive.
	 * 
	 * @return The foreign key reference to the Resource with a description
	 *         defined for the drive.
	 */
	public Long getResourceID() {
		return resourceID;
	}

	/**
	 * Sets the foreign key reference to the Resource with a description defined
	 * for the drive.
	 * 
	 * @param resourceID
	 *            The foreign key reference to the Resource with a description
	 *            defined for the drive.
	 */
	public void setResourceID(Long resourceID) {
		// Null is the default and is accepted here. The wrapper type allows the reference to be
		// absent.
		this.resourceID = resourceID;
	}

	/**
	 * Get the conveniently available description of the drive which could be
	 * used instead of an internationalization resource entry.
	 * 
	 * @return The conveniently available description of the drive which could
	 *         be used instead of an internationalization resource entry.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the conveniently available description of the drive which could be
	 * used instead of an internationalization resource entry.
	 * 
	 * @param description
	 *            The conveniently available description of the drive which
	 *            could be used instead of an internationalization resource
	 *            entry.
	 */
	public void setDescription(String description) {
		// Defaults to an empty string, but null is stored if passed.
		this.description = description;
	}

	/**
	 * Gets the date when the capacity, percentage used, and status of this drive
	 * was last sampled.
	 *
	 * @return sampleDate The date associated with the sample details.
	 */
	public Date getSampleDate() {
		// Returns the stored Date instance itself, so a caller that mutates it changes this
		// drive's sample date.
		return sampleDate;
	}

	/**
	 * Sets the date when the capacity, percentage used, and status of this drive
	 * was last sampled.
	 * 
	 * @param sampleDate The date associated with the sample details.
	 */
	public void setSampleDate(Date sampleDate) {
		this.sampleDate = sampleDate;
	}
}
