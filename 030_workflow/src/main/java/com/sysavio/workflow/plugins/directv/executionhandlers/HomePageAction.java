/*
 * Builds the output file paths for a home page item from its house material id and the configured
 * house and broadcast folders. It stores a local and a UNC form of each path, then sets the type
 * to HomePage and the duration to "0".
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.plugins.directv.DirecTVConstants;
import com.sysavio.workflow.plugins.directv.PathMangler;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class HomePageAction implements ActionHandler
{
	private static final String HOME_PAGE = "HomePage";
	private static final String TYPE = "type";
	private static final String HOST = "host";
	private static final String FORMAT_EXTENSION = ".mpg";
	
	private static final String BROADCAST_FORMAT_PATH_UNC = "broadcastFormatPathUNC";
	private static final String HOUSE_FORMAT_PATH_UNC = "houseFormatPathUNC";
	private static final String BROADCAST_FORMAT_PATH = "broadcastFormatPath";
	private static final String HOUSE_FORMAT_PATH = "houseFormatPath";
	private static final String BROADCAST = "homepage.broadcast";
	private static final String HOUSE= "homepage.house";
	private static final String HOUSE_MATERIAL_ID = "houseMaterialId";
	
    private static final long serialVersionUID = -8905425688092045158L;

    @Override
	public void execute(ExecutionContext context) throws Exception
	{
        // we only care about the houseMaterialId, which has the file name
    	String houseMaterialId = (String) context.getVariable(HOUSE_MATERIAL_ID);
    	// An id of "ABC123" gives "ABC123.mpg"; a missing id gives "null.mpg" through string
    	// concatenation.
    	String filename = houseMaterialId + FORMAT_EXTENSION;
    	
    	String house = DirecTVConstants.getString(HOUSE);
    	String broadcast = DirecTVConstants.getString(BROADCAST);
    	
    	context.setVariable(HOUSE_FORMAT_PATH, getPath(house, filename));
    	context.setVariable(BROADCAST_FORMAT_PATH, getPath(broadcast, filename));
    	context.setVariable(HOUSE_FORMAT_PATH_UNC, getUNCPath(house, filename));
    	context.setVariable(BROADCAST_FORMAT_PATH_UNC, getUNCPath(broadcast, filename));
    	
    	context.setVariable(TYPE, HOME_PAGE);
    	// The duration is stored as the string "0", not as a number.
    	context.setVariable("duration", "0"); // update the duration to 0
	}

	/**
	 * Reads the host from configuration on each call and passes it to concatUNC together with the
	 * folder and the file name.
	 */
	private String getUNCPath(String path, String filename)
	{
		String host = DirecTVConstants.getString(HOST);
		return PathMangler.concatUNC(host, path, filename);
	}
	
	private String getPath(String path, String filename)
	{
		return PathMangler.concat(path, filename);
	}

}
