/*
 * Runs one SQL statement against a database and hands back its rows detached from the connection.
 * Subclasses supply only getConnection; query opens that connection, copies the result into a
 * CachedRowSet and closes it. getQuerier builds the concrete querier from a server's database
 * address and credentials.
 */
package com.sysavio.workflow.tools;

import com.sysavio.workflow.core.CMSServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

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
     * Always returns the PostgresDatabaseQuerier subclass; host, user and password come from the
     * server, while the port is always POSTGRES_PORT.
     */
    public final static DatabaseQuerier getQuerier(CMSServer server) {
        return new PostgresDatabaseQuerier(server.getDbIpAddr(), POSTGRES_PORT, server.getDbSrvUser(), server.getDbSrvPassword());
    }

    public ResultSet query(String sql) {
        try (Connection conn = this.getConnection()) {
            Statement stmt = conn.createStatement();
            // The rows are copied out before the connection closes, so the caller can still read them.
            CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
            rs.populate(stmt.executeQuery(sql));
            return rs;

        } catch (SQLException e) {
            // Any SQLException, whether from executing or from copying the rows, is logged and
            // becomes a null result, so callers must check for null before reading rows.
            logger.error("error occurs while access the database! " + e);
            return null;
        }
    }

    /**
     * Implementations return a new connection, which query closes once the rows are copied.
     */
    protected abstract Connection getConnection();
}
