/*
 * Declares one contract for checking, by user name, whether that user is busy.
 */
package com.sysavio.neptune.authorization.service;

public interface IUserAvailabilityService
{
	public boolean isBusy(String userName);
}
