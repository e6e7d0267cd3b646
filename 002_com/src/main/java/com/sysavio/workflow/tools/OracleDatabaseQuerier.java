/*
 * Opens a JDBC connection to an Oracle database through the thin driver, using host, port and
 * credentials held by the inherited DatabaseQuerier.
 */
package com.sysavio.workflow.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class OracleDatabaseQuerier extends DatabaseQuerier {

	public OracleDatabaseQuerier(String dbHost, String dbUser, String dbPwd) {
		// Oracle's standard listener port.
		super(dbHost, "1521", dbUser, dbPwd);
	}

	@Override
	protected Connection getConnection() {
		Connection conn = null;
		String connectionString = "";
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			connectionString = "jdbc:oracle:thin:@" + dbHost + ":" + dbPort + ":ttv";

			conn = DriverManager.getConnection(connectionString, dbUser, dbPwd);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return conn;
	}

}
