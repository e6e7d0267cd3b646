/*
 * Loads a version string once from the classpath resource /version.properties and hands it out
 * through a lazily created single instance; the constructor fills the static version field that
 * getVersion returns.
 */
package com.sysavio.workflow.webservice.filesubsystem.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class VersionProvider {
	
	private static VersionProvider provider = null;
	
	private static final String VERSION_FILE = "/version.properties";

	private static String version = "";
	
	private static Logger logger = new TitleWoContextLogger(Logger.getLogger(VersionProvider.class));
	
	private VersionProvider(){
		
		InputStream inStream = this.getClass().getResourceAsStream(VERSION_FILE);

		String contents = null;
		
		try {
			contents = readStreamContents(inStream);
		} catch (Exception ex) {
			// Any exception while reading is only logged, so a failed read leaves the version as
			// an empty string instead of failing construction.
			logger.warn("Failed to read FileManager version file: "+VERSION_FILE,ex);
		}  
		
		// Trimming drops the separator appended after the last line, so a file holding 1.2.3
		// yields 1.2.3.
		version = contents == null ? "" :  contents.trim();
		
	}
	
	public static VersionProvider getInstance(){
		
		if(provider == null){
			provider = new VersionProvider();
		}
		
		return provider;
		
	}
	
	private static String readStreamContents(InputStream inStream) throws IOException {
		String contents = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));){
			contents = readContents(reader);
		}
		
		return contents;
	}
	
	private static String readContents(BufferedReader reader) throws IOException {
		StringBuilder messageBuffer = new StringBuilder();
		String line;
		while((line=reader.readLine())!=null) {
			messageBuffer.append(line);
			// Each line is followed by the platform line separator, so multi-line files keep their
			// breaks.
			messageBuffer.append(System.getProperty("line.separator"));
		}
		return messageBuffer.toString();
	}
	
	public String getVersion() {
		
		return version;
		
	}
}
