/*
 * A VOD process that reads its settings from the shared watch folder properties, with a
 * NonAdultVODProcess. prefix on each key.
 */
package com.sysavio.workflow.webservice.watchfolder;

import com.sysavio.workflow.util.adi.ADI11Parser;

import java.io.IOException;
import java.util.InvalidPropertiesFormatException;

public class NonAdultVODProcess extends VODProcess
{

	private static final String NON_ADULT_PREFIX = "NonAdultVODProcess.";
	
	public NonAdultVODProcess() {
		super();
	}
	
	public NonAdultVODProcess(ADI11Parser adiParser) 
	{
		super(adiParser);
	}

	/**
	 * For example, MaxCopyWaitTime is looked up as NonAdultVODProcess.MaxCopyWaitTime.
	 */
	@Override
	protected String getVODProperty(String propertyName) throws InvalidPropertiesFormatException, IOException
	{
		return  WatchfolderProperties.getInstance().getProperty(NON_ADULT_PREFIX + propertyName);
	}

}
