package com.sysavio.workflow.device.Rhozet.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Singleton that maps Unix mount prefixes to UNC prefixes and back. Each property key is a mount
 * path and its value is the matching UNC path.
 */
public final class PathConverter
{
	public static final Logger logger = Logger.getLogger(PathConverter.class);
	private static final String UNC_PATH_SEPARATOR_PATTERN = "\\\\";
	private static final String UNIX_PATH_SEPARATOR_PATTERN = "/";

	private static PathConverter INSTANCE = null;

	private Map<String, String> uncPathMap = new HashMap<String, String>(); // key: unc path; value: Unix path;
	/**
	 * key: Unix mount path; value: UNC path.
	 */
	private Map<String, String> mountMap = new HashMap<String, String>();

	private static final String RESOURCE_PATH = "/resources/pathConversion.properties";
	private static long lastModifed = 0l;
	private static Properties properties = null;

	private PathConverter()
	{
	}

	/**
	 * Rebuilds both maps on every call. Clearing them first means entries removed from the file do
	 * not linger. The file is read again only when its modification time is newer than the last
	 * load; otherwise the cached Properties are reused.
	 */
	private synchronized void loadPathConfiguration()
	{
		mountMap.clear();
		uncPathMap.clear();

		logger.debug("load pathConversion.properties-" + lastModifed);

		try
		{
			URL url = PathConverter.class.getResource(RESOURCE_PATH);

			// Read through File, so the resource must resolve to a plain file on disk.
			File propertiesFile = new File(url.getFile());

			if (properties == null || propertiesFile.lastModified() > lastModifed)
			{
				properties = new Properties();
				try (FileReader reader = new FileReader(propertiesFile))
				{
					properties.load(reader);
				}
				lastModifed = propertiesFile.lastModified();
			}

			for (Object keyObject : properties.keySet())
			{
				String mountPath = ((String) keyObject).trim();

				String uncPath = properties.getProperty(mountPath).trim();

				logger.debug(mountPath + "=" + uncPath);

				mountMap.put(mountPath, uncPath);
				// If two mount paths map to the same UNC path, the one put last wins in the
				// reverse map.
				uncPathMap.put(uncPath, mountPath);
			}

		}
		catch (IOException e)
		{
			String msg = "Failed to load the Path configuration file: " + RESOURCE_PATH;
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Every call reloads the mapping, so edits to the file take effect on the next getInstance.
	 */
	public synchronized static PathConverter getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new PathConverter();
		}

		// to reload property when file newer
		INSTANCE.loadPathConfiguration();

		return INSTANCE;
	}

	/**
	 * this method converts the UNC path to UNIX path by replacing the prefix of the UNC path with the mapped UNIX path;
	 * for example:
	 * 
	 * if \\10.255.20.21\mounts\ has a UNIX correspondent as /mnt/files/very/very/
	 * 
	 * then: \\10.255.20.21\mounts\file1 will be transformed into do /mnt/files/very/very/file1
	 * 
	 * to make a sucessfull transformation, the mapping MUST exist (both UNC path prefix must be in the propertie file!)
	 * if there is no mapping, the path is converted into Unix path format without any transformation
	 * 
	 * @param uncPath
	 * @return
	 */
	public String convertUNCToUnix(String uncPath)
	{
		if (uncPath == null)
			return null;

		String unixPath = replacePath(uncPath, true);

		return unixPath.replaceAll(UNC_PATH_SEPARATOR_PATTERN, UNIX_PATH_SEPARATOR_PATTERN);
	}

	/**
	 * this method converts the UNIX path to UNC path by replacing the prefix of the UNIX path with the mapped UNC path;
	 * for example:
	 * 
	 * if \\10.255.20.21\mounts\ has a UNIX correspondent as /mnt/files/very/very/
	 * 
	 * then: /mnt/files/very/very/file1 will be transformed into do \\10.255.20.21\mounts\file1
	 * 
	 * to make a sucessfull transformation, the mapping MUST exist (both UNC path prefix must be in the propertie file!)
	 * if there is no mapping, the path is converted into UNC format without any transformation
	 * 
	 * @param unixPath
	 * @return
	 */
	public String convertUnixToUNC(String unixPath)
	{
		if (unixPath == null)
			return null;

		String uncPath = replacePath(unixPath, false);

		// In the replacement string, "\\\\" stands for one backslash, so "/mnt/a" becomes
		// "\mnt\a".
		return uncPath.replaceAll(UNIX_PATH_SEPARATOR_PATTERN, UNC_PATH_SEPARATOR_PATTERN);
	}

	private synchronized String replacePath(String path, boolean isUNCPath)
	{
		// Keys were trimmed on load, so the input is trimmed too before the prefix match.
		String convertedPath = path.trim();

		Map<String, String> pathMap = isUNCPath ? uncPathMap : mountMap;

		// The first matching prefix is used. HashMap order is not fixed, so with overlapping
		// prefixes such as "/mnt/a" and "/mnt/a/b", either one may be applied.
		for (String mappedPath : pathMap.keySet())
		{

			if (convertedPath.startsWith(mappedPath))
			{
				// found
				convertedPath = pathMap.get(mappedPath) + convertedPath.substring(mappedPath.length());
				break;
			}
		}
		return convertedPath;
	}

}
