package com.sysavio.neptune.usermgmt.service;

public interface IUserAvailabilityService
{
	public boolean isBusy(String userName);
}
