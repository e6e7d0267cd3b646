/*
 * Reads and writes named application settings kept as name/value rows in the UI_PROPERTIES table,
 * reached through a DataSource looked up by JNDI. A single shared instance comes from getInstance,
 * and the data source is cached in a static field after the first successful lookup. The typed
 * getters build on getValue, which returns null when the row is missing or on any error, so
 * callers fall back to their defaults. setValue replaces a row by deleting and inserting inside
 * one transaction.
 */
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
 * Manages properties for the application, and their values.
 *
 */
public class PropertyManager {
    /**
     * JNDI name under which the container provides the database holding the properties table.
     */
    public static final String UI_DATA_SOURCE = "java:/neptune/datasource";

	private static Log log = LogFactory.getLog(PropertyManager.class);
    
	private static PropertyManager instance;
	public static  final String  PROPERTIES_TABLE = "UI_PROPERTIES";
	public static  final String  VALUE_COLUMN     = "VALUE";
	public static  final String  NAME_COLUMN      = "NAME";
	public static  final String  PASSWORD_LIFE_PROPERTY          = "PASSWORD_LIFE";
	public static  final String  SESSION_TIMEOUT_PROPERTY        = "SESSION_TIMEOUT";
	public static  final String  PAGE_SIZE_PROPERTY              = "PAGE_SIZE";
	public static  final String  SITE_LOCATION_PROPERTY          = "SITE_LOCATION";          // site name to be displayed
	public static  final String  SHOW_USER_PROPERTY              = "SHOW_USER";              // Flag to decide whether to show user or not
	public static  final String  SHOW_DATE_PROPERTY              = "SHOW_DATE";              // Flag to decide whether to show date or not	
	
	/**
	 * Fallbacks for callers to pass to getInteger and getValue when a property is absent.
	 */
	public static final int DEFAULT_PASSWORD_LIFE          = 0;
	public static final int DEFAULT_SESSION_TIMEOUT        = 30;
	public static final int DEFAULT_PAGE_SIZE              = 10;
    public static final String DEFAULT_SITE_LOCATION       = "Default Site Name";        // default site name
    public static final String DEFAULT_SHOW_USER		   = "true";	 // default user to be shown on site name
    public static final String DEFAULT_SHOW_DATE		   = "true";	 // default date to be shown on site name

    private static DataSource dataSource;

	private PropertyManager() {
	}

    /**
     * Synchronized so that concurrent first calls do a single lookup; a failed lookup is not
     * cached and is retried on the next call.
     */
    public static synchronized DataSource getUIDataSource() {
        if (dataSource == null) {
            try {
                Context envContext = new InitialContext();
                dataSource = (DataSource) envContext.lookup(UI_DATA_SOURCE);
            } catch (NamingException e) {
                log.warn("Unable to find data source using JNDI", e);
                // With null here, getValue and setValue log the resulting NullPointerException.
                return null;
            }
        }
        return dataSource;
    }

	public static synchronized PropertyManager getInstance() {
		if (instance == null)
			instance = new PropertyManager();
		return instance;
	}

	/**
	 * Both a missing row and an unparseable value give defaultValue, e.g. a stored "abc" for
	 * PAGE_SIZE yields 10 when called with DEFAULT_PAGE_SIZE.
	 */
	public int getInteger(String name, int defaultValue) {
		Integer value = null;

		try {
			value = getInteger(name);
		} catch (NumberFormatException ex) {
			log.error("Value for property " + name + " is not a parseable integer");
		}

		if (value == null)
			return defaultValue;
		else
			return value.intValue();
	}

	/**
	 * Throws NumberFormatException for text such as " 12" with spaces, since new Integer does not
	 * trim.
	 */
	public Integer getInteger(String name) throws NumberFormatException {
		String value = getValue(name);

		if (value != null)
			return new Integer(value);
		else
			return null;
	}

	public String getValue(String name, String defaultValue) {
		String value = getValue(name);

		// Blank text such as "   " counts as unset here, unlike in getInteger.
		if (value == null || value.trim().equals(""))
			return defaultValue;
		else
			return value;
	}

    public String getValue(String name) {
        Connection conn = null;
        PreparedStatement ps = null;

        try {
            conn = getUIDataSource().getConnection();
            ps = conn.prepareStatement(
             	      "select " + VALUE_COLUMN + " from " + " " + PROPERTIES_TABLE + " where " + NAME_COLUMN + " = ?");
            ps.setString(1, name);

            ResultSet rs = ps.executeQuery();

            // Only the first matching row is read.
            if (!rs.next()) {
                return null;
            } else {
                return rs.getString(1);
            }
        } catch (Exception ex) {
            log.error("Error getting value for property with name = " + name, ex);
        }
        finally {
        	// Closing in finally frees the statement and then the connection whichever path the
        	// try took, including both early returns.
        	closeStatement(ps);
        	closeConnection(conn);
        }
        return null;
    }

    public void setValue(String name, String value) {
        Connection conn = null;
        PreparedStatement ps = null;

        try {
            conn = getUIDataSource().getConnection();
            conn.setAutoCommit(false);

            // Delete-then-insert replaces any existing rows for the name, so a committed property
            // has a single row.
            ps = conn.prepareStatement(
                     "delete " + " from " + " " + PROPERTIES_TABLE + " where " + NAME_COLUMN + " = ?");
            ps.setString(1, name);
            ps.executeUpdate();
            closeStatement(ps);

            ps = conn.prepareStatement(
                      "insert into " + PROPERTIES_TABLE + " values (?, ?)");
            ps.setString(1, name);
            ps.setString(2, value);
            
            int count = ps.executeUpdate();
            
            // Any count other than one skips the commit, and the rollback in finally then undoes
            // the delete as well.
            if (count != 1) {
            	log.error("Unable to set value for property with name = " + name);
            }
            else {
            	conn.commit();
            }
        } catch (Exception ex) {
        	log.error("Unable to set value for property with name = " + name, ex);
        }
        finally {
        	closeStatement(ps);
        	// After a successful commit this rollback finds nothing to undo.
        	rollback(conn);
        	closeConnection(conn);
        }
    }

	/**
	 * Undoes what was not committed and restores auto-commit before the connection is closed.
	 */
	private void rollback(Connection con){
		if (con != null){
			try	{
				con.rollback();
				con.setAutoCommit(true);
			}
			catch (SQLException e){
			}
		}
	}
    
	/**
	 * SQL errors on close are ignored so that cleanup in finally never throws.
	 */
	private void closeConnection(Connection con){
		if (con != null){
			try	{
				con.close();
			}
			catch (SQLException e){
			}
		}

	}
	private void closeStatement(final Statement statement){
		if (statement != null){
				try{
					statement.close();
				}
				catch(final SQLException e){
				}
		}
	}
}
