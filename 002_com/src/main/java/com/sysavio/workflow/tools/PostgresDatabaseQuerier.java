/*
 * Supplies the JDBC connection for DatabaseQuerier through a driver class loaded by name, always
 * to the database named ttv.
 */
package com.sysavio.workflow.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class PostgresDatabaseQuerier extends DatabaseQuerier {

    public PostgresDatabaseQuerier(String dbHost, String dbPort, String dbUser, String dbPwd) {
        super(dbHost, dbPort, dbUser, dbPwd);
    }

    @Override
    protected Connection getConnection() {
        Connection conn = null;
        String connectionString = "";
        try {
            Class.forName("com.edb.Driver");
            connectionString = "jdbc:edb://" + this.dbHost + ":" + this.dbPort + "/ttv";
            conn = DriverManager.getConnection(connectionString, this.dbUser, this.dbPwd);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return conn;
    }

}
