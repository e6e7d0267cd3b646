/*
 * Loads a Java properties file into a plain String-to-String map, turning a missing or unreadable
 * file into an unchecked RuntimeException.
 */
package com.sysavio.neptune.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropertyFileReader 
{
	public static Map<String, String> readProperties(File input)
	{
		Map<String, String> info = new HashMap<String,String>();
		Properties props = new Properties();
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(input);
		}
		catch(FileNotFoundException ex)
		{
			// Only the file's short name goes into the message, and the original exception is not
			// attached as the cause.
			throw new RuntimeException("Could not find file: " + input.getName() + " to read server info");
		}
		try
		{
			props.load(in);
			Set<Object> keys = props.keySet();
			for(Object k : keys)
			{
				// The cast holds because Properties.load stores every key as a String.
				String key = (String)k;
				info.put(key, props.getProperty(key));
			}
		}
		catch(IOException ex)
		{
			throw new RuntimeException("Could not read file: " + input.getName() + " to read server info", ex);
			
		}
		finally
		{
			try
			{
				// The stream is never null here because a failed open already threw, and an error
				// on close is ignored.
				in.close();
			}
			catch(IOException ex)
			{
				
			}
		}
		// Empty if the file holds no properties.
		return info;
	}
}
