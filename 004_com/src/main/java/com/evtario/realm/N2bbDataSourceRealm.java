/*
 * Authenticates users against a JDBC user table through the container's DataSource realm, then
 * adds account checks on top. authenticate opens one connection and lets the parent check the
 * password. On failure it passes the connection to handleInvalidLogin, which counts failures per
 * username in the static lockHash and sets the account's status to 0 when too many fall within
 * five minutes. On success it clears that count and rejects inactive accounts. If the stored
 * password is older than PASSWORD_LIFE days, it returns a principal named chpass_ plus the
 * username with the single role chpass.
 */
package com.evtario.realm;

import com.evtario.util.PropertyManager;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.catalina.ServerFactory;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.realm.DataSourceRealm;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class N2bbDataSourceRealm extends DataSourceRealm {
    static private Log authLog = LogFactory.getLog("authLog");

    /**
     * Holds the times of recent failed logins for one username in a fixed array of four slots,
     * oldest first; attempts is the number of filled slots.
     */
    class LoginBean {
        private long times[] = new long[4];
        private int attempts = 0;

        public LoginBean(long attemptTime) {
            addAttempt(attemptTime);
        }

        /**
         * Appends at index attempts; with the limits set in handleInvalidLogin, at most two times
         * are stored before the account is locked and the bean dropped.
         */
        synchronized public void addAttempt(long attemptTime) {
            times[attempts++] = attemptTime;
        }

        // prunes attempts that are older than our timePeriod
        // and returns the number of attempts within that
        // time period.
        synchronized public int getAttemptsWithinTimePeriod(long timePeriod) {
            authLog.debug("enter total attempts... " + attempts);
            authLog.debug("enter timePeriod... " + timePeriod);

            for (int i = 0; i < times.length; ++i) {
                authLog.debug("enter times " + times[i]);
            }

            // timePeriod is an absolute cutoff time in milliseconds, not a length. The loop walks
            // from the newest entry back, counting times at or after the cutoff. At the first
            // older entry it shifts the later entries to the front and sets attempts to the count,
            // dropping that entry and all before it. Example: times 100 and 400 with cutoff 300
            // counts 400, finds 100 older, moves 400 to slot 0, sets attempts to 1 and returns 1.
            // If no entry is older, the array is left unchanged.
            int attemptsInPeriod = 0;
            for (int i = attempts - 1; i >= 0; --i) {
                if (times[i] >= timePeriod) {
                    authLog.debug("attempt found within time period at pos... " +
                                  attemptsInPeriod);
                    ++attemptsInPeriod;
                } else {
                    int startShifting = i + 1;
                    int dest = 0;
                    for (int j = startShifting; j < times.length; ++j) {
                        times[dest++] = times[j];
                    }
                    attempts = attemptsInPeriod;
                    break;
                }
            }

            for (int i = 0; i < times.length; ++i) {
                authLog.debug("leave times " + times[i]);
            }
            authLog.debug("attemptsInPeriod... " + attemptsInPeriod);
            return attemptsInPeriod;
        }
    }

    /**
     * Failure history per username, shared by every instance of this realm because it is static;
     * Hashtable synchronizes each get, put and remove.
     */
    static private Hashtable lockHash = new Hashtable();

    public java.security.Principal authenticate(String username, String credentials) {
        authLog.debug("enter");
        // One connection serves every account check below, and close in finally releases it on
        // every path, including the early null return.
        Connection dbConnection = open();
        try {
            Principal principal = super.authenticate(username, credentials);

            if (null == principal) {
                handleInvalidLogin(username, dbConnection);
            } else {
                authLog.info("Got valid password for username... " + username);
                // A correct password resets the failure count, so failures only lock an account
                // when they come close together.
                lockHash.remove(username);

                // The status check runs only after the password passed; a locked account still
                // gets null, the same as a wrong password.
                if (isInactive(username, dbConnection)) {
                    authLog.warn("Unfortunately, username " + username + " is " +
                        "inactive.  " + "Login denied.");
                    return null;
                }

                // An expired password does not deny login: the caller gets a principal named
                // chpass_ plus the username with only the chpass role, which
                // ChangeExpiredPasswordAction strips back to the username.
                if (isPasswordExpired(dbConnection, username)) {
                    List roleList = Arrays.asList(new String[] {"chpass"});
                    return new GenericPrincipal(this, "chpass_" + username, "", roleList);
                }
            }
            return principal;
        } catch (SQLException e) {
            return null;
        } finally {
            close(dbConnection);
        }
    }

    private void handleInvalidLogin(String username, Connection dbConnection) throws SQLException {
        authLog.warn("login FAILED for user name... " + username);

        // The admin account is exempt from failure counting, so it is never locked this way.
        if (!"admin".equals(username)) {
            // add the login attempt.
            LoginBean lb = (LoginBean)lockHash.get(username);

            // attempts is how many earlier failures within attemptTimeout (five minutes in
            // milliseconds) trigger a lock. Trace: failures at 0, 1 and 2 minutes create the bean,
            // add a second time, then find 2 recent failures and set status 0. Failures at 0, 1
            // and 7 minutes instead prune both old times and record the new one.
            int attempts = 2;
            int attemptTimeout = 5 * 60000;

            if (null == lb) {
                authLog.debug("adding first attempt for user name... " + username);
                lb = new LoginBean(System.currentTimeMillis());
                lockHash.put(username, lb);
            } else if (lb.getAttemptsWithinTimePeriod(
                           System.currentTimeMillis() - attemptTimeout) >= attempts) {
                authLog.warn("setting user name inactive... " + username);
                // The bean is dropped once the status is set, so counting starts over if the
                // account is made active again.
                lockHash.remove(username);
                setInactive(dbConnection, username);
            } else {
                authLog.debug("adding attempt for user name... " + username);
                lb.addAttempt(System.currentTimeMillis());
            }
        }
    }

    protected synchronized boolean isPasswordExpired(Connection dbConnection, String username) throws SQLException {
        // PASSWORD_LIFE is read on each call with a default of 0, and any value of 0 or less turns
        // expiry off.
        int passwordLifeInDays = getPasswordLife();

        // password never expires
        if (passwordLifeInDays <= 0) {
            return false;
        }

        Timestamp passwordModifiedDate = getPasswordModifiedDate(dbConnection, username);

        // password was never set
        if (passwordModifiedDate == null) {
            // A missing date counts as expired; getPasswordModifiedDate also returns null when no
            // row matches or the query fails, so those cases also lead to the password-change
            // path.
            return true;
        }

        Calendar expirationDate = Calendar.getInstance();
        expirationDate.setTime(passwordModifiedDate);

        // Example: a password changed at noon on day 10 with a life of 90 days expires after noon
        // on day 100; after is strict, so that exact instant still counts as valid.
        expirationDate.add(Calendar.DAY_OF_YEAR, passwordLifeInDays);

        Date currentDate = new java.util.Date();

        return currentDate.after(expirationDate.getTime());
    }

    private int getPasswordLife() {
        return PropertyManager.getInstance().getInteger("PASSWORD_LIFE", 0 /*p_default*/);
    }

    private void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException ex) {}
        }
    }

    private Timestamp getPasswordModifiedDate(Connection dbConnection, String username) {
        // Table and column names come from the realm's configured userTable and userNameCol; only
        // the username is bound as a parameter.
        String sql =
            "select PASSWORD_MODIFIED_DATE " +
            " from " + userTable + " where " + userNameCol + " = ?";

        PreparedStatement pstmt = null;
        Timestamp passwordModifiedDate = null;
        ResultSet rs;

        try {
            pstmt = dbConnection.prepareStatement(sql);
            pstmt.setString(1, username);
            rs = pstmt.executeQuery();
            passwordModifiedDate = null;

            if (rs.next()) {
                passwordModifiedDate = rs.getTimestamp(1);
            }
        } catch (SQLException e) {
            authLog.error("Unable to get password modified date for " + username, e);
        } finally {
            // Closing the statement also closes its ResultSet under JDBC, so rs needs no close of
            // its own.
            closeStatement(pstmt);
        }

        return passwordModifiedDate;
    }

    protected boolean isInactive(String username, Connection dbConnection) throws SQLException {
        authLog.debug("enter user name... " + username);
        // !. look up the status, return.
        PreparedStatement pstmt = dbConnection.prepareStatement("select status from " + userTable +
                " where " + userNameCol + " = ?");
        try {
            pstmt.setString(1, username);
            ResultSet rs = pstmt.executeQuery();
            // A status of 0 marks the account inactive, the same value setInactive writes; any
            // other value is active.
            if (rs.next()) {
                int stat = rs.getInt(1);
                return (0 == stat);
            }
            authLog.warn("isInactive failed to find user.  Shouldn't happen!");
            // A username with no row is treated as inactive, which denies the login.
            return true;
        } finally {
            closeStatement(pstmt);
        }
    }

    /**
     * Writes status 0 for the username; nothing in this class sets it back.
     */
    protected synchronized void setInactive(Connection dbConnection, String username) throws SQLException {
        authLog.debug("enter user name... " + username);

        PreparedStatement stmt =
            dbConnection.prepareStatement("UPDATE " + userTable + " set status=0 " +
                                          " WHERE " + userNameCol + " = ?");
        try {
            stmt.setString(1, username);
            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
        }
        authLog.debug("leave");
    }

    protected Connection open() {
        // Ensure that we have a database connection
        try {
            StandardServer server = (StandardServer)ServerFactory.getServer();

            // Use the JNDI context and DataSource resource
            Context context = new InitialContext();
            // dataSourceName is the realm's configured JNDI name; any failure in the lookup or in
            // getting a connection is printed, and the method returns null.
            DataSource dataSource = (DataSource)context.lookup(dataSourceName);

            return dataSource.getConnection();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Accepts the null that open returns on failure and ignores errors on close.
     */
    protected void close(Connection dbConnection) {

        // Do nothing if the database connection is already closed
        if (dbConnection == null)
            return;

        // Close this database connection
        try {
            dbConnection.close();
        } catch (SQLException e) {
            ;
        } // Ignore
    }
}
