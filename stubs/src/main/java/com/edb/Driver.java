// Stand-in for com.edb.Driver, the JDBC driver of EnterpriseDB Postgres Advanced Server (not on Maven Central), the
// database that the program's tools and admin UI data source name: takes jdbc:edb://HOST:PORT/DB URLs and hands them
// on to the PostgreSQL driver as jdbc:postgresql://HOST:PORT/DB. Of Advanced Server's Oracle-compatible syntax it
// handles, in the smallest working way, only what the program's SQL uses: SYSDATE, outside quoted literals, is sent
// to PostgreSQL as LOCALTIMESTAMP.
package com.edb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {

    private static final String PREFIX = "jdbc:edb:";

    private static final Pattern SYSDATE = Pattern.compile("(?i)\\bsysdate\\b");

    private static final Pattern SQL_METHODS = Pattern.compile("prepare.*|nativeSQL|execute.*|addBatch");

    private final java.sql.Driver postgres = new org.postgresql.Driver();

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static String toPostgres(String url) {
        return "jdbc:postgresql:" + url.substring(PREFIX.length());
    }

    static String toPostgresSql(String sql) {
        String[] parts = sql.split("'", -1);
        for (int i = 0; i < parts.length; i += 2) {
            parts[i] = SYSDATE.matcher(parts[i]).replaceAll("LOCALTIMESTAMP");
        }
        return String.join("'", parts);
    }

    /** The connection or statement with the SQL of its prepare, execute and batch calls made PostgreSQL's. */
    private static <T> T oracleCompatible(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.matcher(method.getName()).matches()) {
                args[0] = toPostgresSql((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                return method.getName().equals("createStatement") ? oracleCompatible(Statement.class, result) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? oracleCompatible(Connection.class, postgres.connect(toPostgres(url), info)) : null;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return postgres.getPropertyInfo(toPostgres(url), info);
    }

    @Override
    public int getMajorVersion() {
        return postgres.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return postgres.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
