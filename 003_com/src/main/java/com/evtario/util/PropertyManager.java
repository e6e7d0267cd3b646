/*
 * Reads and writes name/value settings stored in the UI_PROPERTIES table. It reaches the database
 * through a DataSource looked up by JNDI name and cached after the first success. Each read or
 * write opens its own connection and closes it in a finally block. Reads return null for a missing
 * row or any error, and the typed and defaulting getters fall back on that null. A write replaces
 * a row by a delete followed by an insert in one transaction.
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

public class PropertyManager {

	/**
	 * JNDI name that getUIDataSource looks up.
	 */
	public final static String UI_DATA_SOURCE = "java:/uiDataSource";

	private static Log log = LogFactory.getLog(PropertyManager.class);

	private static PropertyManager instance;

	public final static String PROPERTIES_TABLE = "UI_PROPERTIES";

	public final static String VALUE_COLUMN = "VALUE";

	public final static String NAME_COLUMN = "NAME";

	public final static String PASSWORD_LIFE_PROPERTY = "PASSWORD_LIFE";

	public final static String SESSION_TIMEOUT_PROPERTY = "SESSION_TIMEOUT";

	public final static String PAGE_SIZE_PROPERTY = "PAGE_SIZE";

	public final static String SITE_LOCATION_PROPERTY = "SITE_LOCATION";

	public final static String SHOW_USER_PROPERTY = "SHOW_USER";

	public final static String SHOW_DATE_PROPERTY = "SHOW_DATE";

	public final static int DEFAULT_PASSWORD_LIFE = 0;

	public final static int DEFAULT_SESSION_TIMEOUT = 30;

	public final static int DEFAULT_PAGE_SIZE = 10;

	public final static String DEFAULT_SITE_LOCATION = "Default Site Name";

	public final static String DEFAULT_SHOW_USER = "true";

	public final static String DEFAULT_SHOW_DATE = "true";

	private static DataSource dataSource;

	private PropertyManager() {
		super();
	}

	/**
	 * Obtain reference to UI Data Source.
	 */
	public static synchronized DataSource getUIDataSource() {
		// A failed lookup returns null without caching anything, so a later call tries the lookup
		// again.
		if (dataSource == null) {
			try {
				Context envContext = new InitialContext();
				dataSource = (DataSource) envContext.lookup(UI_DATA_SOURCE);
			} catch (NamingException e) {
				log.warn("Unable to find data source using JNDI", e);
				return null;
			}
		}
		return dataSource;
	}

	public static synchronized PropertyManager getInstance() {
		if (instance == null) {
			instance = new PropertyManager();
		}
		return instance;
	}

	/**
	 * Unset or unparseable values give the default. For example, a stored "abc" makes getInteger
	 * throw NumberFormatException, which is logged here and returns defaultValue. A blank value
	 * gives the default the same way.
	 */
	public int getInteger(String name, int defaultValue) {
		Integer value = null;
		try {
			value = getInteger(name);
		} catch (NumberFormatException ex) {
			log.error("Value for property " + name + " is not a parseable integer");
		}
		if (value == null) {
			return defaultValue;
		} else {
			return value.intValue();
		}
	}

	/**
	 * Returns null when getValue finds nothing. A stored value that is not an integer throws
	 * NumberFormatException to the caller.
	 */
	public Integer getInteger(String name) throws NumberFormatException {
		String value = getValue(name);
		if (value != null) {
			return new Integer(value);
		} else {
			return null;
		}
	}

	public String getValue(String name, String defaultValue) {
		String value = getValue(name);
		// A blank value counts as unset. For example, "  " returns defaultValue.
		if (value == null || value.trim().equals("")) {
			return defaultValue;
		} else {
			return value;
		}
	}

	public String getValue(String name) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			// Any failure here, including a data source that was not found, is caught below and
			// returns null, the same result as a missing row.
			conn = getUIDataSource().getConnection();
			ps = conn.prepareStatement("select " + VALUE_COLUMN + " from  " + PROPERTIES_TABLE + " where " + NAME_COLUMN + " = ?");
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			} else {
				return null;
			}
		} catch (Exception ex) {
			log.error("Error getting value for property with name = " + name, ex);
			return null;
		} finally {
			closeStatement(ps);
			closeConnection(conn);
		}
	}

	public void setValue(String name, String value) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getUIDataSource().getConnection();
			// Auto-commit is turned off so the delete and insert commit together or not at all.
			conn.setAutoCommit(false);
			ps = conn.prepareStatement("delete  from  " + PROPERTIES_TABLE + " where " + NAME_COLUMN + " = ?");
			ps.setString(1, name);
			ps.executeUpdate();
			closeStatement(ps);
			ps = conn.prepareStatement("insert into " + PROPERTIES_TABLE + " values (?, ?)");
			ps.setString(1, name);
			ps.setString(2, value);
			int count = ps.executeUpdate();
			// Commits only when exactly one row was inserted. Otherwise the rollback in finally
			// also undoes the delete.
			if (count != 1) {
				log.error("Unable to set value for property with name = " + name);
			} else {
				conn.commit();
			}
		} catch (Exception ex) {
			log.error("Unable to set value for property with name = " + name, ex);
		} finally {
			closeStatement(ps);
			// Runs even after a commit; there it undoes nothing, and it still restores auto-commit
			// before the connection is closed.
			rollback(conn);
			closeConnection(conn);
		}
	}

	/**
	 * Undoes what was not committed and restores auto-commit before the connection is closed.
	 */
	private void rollback(Connection con) {
		if (con != null) {
			try {
				con.rollback();
				con.setAutoCommit(true);
			} catch (SQLException e) {
			}
		}
	}

	private void closeConnection(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				//consume exception
			}
		}
	}

	private void closeStatement(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				//consume exception
			}
		}
	}
}
