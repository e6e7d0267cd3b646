/*
 * Reads per-host FTP credentials and a few connection settings from two classpath resources, then
 * answers lookups from them. One shared instance is built by getInstance, which calls init, which
 * runs loadConfiguration once; the getters only read the maps and the Properties filled there. The
 * settings file is optional and a failure to read it is only logged, but the credentials file must
 * be readable or init fails. Lookups return null for an unknown host, and the settings getters
 * fall back to 0 or false when a key is absent.
 */
package com.sysavio.workflow.webservice.common.util.ftp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class FTPConfigurationManager {
	final static Logger  log = Logger.getLogger(FTPConfigurationManager.class);
	private final static String FTP_CONF_FILE = "com/sysavio/workflow/webservice/filesubsystem/" +"ftpconfiguration" + ".txt";
	private final static String FTP_SETTINGS_FILE = "com/sysavio/workflow/webservice/filesubsystem/" +"ftpsettings" + ".properties";
	
	private static FTPConfigurationManager _instance;
	/**
	 * Keyed by host alone, so when two lines name the same host the later line wins here and in
	 * the key-path and passphrase maps.
	 */
	private Map<String,String> hostUserNameMap= new HashMap<String,String>();
	/**
	 * Keyed by host and user name joined with a newline, so each pair read from the file keeps its
	 * own password.
	 */
	private Map<String,String> hostPasswordMap = new HashMap<String, String>();
	private Map<String,String> hostPrivateKeyPathMap = new HashMap<String,String>();
	private Map<String,String> hostPassphraseMap = new HashMap<String,String>();
	private Properties properties;

    private FTPConfigurationManager() {
    }
    
    /**
     * Created and loaded lazily on first call; setInstance replaces the shared instance, e.g. with a
     * prepared one.
     */
    public static synchronized FTPConfigurationManager getInstance() {
    	// The new instance is stored only after init returns, so a failed load leaves the field
    	// null and the next call tries again.
    	if(null== _instance){
    		FTPConfigurationManager instance = new FTPConfigurationManager();
    		instance.init();
    		_instance = instance;
    	}
        return _instance;
    }
    
    /**
     * Loads the settings and the per-host credentials once; called at web application start-up so
     * that a missing or unreadable configuration fails there.
     */
    public synchronized void init() {
    	// Non-null properties mark a finished load, so repeated calls do nothing.
    	if (properties != null) {
    		return;
    	}
    	try {
    		loadConfiguration();
    	} catch (IOException e) {
    		// Reset so that a later call retries the load instead of returning early at the check
    		// above.
    		properties = null;
    		throw new IllegalStateException("Unable to load " + FTP_CONF_FILE, e);
    	}
    }
    
    /**
     * Stored as given; getInstance then returns it without calling init, so a replacement should
     * already be loaded.
     */
    public static void setInstance(FTPConfigurationManager instance) throws IOException {
        _instance = instance;
    }
    
    private void loadConfiguration() throws IOException {
    	InputStream in = null;
    	properties = new Properties();
    	 try {
    		in = getClass().getClassLoader().getResourceAsStream(FTP_SETTINGS_FILE);
    		// A missing settings resource makes load fail; the catch below logs it and leaves the
    		// Properties empty, so the getters return their defaults.
    		this.properties.load(in);
    	    } catch (Exception e) {
    	    	log.warn("Unable to load ftpsettings.properties: ", e);
    	    }
    	    finally {
    	      IOUtils.closeQuietly(in);
    	    }
    	
    	BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(FTP_CONF_FILE)));
    	String line;
    	try {
    	while ((line = br.readLine()) != null) {
    		line = line.trim();
    	   if ((!line.equals(""))&&(!line.startsWith("#"))){
    			// Splits on runs of whitespace; the line was trimmed first, so no empty leading
    			// field appears.
    			Pattern p = Pattern.compile("[\\t\\s]+");
        	    String[] ftpInfo = p.split(line);
        	    String host ="";
        	    String userName = "";
        	    String passW = "";
        	    String privateKeyPath = "";
        	    String passphrase = "";
        	    // A line with fewer than three fields still stores empty strings under an empty
        	    // host.
        	    if ((ftpInfo != null) && (ftpInfo.length >2)){
        	    	host = ftpInfo[0];
        	    	userName = ftpInfo[1];
        	    	if (ftpInfo.length == 3) {
        	    		String passOrPrivateKeyPath = ftpInfo[2]; 
        	    		// The third field counts as a private key path only if a file exists at
        	    		// that path on this machine; otherwise it is the password.
        	    		File privateKeyFile = new File(passOrPrivateKeyPath);
        	    		if (privateKeyFile.exists()) {
        	    			privateKeyPath = passOrPrivateKeyPath;
        	    		}else {
        	    			passW = passOrPrivateKeyPath;
        	    		}
        	    	}
        	    	// Example: "hostA user1 secret /keys/id" gives password secret and key path
        	    	// /keys/id when no file named secret exists; if the third field is an existing
        	    	// file, the fourth field is its passphrase.
        	    	if (ftpInfo.length == 4) {
        	    		String passOrPrivateKeyPath = ftpInfo[2];
        	    		File privateKeyFile = new File(passOrPrivateKeyPath);
        	    		log.info("passOrPrivateKeyPath is file="+privateKeyFile.exists());
        	    		if (privateKeyFile.exists()) {
        	    			log.info("passOrPrivateKeyPath="+passOrPrivateKeyPath+"is file");
        	    			privateKeyPath = passOrPrivateKeyPath;
            	    		passphrase = ftpInfo[3];
        	    		}else {
        	    			log.info("passOrPrivateKeyPath is not file");
        	    			passW = passOrPrivateKeyPath;
        	    			privateKeyPath = ftpInfo[3];
        	    		}
        	    		
        	    		
        	    	}
        	    	// With five fields the order is fixed as password, key path, passphrase, and
        	    	// no file check is made.
        	    	if (ftpInfo.length == 5) {
        	    		passW = ftpInfo[2];
        	    		privateKeyPath = ftpInfo[3];
        	    		passphrase = ftpInfo[4];
        	    	}
        	    }
        	    hostUserNameMap.put(host, userName);
        	    hostPasswordMap.put(host + "\n" + userName, passW);
        	    hostPrivateKeyPathMap.put(host, privateKeyPath);
        	    hostPassphraseMap.put(host, passphrase);
    		}
    	}
    	} finally {
    		IOUtils.closeQuietly(br);
    	}
    }
    
    public String getUsername(String host){
    	return this.hostUserNameMap.get(host);
    }
    
    public String getPassword(String host, String username){
    	return this.hostPasswordMap.get(host + "\n" + username);
    }
    
    public String getPrivateKeyPath(String host) {
    	return this.hostPrivateKeyPathMap.get(host);
    }
    
    public String getPassphrase(String host) {
    	return this.hostPassphraseMap.get(host);
    }
    
    public long getftpKeepAliveTimeout() {
    	String ftpKeepAliveTimeout =this.properties.getProperty("ftpKeepAliveTimeout");
    	if (ftpKeepAliveTimeout != null) {
    		// A value that is not a whole number throws NumberFormatException.
    		return Long.parseLong(ftpKeepAliveTimeout);
    	}
    	else {
    		return 0;
    	}
    }
    
    public int getftpKeepAliveReplyTimeout() {
    	String ftpKeepAliveReplyTimeout = this.properties.getProperty("ftpKeepAliveReplyTimeout");
    	if (ftpKeepAliveReplyTimeout != null) {
    		return Integer.parseInt(ftpKeepAliveReplyTimeout) ;
    	}
    	else {
    		return 0;
    	}
    }
    
    public boolean isWindowsFtpServer() {
    	String isWindowsFtpServer = this.properties.getProperty("isWindowsFtpServer");
    	if (isWindowsFtpServer != null) {
    		// Only "true", in any letter case, gives true.
    		return Boolean.parseBoolean(isWindowsFtpServer);
    	}
    	else {
    		return false;
    	}
    }
}
