/*
 * Answers a request for one user preference by reading that user's XML properties file under a
 * preferences root directory and returning the value in an acknowledgement response. send takes
 * the user from the request and the key from the parameters, then getPreference loads the user's
 * properties and looks up the key. getRootDirectory picks the root from a system property, then
 * the dispatcher configuration, then a fixed default. A missing root, a missing file or a file
 * that resolves outside the root gives empty properties, so the returned value is null rather than
 * an error.
 */
package com.sysavio.workflow.device.utilities;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class GetPreference extends AbstractMessageDispatcher {
  protected static final String WORKFLOW_DIR = "workflow";
  protected static final String DEFAULT_LOCATION = "/opt/sysavio/cms";
  protected static final String USER = "user";
  protected static final String KEY = "key";
  protected static final String VALUE = "value";
  protected static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";
  protected static final String SYSTEM_USER = "system";
  protected static final String PREFERENCES_FOLDER = "preferences";
  
  private static final Logger logger = Logger.getLogger( GetPreference.class );
  
  public GetPreference( IDispatcherConfiguration conf, IDestination destination )
  {
    super( conf, destination );
  }
  
  @Override
  protected WorkflowMessage send( ) throws Exception
  {
    WorkflowMessage response = createAckResponse( );
    String user = getRequest().getValue( USER );
    String key = getParameter( KEY );
    logger.debug( "User " + user + ", key " + key );
    response.putValue( VALUE, getPreference(user, key ) );

    return response;
  }
  
  protected String getPreference(String user, String key)
  throws IOException {
    return getPreferences( user ).getProperty( key );
  }
 
  protected Properties getPreferences(String user)
  throws IOException {
    File dir = getRootDirectory( );
    logger.debug( "Root directory " + dir.getAbsolutePath() );
    
    if ( !dir.exists() )
      return new Properties();
    
    // With a null or empty user, the "system" user's file is read, so an empty user reads
    // system.xml.
    if ( user == null || user.isEmpty() )
      user = SYSTEM_USER;

    File file = new File( dir, user + ".xml");
    
    // A user such as "../other" names a file outside dir; that file and files that do not exist
    // both give empty Properties.
    if ( !isWithin( dir, file ) || !file.exists() )
      return new Properties();
    
    logger.debug( "Preference file " + file.getAbsolutePath() );

    return getPreferences( file );
  }

  private static boolean isWithin( File dir, File file )
  throws IOException {
    String base = dir.getCanonicalPath();
    // Without the trailing separator, a root of "/opt/p" would also accept "/opt/pX/u.xml",
    // because that path starts with "/opt/p".
    if ( !base.endsWith( File.separator ) )
      base = base + File.separator;
    return file.getCanonicalPath().startsWith( base );
  }

  protected Properties getPreferences( File preferencesFile )
  throws IOException {
    Properties preferences = new Properties();
    InputStream stream = null;
    try {
      stream = new BufferedInputStream(new FileInputStream(preferencesFile));
      // Malformed XML makes loadFromXML throw an IOException, which leaves this method after the
      // stream is closed.
      preferences.loadFromXML( stream );
    } finally {
      try {
        if ( stream != null )
          stream.close();
      } catch( IOException ignore) {
      }
    }

    return preferences;
  }
  
  /**
   * Tries the system property, then the dispatcher configuration, then the default. For example,
   * "/opt/sysavio/cms" gives "/opt/sysavio/cms/workflow/preferences".
   */
  protected File getRootDirectory() {
    String directory = System.getProperty( PRODUCT_DIR );

    if ( directory == null )
     directory = getConfiguration().getParameterValue( PRODUCT_DIR );
    
    if ( directory == null )
      directory = DEFAULT_LOCATION;
    
    directory = directory + File.separator + WORKFLOW_DIR;
    
    return new File( directory, PREFERENCES_FOLDER);
  }
}
