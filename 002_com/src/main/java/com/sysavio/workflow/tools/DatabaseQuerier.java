package com.sysavio.workflow.tools;

import com.sysavio.workflow.core.CMSServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public abstract class DatabaseQuerier {
    private static Logger logger = org.apache.log4j.Logger.getLogger(DatabaseQuerier.class);
    protected String dbHost;
    protected String dbUser;
    protected String dbPwd;
    protected String dbPort;

    protected static String POSTGRES_PORT = "5432";

    public DatabaseQuerier(String dbHost, String dbPort, String dbUser, String dbPwd) {
        this.dbHost = dbHost;
        this.dbUser = dbUser;
        this.dbPwd = dbPwd;
        this.dbPort = dbPort;
    }

    /**
     * This always builds a Postgres querier on port 5432, whatever port the server configuration
     * holds.
     */
    public final static DatabaseQuerier getQuerier(CMSServer server) {
        return new PostgresDatabaseQuerier(server.getDbIpAddr(), POSTGRES_PORT, server.getDbSrvUser(), server.getDbSrvPassword());
    }

    public ResultSet query(String sql) {
        try (Connection conn = this.getConnection()) {
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            return rs;

        } catch (SQLException e) {
            // SQL errors are only logged, and null is returned, so callers must check for null.
            logger.error("error occurs while access the database! " + e);
            return null;
        }
    }

    /**
     * Implementations return a new connection, which query closes when it returns.
     */
    protected abstract Connection getConnection();
}
