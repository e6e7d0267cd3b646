package com.evtario.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains methods to get and set
 * names/value pairs using JDBC.
 */

public class PropertyManager {
    public static final String UI_DATA_SOURCE = "java:/neptune/datasource";
    private static Log log = LogFactory.getLog(PropertyManager.class);
    private static PropertyManager instance;


    public static final String PROPERTIES_TABLE = "UI_PROPERTIES";
    public static final String VALUE_COLUMN = "VALUE";
    public static final String NAME_COLUMN = "NAME";

    // valid property names
    public static final String PASSWORD_LIFE_PROPERTY = "PASSWORD_LIFE";
    public static final String SESSION_TIMEOUT_PROPERTY = "SESSION_TIMEOUT";
    public static final String PAGE_SIZE_PROPERTY = "PAGE_SIZE";
    public static final String SITE_LOCATION_PROPERTY = "SITE_LOCATION";
    public static final String SHOW_USER_PROPERTY = "SHOW_USER";
    public static final String SHOW_DATE_PROPERTY = "SHOW_DATE";

    // default values for properties
    public static final int DEFAULT_PASSWORD_LIFE = 0;
    public static final int DEFAULT_SESSION_TIMEOUT = 30;
    public static final int DEFAULT_PAGE_SIZE = 10;
    public static final String DEFAULT_SITE_LOCATION = "Default Site Name";
    public static final String DEFAULT_SHOW_USER = "true";
    public static final String DEFAULT_SHOW_DATE = "true";


    private static DataSource dataSource;
    private PropertyManager() {
    }

    /**
     * The data source is looked up once and cached. A failed lookup returns null without caching,
     * so the next call retries. The JNDI name is the same as UI_DATA_SOURCE.
     */
    public static synchronized DataSource getUIDataSource() {
        if(dataSource == null) {
            try {
                Context envContext = new InitialContext();
                dataSource = (DataSource)envContext.lookup("java:/neptune/datasource");
            } catch(NamingException e) {
               log.warn("Unable to find data source using JNDI",e);
                return null;
            }
        }
        return dataSource;
    }

    public static synchronized PropertyManager getInstance() {
        if(instance == null) {
            instance = new PropertyManager();
        }
        return instance;
    }

    /**
     * gets the property with the given name and returns default value if property is not in database
     * the value returned is the first row found that matches the prameters
     */
    public int getInteger(String name, int defaultValue) {
        Integer value = null;
        try {
            value = getInteger(name);
        } catch(NumberFormatException ex) {
           log.error("Value for property " + name + " is not a parseable integer");

        }
        if(value == null)
            return defaultValue;
        else
            return value.intValue();
    }

    /**
     * gets the property with the given name and returns null if property is not in the database
     * the value returned is the first row found that matches the prameters
     */
    public Integer getInteger(String name) throws NumberFormatException {
        String value = getValue(name);
        if(value != null)
            return new Integer(value);
        else
            return null;
    }

    /**
     * returns String value stored in database for property with the given name
     * unless property is not in the database or is blank, then it returns defaultValue
     */
    public String getValue(String name, String defaultValue) {
        String value = getValue(name);
        // A value that is only whitespace counts as missing.
        if(value  == null || value.trim().equals(""))
            return defaultValue;
        else
           return value;
    }

    /**
     * returns the String vlaue stored in database for the property with the given name
     * or null if property name is not found
     */
    public String getValue(String name) {

            Connection conn = null;
            PreparedStatement ps = null;
            try
            {
                conn = PropertyManager.getUIDataSource().getConnection();
                ps = conn.prepareStatement ("select VALUE from  UI_PROPERTIES where NAME = ?");
                ps.setString(1, name);
                ResultSet rs = ps.executeQuery();
                // When several rows share the name, the first row returned wins.
                if( !rs.next()) {
                    return null;
                }
                return rs.getString(1);
            }
            catch(Exception ex)
            {
               log.error("Error getting value for property with name = " + name, ex);
               return null;
            }
            finally
            {
               // Closing the statement also closes its ResultSet.
               closeStatement(ps);
               closeConnection(conn);
            }
    }

  /**
   * sets the string value stored in the database for the property with the given name
   */
  public void setValue(String name, String value) {

      Connection conn = null;
      PreparedStatement ps = null;
      try
      {
          conn = PropertyManager.getUIDataSource().getConnection();
          conn.setAutoCommit(false);
          ps = conn.prepareStatement ("delete  from  UI_PROPERTIES where NAME = ?");
          ps.setString(1, name);
          ps.executeUpdate();
          closeStatement(ps);

          ps = conn.prepareStatement ("insert into UI_PROPERTIES values (?, ?)");
          ps.setString(1, name);
          ps.setString(2, value);
          int count = ps.executeUpdate();
          if ( count != 1)
          {
              log.error("Unable to set value for property with name = " + name);
          }
          else
          {
              conn.commit();
          }
      }
      catch(Exception ex)
      {
         log.error("Unable to set value for property with name = " + name, ex);
      }
      finally
      {
         closeStatement(ps);
         rollback(conn);
         closeConnection(conn);
      }
  }

	/**
	 * Undoes what was not committed and restores auto-commit before the connection is closed.
	 */
	private void rollback( Connection con )
	{
		if( con != null ) {
			try {
				con.rollback();
				con.setAutoCommit(true);
			}
			catch( SQLException e ) {
			}
		}
	}

	/**
	 * Close errors are ignored so cleanup in a finally block never throws.
	 */
	private void closeConnection( Connection con )
	{
		if( con != null ) {
			try {
	  		    con.close();
			}
			catch( SQLException e ) {
			}
		}
	}

	private void closeStatement( Statement statement ) {
		if( statement != null ) {
		  try {
			statement.close();
		  }
		  catch( SQLException e ) {

		  }
		}
  }

}
