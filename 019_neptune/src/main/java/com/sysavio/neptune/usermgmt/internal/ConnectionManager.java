package com.sysavio.neptune.usermgmt.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Hands out the current thread's connection to the data source bound at a JNDI name, so that
 * nested users of the same data source share one connection.
 */
public class ConnectionManager {

    private static final Logger logger = Logger.getLogger(ConnectionManager.class);

    /** The open connections of the thread, by data source name. */
    private static final ThreadLocal<Map<String, Connection>> CONNECTIONS = new ThreadLocal<Map<String, Connection>>() {
        @Override
        protected Map<String, Connection> initialValue() {
            return new HashMap<String, Connection>();
        }
    };

    private final String dataSourceName;

    /**
     * @param dataSourceName The JNDI name of the data source.
     */
    public ConnectionManager(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /**
     * @return True if the thread already holds an open connection to the data source.
     */
    public boolean isCurrentConnectionActive() {
        Connection connection = CONNECTIONS.get().get(dataSourceName);
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * @return The thread's connection to the data source, opened if needed.
     * @throws SQLException if the data source cannot be found or the connection cannot be opened.
     */
    public Connection getCurrentConnection() throws SQLException {
        if (isCurrentConnectionActive()) {
            return CONNECTIONS.get().get(dataSourceName);
        }
        DataSource dataSource;
        try {
            InitialContext context = new InitialContext();
            try {
                dataSource = (DataSource) context.lookup(dataSourceName);
            } finally {
                context.close();
            }
        } catch (NamingException e) {
            throw new SQLException("Data source " + dataSourceName + " not found", e);
        }
        Connection connection = dataSource.getConnection();
        CONNECTIONS.get().put(dataSourceName, connection);
        return connection;
    }

    /**
     * Closes the thread's connection to the data source, if open.
     */
    public void closeCurrentConnection() {
        Connection connection = CONNECTIONS.get().remove(dataSourceName);
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn("Failure closing the connection to " + dataSourceName, e);
            }
        }
    }

    /**
     * Closes the statement, if any.
     */
    public void closeSQLStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                logger.warn("Failure closing the statement.", e);
            }
        }
    }
}
