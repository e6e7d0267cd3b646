/*
 * A VODProcess whose VOD settings are read under an AdultVODProcess. prefix, so asking for Foo
 * reads AdultVODProcess.Foo from WatchfolderProperties.
 */
package com.sysavio.workflow.webservice.watchfolder;

import com.sysavio.workflow.util.adi.ADI11Parser;

import java.io.IOException;
import java.util.InvalidPropertiesFormatException;

public class AdultVODProcess extends VODProcess {
	
	private static final String ADULT_PREFIX = "AdultVODProcess.";
	
	public AdultVODProcess()
	{
	}

	/**
	 * Passes the ADI parser through to VODProcess.
	 */
	public AdultVODProcess(ADI11Parser adiParser)
	{
		super(adiParser);
	}
	
	@Override
	protected String getVODProperty(String propertyName)
			throws InvalidPropertiesFormatException, IOException {
		return WatchfolderProperties.getInstance().getProperty(ADULT_PREFIX + propertyName);
	}

}
