/*
 * Builds a replication status snapshot for a set of database hosts, two Elasticsearch sync markers
 * and one application sync marker, and keeps it in memory for getCache. A background thread
 * started by the constructor wakes every 30 seconds, re-reads the geo properties file, looks up
 * the settings service, rebuilds the settings with loadSettings and only then calls getData,
 * because every record builder reads hosts and thresholds from those settings. Each builder
 * measures a lag, compares it with a fail and a warn threshold to set level 2 (Failed), 1
 * (Delayed) or 0 (Successful), and stores the record in nodeMap. The next cycle reads the stored
 * level back from nodeMap, so a warning is logged only when a node newly enters Delayed or Failed.
 */
package com.sysavio.cms.ui.workflow.server;

import com.sysavio.cms.ui.workflow.client.geo.GeoRedundancyPortletData;
import com.sysavio.cms.ui.workflow.client.geo.GeoRedundancyPortletRecord;
import com.sysavio.cms.ui.workflow.client.geo.GeoRedundancyPortletSettings;
import com.sysavio.neptune.configuration.settings.service.ISettingsService;
import com.sysavio.neptune.util.InjectionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Service Implementation : Resource Status (Replication).
 * This object consumes configuration source via {@linkplain ISettingsService};
 *
 */

@Singleton(name = "Workflow:service=com.sysavio.cms.ui.workflow.server.IResourceStatusService")
@Local(IResourceStatusService.class)

public class ResourceStatusService implements IResourceStatusService {

	/** The Constant logger. */
	private static final Logger logger = Logger.getLogger(ResourceStatusService.class);

	/** The settings service. */
	@EJB
	private ISettingsService settingsService = null;

	/**
	 * Replaced by a new object on each loadSettings and read by every record builder through
	 * getSettings, so loadSettings has to run before getData.
	 */
	private GeoRedundancyPortletSettings settings = null;
	
	/**
	 * Shared field that each getLagTime call opens and closes again, so it never holds a
	 * connection between calls.
	 */
	private Connection  con; 
    /**
     * Runs in UTC and turns lag durations into milliseconds. sdfES below keeps the JVM default
     * zone and parses the Elasticsearch sync dates.
     */
    private SimpleDateFormat sdf;
    private SimpleDateFormat sdfES;
    /**
     * Last snapshot written by the polling thread. It stays null until the first refresh succeeds,
     * which is at least 30 seconds after construction.
     */
    private GeoRedundancyPortletData cache;
    /**
     * Re-read at the start of every cycle. It is null when the file is missing or unreadable, and
     * the cycle then skips the refresh.
     */
    private Properties geoProps;
    
     /**
      * Keyed by node name and holding the record from the previous cycle. Its entries are kept
      * across cycles, so a node that is not rebuilt keeps its old level.
      */
     private HashMap<String, GeoRedundancyPortletRecord> nodeMap = null;

    /**
     * Polling thread, owned by this singleton and stopped by destroy.
     */
    private Thread thread;
  
    /**
     * sdf is fixed to UTC so that a time of day on the epoch date equals a duration. sdfES is left
     * in the default zone to match the dates read from Elasticsearch.
     */
    public ResourceStatusService() {
    	sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	sdfES = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	nodeMap = new HashMap<String, GeoRedundancyPortletRecord>();
        thread = new Thread() {
        	@Override
            public void run() {
	        	// Runs until an interrupt reaches the sleep. A failed refresh does not end the
	        	// loop.
	        	while (true) {
	        		try {
	        			// The thread sleeps before its first refresh, so getCache returns null
	        			// during the first 30 seconds.
	        			Thread.sleep(30000);
	        		} catch (InterruptedException e) {
	        			// Interrupted by destroy: polling ends.
	        			return;
	        		}
	        		// Read once per cycle and then used by loadSettings (Elasticsearch host) and
	        		// getDatabaseRecords (host list).
	        		geoProps = readGCProperties();
	        		if(geoProps != null) {
	        			try {
	        				// The service is looked up again on every cycle, and the result
	        				// replaces the value in the injected field.
	        				settingsService = (ISettingsService) InjectionUtil.injectInstance(
	        						"cms/SettingsService/local", ISettingsService.class);
	        				// Must precede getData. If it throws, getData is skipped and the old
	        				// cache is kept.
	        				loadSettings();
	        				cache =  (GeoRedundancyPortletData) getData();
	        			} catch (Exception e) {
	        				// A failed refresh, such as a missing threshold setting, keeps the previous cache
	        				// and is tried again on the next cycle.
	        				logger.warn("Could not refresh the replication status", e);
	        			}
	            	}
	        	}
            }
        };
        // Polling starts as soon as the object is built, before any caller asks for data.
        thread.start();
    }

	/**
	 * Stops the polling thread when the service is destroyed.
	 */
	@PreDestroy
	public void destroy() {
		// Ends the sleep and with it the thread. An interrupt that arrives during a refresh stays
		// pending and makes the next sleep throw at once.
		thread.interrupt();
	}
    
	/* (non-Javadoc)
	 * @see com.sysavio.cms.ui.workflow.server.IResourceStatusService#getCache()
	 */
	@Override
	public GeoRedundancyPortletData getCache() {
		// Returns the last snapshot, or null if no refresh has finished yet. Callers read whatever
		// the polling thread last assigned.
		return cache;
		
	}
	
	
	/**
	 * Sets the cache.
	 *
	 * @param cache the new cache
	 */
	public void setCache(GeoRedundancyPortletData cache) {
		// Any value set here is overwritten by the next successful polling cycle.
		this.cache = cache;
	}

	
	/**
	 * Sets the database user pass.
	 */
	public void setDatabaseUserPass() {
		// Reads the application server's standalone.xml, finds the datasource bound to the neptune
		// JNDI name, and takes its URL, user and password. When any of the three is missing, it
		// falls back to fixed defaults.
		Properties props=new Properties();
		String jbossConfigHome = System.getProperty("jboss.server.config.dir");
		// If the config-dir system property is unset, the path starts with "null", parsing fails,
		// and the defaults are used.
		File file = new File(jbossConfigHome + "/standalone.xml");
	      try {
	         DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	         // External general and parameter entities are switched off before the server file is
	         // parsed.
	         dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	         dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	         DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	         Document doc = dBuilder.parse(file);
	         // Collects every datasource element in the document, at any depth.
	         NodeList nList = doc.getElementsByTagName("datasource");
	         for (int temp = 0; temp < nList.getLength(); temp++) {
	            Node nNode = nList.item(temp);
	            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
	               // Matches the JNDI name against the value of any attribute, not only one with a
	               // particular name.
	               for(int i=0;i<nNode.getAttributes().getLength();i++){
	            	   if(nNode.getAttributes().item(i).getNodeValue().equals("java:/neptune/datasource")){
	            			 Element eElement = (Element) nNode;
	      	               // If a child element is missing, item(0) is null and the exception is
	      	               // swallowed below. Props may then hold only some keys, which the check
	      	               // at the end treats as a failure.
	      	               props.put("connection-url", eElement.getElementsByTagName("connection-url").item(0).getTextContent());
	      	               props.put("user-name", eElement.getElementsByTagName("user-name").item(0).getTextContent());
	      	             props.put("password", eElement.getElementsByTagName("password").item(0).getTextContent());
	      	             // Leaves only the attribute loop. A later datasource with the same name
	      	             // would overwrite these values.
	      	             break;
	            	   }
	               }  
	            }
	         }
	      } catch (Exception e) {
	    	  // Parse failures are logged only at debug level. The method then continues to the
	    	  // check below.
	    	  logger.debug(e);
	      }
	      
	    // All three values must be present; otherwise every database setting falls back to the
	    // defaults in the else branch.
	    if((props.getProperty("user-name") != null) && (props.getProperty("password") != null) && (props.getProperty("connection-url") != null)) {
	      settings.setDatabaseUser(props.getProperty("user-name"));
	      settings.setDatabasePass(props.getProperty("password"));
	      String connStr = props.getProperty("connection-url");
	      String dbName = connStr.split("//")[1].split("/")[1];
	      String port = connStr.split("//")[1].split(":")[1].split("/")[0];
	      String server = connStr.split("//")[1].split(":")[0];

	      // A non-empty database.override from the settings service replaces the database name
	      // taken from the URL.
	      if((settings.getDatabaseOverride() != null) && (settings.getDatabaseOverride().length() > 0)) {
	    	  dbName = settings.getDatabaseOverride();
	      }
	      // master.ip from the settings service wins. The datasource host is used only when that
	      // value is null or empty.
	      if((settings.getMasterIp() == null) || (settings.getMasterIp().length() == 0)) {
	    	  settings.setMasterIp(server);
	      }
	      
	      settings.setDatabaseName(dbName);
	      
	      // Port comes from the URL text, so a non-numeric port throws NumberFormatException up to
	      // the polling loop.
	      settings.setDatabasePort(Integer.parseInt(port));    
	    }else {
	    	// Reached when parsing failed or a value was missing. User, password, host, database
	    	// name and port are all set to fixed values.
	    	logger.warn("Cannot parse database authentication; trying defaults");
  	      	settings.setDatabaseUser("wfs");
  	      	settings.setDatabasePass("CHANGE_ME");
  	      	settings.setMasterIp("dbserver");
  	      	settings.setDatabaseName("ttv");
  	      	settings.setDatabasePort 				(5444);
	    }
	     
	}
	
	/**
	 * Returns portal settings.
	 *
	 * @return Object: GeoRedundancyPortletSettings
	 */
	public GeoRedundancyPortletSettings getSettings() {
		// Returns the object built by the most recent loadSettings. It is null before the first
		// call.
		return settings;
	}

	/**
	 * Loads portal preference.
	 */
	public void loadSettings() {
		// Builds a fresh settings object, so values from an earlier cycle are not carried over.
		logger.debug("Loading settings");
		
	    	settings = new GeoRedundancyPortletSettings();

	    	// When the settings service is null, only the geo-file Elasticsearch host and the
	    	// datasource values below get filled in.
	    	if(settingsService != null) {
	    		// Each key is fetched with its own getProperties call on the same property group.
	    		settings.setDatabaseOverride((String) settingsService.getProperties("com.sysavio.georedundancy").get("database.override"));
	    		settings.setSlaveIpQuery((String) settingsService.getProperties("com.sysavio.georedundancy").get("slave.ip.query"));
	    		settings.setLagQuery((String) settingsService.getProperties("com.sysavio.georedundancy").get("lag.query"));
	    		// Every numeric key must be present and numeric. A missing one makes
	    		// Integer.parseInt throw NumberFormatException, and the polling thread skips that refresh.
	    		settings.setThresholdSecondsFail(Integer.parseInt((String) settingsService.getProperties("com.sysavio.georedundancy").get("threshold.fail.database")));
	    		settings.setThresholdSecondsWarn(Integer.parseInt((String) settingsService.getProperties("com.sysavio.georedundancy").get("threshold.warn.database")));
	    		settings.setThresholdSecondsFailEs(Integer.parseInt((String) settingsService.getProperties("com.sysavio.georedundancy").get("threshold.fail.elasticsearch")));
	    		settings.setThresholdSecondsWarnEs(Integer.parseInt((String) settingsService.getProperties("com.sysavio.georedundancy").get("threshold.warn.elasticsearch")));
	    		settings.setThresholdSecondsFailApp(Integer.parseInt((String) settingsService.getProperties("com.sysavio.georedundancy").get("threshold.fail.application")));
	    		settings.setThresholdSecondsWarnApp(Integer.parseInt((String) settingsService.getProperties("com.sysavio.georedundancy").get("threshold.warn.application")));
	    		// May be replaced by the datasource host in setDatabaseUserPass when this value is
	    		// null or empty.
	    		settings.setMasterIp((String) settingsService.getProperties("com.sysavio.georedundancy").get("master.ip"));
	    		settings.setElasticSearchHost((String) settingsService.getProperties("com.sysavio.georedundancy").get("elasticsearch.host"));
	    		settings.setIpAliasList((String) settingsService.getProperties("com.sysavio.georedundancy").get("ip.alias.list"));
	    		// Also parsed with Integer.parseInt, so a missing elasticsearch.port aborts the
	    		// refresh the same way.
	    		settings.setElasticSearchPort(Integer.parseInt((String) settingsService.getProperties("com.sysavio.georedundancy").get("elasticsearch.port")));
	    	}
	    	// A SECONDARY_DOMAIN in the geo file overrides elasticsearch.host, giving "es."
	    	// followed by that domain.
	    	if((geoProps != null) && (geoProps.getProperty("SECONDARY_DOMAIN") != null)) {
	    		settings.setElasticSearchHost("es."+geoProps.getProperty("SECONDARY_DOMAIN"));
	    	}
		// Runs last because it reads databaseOverride and masterIp, which are set above.
		setDatabaseUserPass();
	}
	
	/**
	 * Connects to one database host using the port, name and credentials from the settings and
	 * runs the configured lag query. It returns the "ts" column of the last row, or an empty
	 * string when the query returns no rows. Any failure is logged and rethrown as a plain
	 * Exception, which getDatabaseRecords turns into a Failed record.
	 */
	private String getLagTime(String ip) throws Exception {
	    final String urlDB = "jdbc:postgresql://"+ip + ":" +getSettings().getDatabasePort()+"/" + getSettings().getDatabaseName();

	      String ts = "";    
	      try {
	         Class.forName("org.postgresql.Driver");
	         
	         // The driver is registered by Class.forName just above, before this call.
	         con = DriverManager.getConnection(urlDB, getSettings().getDatabaseUser(), getSettings().getDatabasePass());
	         Statement stmt = con.createStatement();
	         ResultSet rs = stmt.executeQuery(getSettings().getLagQuery());
	         // When several rows come back, only the last row's value is kept.
	         while ( rs.next() ) {
	    	         ts = rs.getString("ts");
	         }	
	         rs.close();
	         stmt.close();
	         con.close();
	      } catch (Exception e ) {
	         e.printStackTrace();
	         ts = "99:99:99.000";
	         logger.warn("Could not connect to " + urlDB );
	         throw new Exception();
	      } finally {
	         // Closing the connection also releases its statement and result set when the query fails.
	         if (con != null) con.close();
	      }
	      // Empty when the query returned no rows, and getDatabaseRecords then skips that host.
	      return ts;
	}
	
	/**
	 * The caller has already cut off the fractional seconds from the lag text.
	 */
	private long convertDurationToMilliseconds(String duration) {
			
		long lDuration = 0l;
		try {
		
		// sdf runs in UTC, so a time of day on the epoch date equals the duration itself:
		// "00:02:30" parses to 150000 ms. A parse failure leaves 0, and the caller then classifies
		// the node as Successful. A lag of a day or more comes with a day part, as in
		// "1 day 02:03:04", whose days are added to the time of day.
		String[] dayAndTime = duration.trim().split(" days? ");
		lDuration=sdf.parse("1970-01-01 "+dayAndTime[dayAndTime.length - 1]).getTime()
				+ (dayAndTime.length > 1 ? Long.parseLong(dayAndTime[0]) * 86400000L : 0);
		} catch(Exception e) {
			logger.debug(e);
		}
		// Returns 0 when parsing fails.
		return lDuration;
	}
	
	 /**
 	 * Read geo.conf
 	 *
 	 * @return the geo properties
 	 */
 	public static Properties readGCProperties () {
            
		    // The path is fixed. A missing file is logged at debug level only, and the null result
		    // makes the polling loop skip the cycle.
		    File file = new File("/opt/sysavio/geo.conf");
            if (!file.exists()) {
                    logger.debug("ERROR: Geo properties file (/opt/sysavio/geo.conf) doesn't exist.");
                    return null;
            }

            //load a properties file
            FileReader rd = null;
            // Loaded as key=value lines. PRIMARY_DOMAIN and SECONDARY_DOMAIN are the keys read
            // elsewhere in this class.
            Properties props = new Properties();
            try {
            		rd = new FileReader(file);
                    props.load(rd);
            } catch (Exception ex) {
                    logger.debug("ERROR: Could not read Geo properties file (/opt/sysavio/geo.conf). " + ex.getMessage());
                    // A read failure returns null, the same as a missing file.
                    return null;
            } finally {
                    // The reader is closed even after a failed load, and an error on close is
                    // ignored.
                    if (rd != null) {
                            try {
                               rd.close();
                            } catch (Exception e) {
                                    // ignore
                            }
                    }
            }
            // Reached only after a successful load.
            return props;
    }
	
	/**
	 * Sends an HTTP GET to the index's _search endpoint on port 9200 and reads the whole body. It
	 * then cuts out the text after the first lastSyncDate key with plain string splits rather than
	 * a JSON parser. If the key is absent, index [1] throws and the caller treats the node as
	 * never synced.
	 */
	private String getLastSyncDate(String server, String index) throws Exception {
		
         String url = "http://" + server + ":9200/"+index+"/_search";

		 URL obj = new URL(url);
		 // No timeout is set on this connection.
		 HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		 con.setRequestMethod("GET");

		 BufferedReader in = new BufferedReader(
		 new InputStreamReader(con.getInputStream()));
		 String inputLine;
		 StringBuffer response = new StringBuffer();

		 while ((inputLine = in.readLine()) != null) {
			 response.append(inputLine);
		 }
		 in.close();
		 String output = response.toString();
		 output = output.split("lastSyncDate\":\"")[1];
		 output = output.split("\"")[0];
		 // Replaces the character at index 10 with a space, so "YYYY-MM-DDThh:mm:ss..." becomes
		 // "YYYY-MM-DD hh:mm:ss...". sdfES ignores any text after the seconds.
		 String _output = output.substring(0, 10) + " "+ output.substring(11, output.length());
		return _output;
		 
	}

	/**
	 * Same request and extraction as getLastSyncDate, but for the lastGeoRsyncDate key. It is used
	 * both by getData and by getApplicationRecords.
	 */
	private String getLastGeoRsyncDate(String server, String index) throws Exception {

         String url = "http://" + server + ":9200/"+index+"/_search";

		 URL obj = new URL(url);
		 HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		 con.setRequestMethod("GET");

		 BufferedReader in = new BufferedReader(
		 new InputStreamReader(con.getInputStream()));
		 String inputLine;
		 StringBuffer response = new StringBuffer();

		 while ((inputLine = in.readLine()) != null) {
			 response.append(inputLine);
		 }
		 in.close();
		 String output = response.toString();
		 // Takes the value of the first lastGeoRsyncDate occurrence in the response body.
		 output = output.split("lastGeoRsyncDate\":\"")[1];
		 output = output.split("\"")[0];
		 String _output = output.substring(0, 10) + " "+ output.substring(11, output.length());
		return _output;
		 
	}
	
	/**
	 * Same request as the other two readers, but this key holds epoch milliseconds as text. The
	 * value is formatted in the JVM default zone, the same zone sdfES uses to parse it back.
	 */
	private String getLastHistoryGeoRsyncDate(String server, String index) throws Exception {

		
         String url = "http://" + server + ":9200/"+index+"/_search";

		 URL obj = new URL(url);
		 HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		 con.setRequestMethod("GET");

		 BufferedReader in = new BufferedReader(
		 new InputStreamReader(con.getInputStream()));
		 String inputLine;
		 StringBuffer response = new StringBuffer();

		 while ((inputLine = in.readLine()) != null) {
			 response.append(inputLine);
		 }
		 in.close();
		 String output = response.toString();
		 output = output.split("lastHistoryGeoRsyncDate\":\"")[1];
		 output = output.split("\"")[0];
		 Calendar calendar = Calendar.getInstance();
		 // Long.parseLong throws on non-numeric text, and the caller then uses the epoch date.
		 calendar.setTimeInMillis(Long.parseLong(output));
		 // A local formatter that shadows the UTC field sdf. It gets the calendar's default zone.
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 sdf.setTimeZone(calendar.getTimeZone());
		 String _output = sdf.format(calendar.getTime());
		 return _output;
	}

	
	/**
	 * Builds two records, content and work orders from lastSyncDate and work order history from
	 * lastHistoryGeoRsyncDate. Both are judged against the Elasticsearch fail and warn thresholds.
	 */
	public List<GeoRedundancyPortletRecord> getElasticSearchRecords() throws Exception {
		List<GeoRedundancyPortletRecord> records = new ArrayList<GeoRedundancyPortletRecord>();
		
		long lagMilliseconds = 0;
		Date lastSuccessfulSync = null;
		GeoRedundancyPortletRecord firstRecord = new GeoRedundancyPortletRecord();
	
				firstRecord.setMessage("message");
        		firstRecord.setNodeName("Elasticsearch (Content and Work Orders)");
        		// Level from the previous cycle, or 0 for a node seen for the first time. It only
        		// decides whether a warning is logged.
        		Integer currentStatus = 0;
        		
        		if(nodeMap.get(firstRecord.getNodeName()) != null) {
        			currentStatus = nodeMap.get(firstRecord.getNodeName()).getReplicationStatusLevel();
        		}else
        			currentStatus = 0;
        		
        		try {
			    	String esHost = getSettings().getElasticSearchHost();
			    	String strDate = getLastSyncDate(esHost, "lastsyncindex");
			        // Parsed in the default zone, so lag stays correct as long as the stored text
			        // is local time.
			        lastSuccessfulSync = sdfES.parse(strDate);
			    }
			    catch(Exception e) {
			    	// Any fetch or parse failure uses the epoch date, which makes the lag large
			    	// enough to mark the record Failed.
			    	lastSuccessfulSync = new Date(0);
			    	logger.debug(e);
			    }
				lagMilliseconds = (new Date()).getTime() - lastSuccessfulSync.getTime();
				// 1000 times the threshold is int arithmetic, exact up to 2147483 seconds. With a
				// fail threshold of 600, a lag of 700000 ms exceeds 600000 and the record is
				// Failed.
				if(lagMilliseconds > (1000 * getSettings().getThresholdSecondsFailEs())) {
				   firstRecord.setReplicationStatus("Failed");
				   firstRecord.setReplicationStatusLevel(2);
					// Now minus lag equals the last sync time, so this is when syncing stopped,
					// not when the check ran.
					firstRecord.setSyncFailureTime(new Date((new Date()).getTime() - lagMilliseconds));
					// Logs only on entry into Failed. A node that stays Failed logs nothing more.
					if(currentStatus != 2)
						logger.warn("Replication status for Elasticsearch is Failed");	
				}else if(lagMilliseconds > (1000 * getSettings().getThresholdSecondsWarnEs())) {
					firstRecord.setReplicationStatusLevel(1);
				   firstRecord.setReplicationStatus("Delayed");
					if(currentStatus != 1)
						logger.warn("Replication status for Elasticsearch is Delayed");		
				   }else{
						firstRecord.setReplicationStatusLevel(0);
					   firstRecord.setReplicationStatus("Successful");
				   }
				firstRecord.setLastSuccessfulSync(lastSuccessfulSync);     
				   records.add(firstRecord);
				   // Stored for the next cycle's comparison, replacing the previous record for
				   // this name.
				   nodeMap.put(firstRecord.getNodeName(), firstRecord);

		// Resets the shared locals so the second record cannot inherit values from the first.
		lagMilliseconds = 0;
		lastSuccessfulSync = null;
		GeoRedundancyPortletRecord secondRecord = new GeoRedundancyPortletRecord();
		secondRecord.setMessage("message");
		secondRecord.setNodeName("Elasticsearch (Work Order History)");
		currentStatus = 0;
        if(nodeMap.get(secondRecord.getNodeName()) != null) {
        	currentStatus = nodeMap.get(secondRecord.getNodeName()).getReplicationStatusLevel();
        }else
        	currentStatus = 0;
			  
        try {
		    	String esHost = getSettings().getElasticSearchHost();
		    	// Uses the same lastsyncindex but reads the epoch-millisecond history key.
		    	String strDate = getLastHistoryGeoRsyncDate(esHost, "lastsyncindex");
		         lastSuccessfulSync = sdfES.parse(strDate);
		    }
		    catch(Exception e) {
		    	lastSuccessfulSync = new Date(0);
			logger.debug(e);
		    }
			lagMilliseconds = (new Date()).getTime() - lastSuccessfulSync.getTime();
			if(lagMilliseconds > (1000 * getSettings().getThresholdSecondsFailEs())) {
			   secondRecord.setReplicationStatus("Failed");
			   secondRecord.setReplicationStatusLevel(2);
			   secondRecord.setSyncFailureTime(new Date((new Date()).getTime() - lagMilliseconds));
			    if(currentStatus != 2)
			    	logger.warn("Replication status for Elasticsearch is Failed");	
				
			}else if(lagMilliseconds > (1000 * getSettings().getThresholdSecondsWarnEs())) {
				secondRecord.setReplicationStatusLevel(1);
			   secondRecord.setReplicationStatus("Delayed");
			   if(currentStatus != 1)
				   logger.warn("Replication status for Elasticsearch is Delayed");	
			   }else{
					secondRecord.setReplicationStatusLevel(0);
				   secondRecord.setReplicationStatus("Successful");
			   }
			secondRecord.setLastSuccessfulSync(lastSuccessfulSync);     
			   records.add(secondRecord);
			   nodeMap.put(secondRecord.getNodeName(), secondRecord);

		   // Holds both records, in a fixed order: content first, then history.
		   return records;
	}
	
	/**
	 * Builds one Application record from lastGeoRsyncDate, judged against the application
	 * thresholds. The classification works the same way as the Elasticsearch records.
	 */
	public List<GeoRedundancyPortletRecord> getApplicationRecords() throws Exception {
		List<GeoRedundancyPortletRecord> records = new ArrayList<GeoRedundancyPortletRecord>();
		
		long lagMilliseconds = 0;
		Date lastSuccessfulGeoRsync = null;
	
				GeoRedundancyPortletRecord record = new GeoRedundancyPortletRecord();
	
				record.setMessage("message");
        		record.setNodeName("Application");
        		Integer currentStatus = 0;
        		
        		if(nodeMap.get(record.getNodeName()) != null) {
        			currentStatus = nodeMap.get(record.getNodeName()).getReplicationStatusLevel();
        		}
        		
        	    try {
        	    	 
				// Fetches the date again, even though getData has just checked it.
				lastSuccessfulGeoRsync = sdfES.parse(getLastGeoRsyncDate(getSettings().getElasticSearchHost(), "lastsyncindex"));
			    		   
			    }
			    catch(Exception e) {
			    	lastSuccessfulGeoRsync = new Date(0);
			    	logger.debug(e);
			    }
				
				// On fetch failure this is the full time since the epoch, so the record becomes
				// Failed.
				lagMilliseconds = (new Date()).getTime() - lastSuccessfulGeoRsync.getTime();
				if(lagMilliseconds > (1000 * getSettings().getThresholdSecondsFailApp())) {
				   record.setReplicationStatus("Failed");
				   record.setReplicationStatusLevel(2);
				   record.setSyncFailureTime(new Date((new Date()).getTime() - lagMilliseconds));
				    if(currentStatus != 2)
						logger.warn("Replication status for Application is Failed");	
				}else if(lagMilliseconds > (1000 * getSettings().getThresholdSecondsWarnApp())) {
					record.setReplicationStatusLevel(1);
				   record.setReplicationStatus("Delayed");
				   if(currentStatus != 1)
						logger.warn("Replication status for Application is Delayed");	
				   }else{
						record.setReplicationStatusLevel(0);
					   record.setReplicationStatus("Successful");
				   }
				record.setLastSuccessfulSync(lastSuccessfulGeoRsync);     
				   records.add(record);
				   nodeMap.put(record.getNodeName(), record);
				   
				   // Logged at warn level on every call, which means every polling cycle.
				   logger.warn("getApplicationRecords "+records.size());

		   return records;
	}
	
	/**
	 * Checks two database hosts per configured domain, edb1 and edb2, so up to four records. The
	 * list stays empty when geoProps is null or has neither domain.
	 */
	private List<GeoRedundancyPortletRecord> getDatabaseRecords() throws Exception {
		List<GeoRedundancyPortletRecord> records = new ArrayList<GeoRedundancyPortletRecord>();
		 
		 
		 ArrayList<String> list = new ArrayList<String>();
			
		if ( geoProps != null ) {
				 
		if((geoProps.getProperty("PRIMARY_DOMAIN") != null) ) {
		 	list.add("edb1." + geoProps.getProperty("PRIMARY_DOMAIN"));
			list.add("edb2." + geoProps.getProperty("PRIMARY_DOMAIN"));
		}
		if(geoProps.getProperty("SECONDARY_DOMAIN") != null) {
			list.add("edb1." + geoProps.getProperty("SECONDARY_DOMAIN"));
			list.add("edb2." + geoProps.getProperty("SECONDARY_DOMAIN")); 
		}
		 }
		// Reassigned for each host before use.
		Integer currentStatus = null;
		 
		for (String childIp: list) {
			GeoRedundancyPortletRecord record = new GeoRedundancyPortletRecord();
		
			
			record.setMessage("message");
			record.setNodeName("Database: "+childIp);
			
			// A node seen for the first time counts as level 0, so an initial Delayed or Failed is
			// logged.
			if(nodeMap.get(record.getNodeName()) != null) {
				currentStatus = nodeMap.get(record.getNodeName()).getReplicationStatusLevel();
			}
			else
				currentStatus = 0;
			try {
				String lagTime = getLagTime(childIp);
				// No rows means no record for this host and no nodeMap update, so its previous
				// entry stays.
				if(lagTime.isEmpty())
					continue;
					// "00:10:00.5" is cut at the dot to "00:10:00", which converts to 600000 ms.
					long lagMilliseconds = convertDurationToMilliseconds(lagTime.split("\\.")[0]);
					 // Database thresholds are in seconds. A zero lag from an unparsable duration
					 // lands in Successful.
					 if( lagMilliseconds > ( 1000 * getSettings().getThresholdSecondsFail())) {
						   record.setReplicationStatus("Failed");
						   record.setReplicationStatusLevel(2);
						   record.setSyncFailureTime(new Date((new Date()).getTime() - lagMilliseconds));
						 if(currentStatus != 2)
								logger.warn("Replication status for Database "+childIp+" is Failed");	
						  }else if(lagMilliseconds > ( 1000 * getSettings().getThresholdSecondsWarn())) {
							  	record.setReplicationStatusLevel(1);
						   		record.setReplicationStatus("Delayed");
						   		  if(currentStatus != 1)
						   			 logger.warn("Replication status for Database "+childIp+" is Delayed");		
						   }else{
							   
								record.setReplicationStatusLevel(0);
							   record.setReplicationStatus("Successful");
						   }
						   // Derived as now minus lag, so it is only as precise as the lag text.
						   record.setLastSuccessfulSync(new Date((new Date()).getTime() - lagMilliseconds));   
			} catch (Exception e) {
		
				// Any exception, including an unreachable host, gives Failed, with the failure
				// time set to now and the last sync set to the epoch.
				record.setReplicationStatus("Failed");
				record.setReplicationStatusLevel(2);
				record.setSyncFailureTime(new Date((new Date()).getTime()));
				record.setLastSuccessfulSync(new Date(0));
				 if(currentStatus != 2)
					logger.warn("Replication status for Database "+childIp+" is Failed");	
			}
			// Every host that reaches this point, whether it succeeded or failed, replaces its
			// previous entry.
			nodeMap.put(record.getNodeName(), record);
			records.add(record);
		}
		
		return records;
	}


	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public GeoRedundancyPortletData getData() {

		 // Each group is collected in its own try, so a failure drops only that group. Database
		 // records come first, then Elasticsearch, then Application.
		 List<GeoRedundancyPortletRecord> records = new ArrayList<GeoRedundancyPortletRecord>();
		 
		 try {
			 // Replaces the empty list. If this throws, the empty list is kept and later groups
			 // are still added.
			 records = getDatabaseRecords();
		 }catch (Exception e) {
			 e.printStackTrace();
		     logger.warn( e.getStackTrace());
		}
		 try {
		 records.addAll(getElasticSearchRecords());
		 }catch (Exception e) {
			 e.printStackTrace();
			 logger.warn(e.getStackTrace());
		}
		try {
			 // Application records are added only when lastGeoRsyncDate can be read and is
			 // non-empty. A missing key throws here, and the Application record is left out.
			 if(!getLastGeoRsyncDate(getSettings().getElasticSearchHost(), "lastsyncindex").isEmpty()) {
			 records.addAll(getApplicationRecords());
			 }  
				 }catch (Exception e) {
			e.printStackTrace();
				 logger.warn(e.getStackTrace());
		}

		// The snapshot keeps a reference to the current settings object. The next loadSettings
		// builds a new one rather than changing this one.
		GeoRedundancyPortletData data = new GeoRedundancyPortletData(records);
		
		data.setSettings(settings);
		return data;

	}

}
