package com.sysavio.workflow.sanmanager.entities;

/**
 * An enumerator to specify the status of a SAN drive.
 * 
 */
public enum DriveStatus
{
	/**
	 * This status will indicate that the drive is sufficiently beneath the
	 * warning thresholds noted for a particular drive.
	 */
	OK,

	/**
	 * This is the status when the drive is currently using up capacity
	 * sufficiently to fall within the warning threshold of the used space versus
	 * the total drive space available.
	 */
	WARNING,

	/**
	 * This is the status when the drive is currently using up capacity
	 * sufficiently to fall within the error threshold of the used space versus
	 * the total drive space available.
	 */
	ERROR
}
