/*
 * Reads FTP user names and passwords per host from a classpath text resource once, when
 * getInstance first builds the singleton, and answers lookups by host, returning null for an
 * unknown host. If loading throws, _instance stays null and the next call tries again.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class FTPConfigurationManager {

	private static final String FTP_CONF_FILE="com/sysavio/workflow/webservice/filesubsystem/ftpconfiguration.txt";
	/**
	 * Singleton object
	 */
	private static FTPConfigurationManager _instance = null;
	
	private Map<String, String> hostUserNameMap = new HashMap<String, String>(); 
	private Map<String, String> hostPasswordMap = new HashMap<String, String>();
	
	private FTPConfigurationManager() throws IOException
	{
		loadConfiguration();
	}
	
	public static FTPConfigurationManager getInstance() throws IOException 
	{
		if( _instance == null)
		{
			_instance = new FTPConfigurationManager();
		}		
		return _instance;
	}
	
	private void loadConfiguration() throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(FTP_CONF_FILE)));		
		String line;
		try {
		while((line = br.readLine())!=null)
		{
			line = line.trim();
			if(line.equals("") || line.startsWith("#"))
				continue;
			// Each line holds host, user name and password separated by tabs; extra fields are
			// ignored, fewer than three throw NoSuchElementException, and a repeated host keeps
			// its last line's values.
			StringTokenizer st = new StringTokenizer(line,"\t");
			String host = st.nextToken();
			String userName = st.nextToken();
			String password = st.nextToken();
			hostUserNameMap.put(host, userName);
			hostPasswordMap.put(host, password);
		}
		} finally {
			br.close();
		}
	}
	
	public String getUserName(String host)
	{
		return hostUserNameMap.get(host);
	}
	
	public String getPassword(String host)
	{
		return hostPasswordMap.get(host);
	}
}
