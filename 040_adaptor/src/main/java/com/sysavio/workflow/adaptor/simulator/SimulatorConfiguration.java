/*
 * Loads simulated workflow messages once, when the class is initialised, and serves them through a
 * single shared instance. The static block reads simulator.folder from simulator.properties in the
 * working directory, walks each subdirectory, and unmarshals every file in it. Each result is
 * keyed by its folder name with any resourcetype_ prefix removed.
 */
package com.sysavio.workflow.adaptor.simulator;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Unmarshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class SimulatorConfiguration {

	private static HashMap<String, WorkflowMessage> simulatorMessages = new HashMap<String, WorkflowMessage>(2);
	private static final SimulatorConfiguration INSTANCE = new SimulatorConfiguration();
	private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger("SimulatorConfiguration"));
			
	static {

		Properties properties = new Properties();
		// A missing or unreadable properties file is ignored, leaving folder null and the map
		// empty.
		try ( FileInputStream in = new FileInputStream( "simulator.properties" ) ) {
			properties.load( in );
		}
		catch ( IOException e ) {
		}
		String folder = properties.getProperty( "simulator.folder" );
		if (folder != null) {
			List<File> rtypefolders = getFolders(new File(folder));
			for (File f: rtypefolders) {
				String name = f.getName();
				if (name.startsWith("resourcetype_")) {
					// Drops the 13-character prefix: a folder named resourcetype_abc is stored
					// under abc.
					name = name.substring(13);
				}
				File[] files = f.listFiles();
				for (File file : files) {
					try {
						Document document = XMLDocumentUtility.loadFile(file.getPath());
						WorkflowMessage message = Unmarshaller.unmarshal(document);
						String uidValue = message.getMessageUID().getUID();
						if (uidValue != null) {
							// All files in one folder share a key, so each successful load
							// replaces the previous one and only the last in listFiles order
							// remains.
							simulatorMessages.put(name, message);
						}
					} catch (Exception ex) {
						// A file that fails to parse, or whose message has no UID object, is
						// logged and skipped.
						LOGGER.error("Can not load simulator configuration file:" + file.getName());
					}
				}
			}
		}
	}

	public static SimulatorConfiguration newInstance() {

		return INSTANCE;
	}

	private static List<File> getFolders( File folder ) {
		List<File> list = new ArrayList<File>();
		File[] files = folder.listFiles();
		// listFiles returns null when the path is not a readable directory, and the empty list
		// then yields no messages.
		if ( files == null )
			return list;
		for ( int i = 0; i < files.length; i++ ) {
			if ( files[i].isDirectory() )
				list.add( files[i] );
		}
		return list;
	}

	public WorkflowMessage getMessage(String rtypeSysId) {

		return simulatorMessages.get(rtypeSysId);
	}
	
	public HashMap<String, WorkflowMessage> getMessages () {
		// Returns the static map itself, not a copy.
		return simulatorMessages;
	}
}
