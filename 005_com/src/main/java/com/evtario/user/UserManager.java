/*
 * Manages application users across the USER_DATA profile table and the USERS_REALM and
 * USER_BIGROLE tables, with account creation, deletion and status toggling routed through
 * SecurityManager. Each public method opens its own connection from the UI data source, and writes
 * that span tables turn off auto-commit so they commit or roll back together. Adding or activating
 * a user is gated by a seat limit from LicenseManager, compared against the count of STATUS=1
 * rows, and init trims active users down to that limit. Failures reach callers as N2bbException
 * carrying a message key.
 */
package com.evtario.user;

import com.evtario.security.SecurityManager;
import com.evtario.security.UserSecurityData;
import com.evtario.util.DigestUtil;
import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.PropertyManager;
import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.core.licensing.LicenseManager;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Provides user management functionality. Uses JDBC for direct
 * database access.
 */

public class UserManager {
    private static final Logger n2bbLog = Logger.getLogger(UserManager.class);

    /**
     * Key under which LicenseManager holds the seat limit as a string.
     */
    private static final String SEAT_LICENSE = "seatLicense";

    /**
     * Lazily created single instance; the class keeps no other state, so every call works only on
     * the connection it opens itself.
     */
    private static UserManager instance;

    /**
     * default constructor
     */
    private UserManager() {

    } // UserManager

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }

        return instance;
    }

    /**
     * @return java.util.Vector - collection of UserBean objects
     * @throws N2bbException
     */
    public Vector listUsers() throws N2bbException {
        // Builds one UserBean per USER_DATA row, filling status and role from SecurityManager; the
        // result is empty, not null, when the table has no rows.
        n2bbLog.debug("enter");

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        UserBean userBean = null;

        Vector usersVector = new Vector();

        try {
            con = getDataSource().getConnection();
            if (con == null) {
                throw new N2bbException(
                        "error.userManager.databaseNoConnection");
            }

            stmt = con.createStatement();

            String query = "Select * from user_data";
            rs = stmt.executeQuery(query);

            while (rs.next()) {
                userBean = new UserBean();

                // Columns are read by position, so this depends on USER_DATA listing user name,
                // first name, last name, email and phone as its first five columns.
                userBean.setUserName(rs.getString(1));
                userBean.setFirstName(rs.getString(2));
                userBean.setLastName(rs.getString(3));
                userBean.setEmail(rs.getString(4));
                userBean.setPhone(rs.getString(5));

                UserSecurityData userSecurityData = null;

                try {
                    userSecurityData = SecurityManager.getInstance()
                            .getUserSecurityData(userBean.getUserName());

                    userBean.setStatus(userSecurityData.getStatus());
                    userBean.setRoleName(userSecurityData.getRole());

                } catch (N2bbException ex2) {
                    n2bbLog
                            .error("failed to retrieve user framework data... "
                                    + userBean.getUserName(), ex2);

                    userBean.setStatus("undetermined");
                    userBean.setRoleName("undetermined");

                } // end catch ( N2bbException ex2 )

                usersVector.add(userBean);

            } // end while ( rs.next () )

            n2bbLog.debug("users found... " + usersVector.size());

            return usersVector;

        } // end try

        catch (N2bbException bm) {
            throw bm;

        } // end catch( N2bbException bm )

        catch (SQLException sqlEx) {
            n2bbLog.error("SQLException - message... " + sqlEx.getMessage(),
                    sqlEx);

            throw new N2bbException("error.userManager.databaseAccessError");

        } // end catch ( SQLException sqlEx )

        catch (Exception ex) {
            n2bbLog.error(ex.getMessage(), ex);
            throw new N2bbException("error.other");

        } // end catch ( Exception ex )

        finally {
            this.closeStatement(stmt);
            this.closeConnection(con);

        } // end finally

    } // listUsers

    /**
     * @return javax.sql.DataSource - the UI datasource
     */
    private DataSource getDataSource() {
        // Looked up on every call rather than cached in this class.
        return PropertyManager.getUIDataSource();

    } // getDataSource

    public void saveUser(UserBean user) throws N2bbException {
        n2bbLog.debug("enter user... " + user.getUserName());

        // The seat check runs first, through its own connection, and applies whatever status the
        // new user has. With a limit of 10 and 10 active users, 10 < 10 is false and the save is
        // refused.
        if (!seatLicenseAvailable()) {
            throw new N2bbException("error.userManager.noAvailableLicense");
        }

        Connection con = null;
        PreparedStatement pstmt = null;

        try {

            // Duplicate names are rejected before any connection or transaction is opened here.
            if (SecurityManager.getInstance().userExists(user.getUserName())) {
                n2bbLog.warn("user already exists... " + user.getUserName());

                throw new N2bbException("error.userManager.duplicateUserName");
            }

            con = getDataSource().getConnection();
            if (con == null) {
                throw new N2bbException(
                        "error.userManager.databaseNoConnection");
            }

            try {
                // Auto-commit is off so the account created by SecurityManager and the USER_DATA
                // insert below land or fail together.
                con.setAutoCommit(false);

                // Only a masked placeholder is logged, never the password itself.
                n2bbLog.debug("getPassword... ********");

                // Given the same connection, so whatever it writes through it joins this
                // transaction and is covered by the rollback below.
                SecurityManager.getInstance().createUser(user.getUserName(),
                        user.getPassword(), user.getStatus(),
                        user.getRoleName(), con);

                pstmt = con
                        .prepareStatement("insert into USER_DATA (USER_NAME,FIRSTNAME,LASTNAME,EMAIL,PHONE,EMPLOYEEID,DEPARTMENT,LOCATION,EXTENSION) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
                pstmt.setString(1, user.getUserName());
                pstmt.setString(2, user.getFirstName());
                pstmt.setString(3, user.getLastName());
                pstmt.setString(4, user.getEmail());
                pstmt.setString(5, user.getPhone());
                pstmt.setString(6, user.getEmployeeId());
                pstmt.setString(7, user.getDepartment());
                pstmt.setString(8, user.getLocation());
                pstmt.setString(9, user.getExtn());

                pstmt.executeUpdate();
                pstmt.close();

                // Auto-commit is restored on both the commit and rollback paths because the
                // connection is closed and may be handed out again.
                con.commit();
                con.setAutoCommit(true);

            } // end try

            catch (N2bbException bm) {
                // Rolls back the account creation when the insert or SecurityManager fails, then
                // rethrows the original key.
                con.rollback();
                con.setAutoCommit(true);

                throw bm;

            } // end catch ( N2bbException bm )

            catch (Exception ex) {
                n2bbLog.error(ex.getMessage(), ex);

                con.rollback();
                con.setAutoCommit(true);
                throw new N2bbException("error.other");

            } // end catch ( Exception ex )

        } // end try

        catch (N2bbException bm) {
            throw bm;

        } // end catch( N2bbException bm )

        catch (SQLException sqlEx) {
            n2bbLog.error("SQLException - message... " + sqlEx.getMessage(),
                    sqlEx);

            throw new N2bbException("error.userManager.databaseAccessError");

        } // end catch ( SQLException sqlEx )

        catch (Exception ex) {
            n2bbLog.error(ex.getMessage(), ex);
            throw new N2bbException("error.other");

        } // end catch ( Exception ex )

        finally {
            this.closeStatement(pstmt);
            this.closeConnection(con);

        } // end finally

    } // saveUser

    /**
     * checks if the current active user count < license
     * 
     */
    private boolean seatLicenseAvailable() throws N2bbException {
        // Counts active users before reading the limit; a license that cannot be read becomes the
        // cannotReadLicense key.
        int activeUserCount = getNumOfActiveUsers();

        int seatLicense = 0;
        try {
            seatLicense = getNumOfSeatLicenses();
        } catch (InvalidLicenseException e) {
            throw new N2bbException("error.userManager.cannotReadLicense");
        }

        // Strict less-than: the limit is the maximum number of active users, so a limit of 0
        // allows none, and an unset limit (Integer.MAX_VALUE) always allows one more in practice.
        return (activeUserCount < seatLicense);
    } // seatLicenseAvailable

    public void deleteUser(String userName) throws N2bbException {
        // Removes the user's USER_DATA row and, on the same connection, the framework user record,
        // committing both or neither. A name with no row deletes nothing and does not fail on that
        // account.
        n2bbLog.debug("enter user... " + userName);

        Connection con = null;
        PreparedStatement pstmt = null;

        try {
            con = getDataSource().getConnection();
            if (con == null) {
                throw new N2bbException(
                        "error.userManager.databaseNoConnection");
            }

            try {
                // The profile row is deleted before SecurityManager runs; if SecurityManager
                // throws, the rollback restores that row as well.
                con.setAutoCommit(false);

                pstmt = con
                        .prepareStatement("delete from user_data where user_name = ?");
                pstmt.setString(1, userName);

                pstmt.executeUpdate();
                pstmt.close();

                // now process the User from the framework database
                SecurityManager.getInstance().deleteUser(userName, con);

                con.commit();
                con.setAutoCommit(true);

            } // end try

            catch (N2bbException bm) {
                con.rollback();
                con.setAutoCommit(true);

                throw bm;

            } // end catch ( N2bbException bm )

            catch (Exception ex) {
                n2bbLog.error(ex.getMessage(), ex);

                con.rollback();
                con.setAutoCommit(true);
                throw new N2bbException("error.other");

            } // end catch ( Exception ex )

        } // end try

        catch (N2bbException bm) {
            throw bm;

        } // end catch( N2bbException bm )

        catch (SQLException sqlEx) {
            n2bbLog.error("SQLException - message... " + sqlEx.getMessage(),
                    sqlEx);

            throw new N2bbException("error.userManager.databaseAccessError");

        } // end catch ( SQLException sqlEx )

        catch (Exception ex) {
            n2bbLog.error(ex.getMessage(), ex);
            throw new N2bbException("error.other");

        } // end catch ( Exception ex )

        finally {
            this.closeStatement(pstmt);
            this.closeConnection(con);

        } // end finally

    } // deleteUser

    public UserBean getUser(String userName) throws N2bbException {
        // Returns an empty UserBean rather than null when the name is unknown, so callers must
        // check its fields to detect a missing user.
        n2bbLog.debug("enter user... " + userName);

        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        UserBean userBean = new UserBean();

        try {
            con = getDataSource().getConnection();
            if (con == null) {
                throw new N2bbException(
                        "error.userManager.databaseNoConnection");
            }

            // Unlike listUsers, columns are read by name here, and a failed security lookup fails
            // the whole call instead of marking the user "undetermined".
            String query = "select USER_NAME,FIRSTNAME,LASTNAME,EMAIL,PHONE,EMPLOYEEID,DEPARTMENT,LOCATION,EXTENSION from user_data where user_name=?";

            pstmt = con.prepareStatement(query);
            pstmt.setString(1, userName);

            rs = pstmt.executeQuery();

            if (rs.next()) {
                userBean.setUserName(rs.getString("USER_NAME"));
                userBean.setFirstName(rs.getString("FIRSTNAME"));
                userBean.setLastName(rs.getString("LASTNAME"));
                userBean.setEmail(rs.getString("EMAIL"));
                userBean.setPhone(rs.getString("PHONE"));
                userBean.setEmployeeId(rs.getString("EMPLOYEEID"));
                userBean.setDepartment(rs.getString("DEPARTMENT"));
                userBean.setLocation(rs.getString("LOCATION"));
                userBean.setExtn(rs.getString("EXTENSION"));

                UserSecurityData userSecurityData = SecurityManager
                        .getInstance().getUserSecurityData(userName);

                userBean.setStatus(userSecurityData.getStatus());
                userBean.setRoleName(userSecurityData.getRole());

            } // end if ( rs.next() )

            else {
                n2bbLog.debug("user not found");

            } // end else

            return userBean;

        } // end try

        catch (N2bbException bm) {
            throw bm;

        } // end catch( N2bbException bm )

        catch (SQLException sqlEx) {
            n2bbLog.error("SQLException - message... " + sqlEx.getMessage(),
                    sqlEx);

            throw new N2bbException("error.userManager.databaseAccessError");

        } // end catch ( SQLException sqlEx )

        catch (Exception ex) {
            n2bbLog.error(ex.getMessage(), ex);

            throw new N2bbException("error.other");

        } // end catch ( Exception ex )

        finally {
            this.closeStatement(pstmt);
            this.closeConnection(con);

        } // end finally

    } // getUser

    public void updateUser(UserBean user, boolean passwordModified)
            throws N2bbException {
        // Validates the requested status change against the stored one, then rewrites realm status
        // (and optionally the password), role and profile in one transaction.
        n2bbLog.debug("enter user... " + user.getUserName());
        n2bbLog.debug("change password... " + passwordModified);

        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            con = getDataSource().getConnection();
            if (con == null) {
                throw new N2bbException(
                        "error.userManager.databaseNoConnection");
            }

            // Reads the stored status: 0 means inactive and 1 means active. When no realm row
            // exists, neither check below runs.
            pstmt = con
                    .prepareStatement("select status from users_realm where USER_NAME=?");
            pstmt.setString(1, user.getUserName());
            rs = pstmt.executeQuery();

            if (rs.next()) {
                int dbStatus = rs.getInt(1);
                // Only a change from inactive to active needs a seat; "Active" and "A" are
                // accepted in any case. A null status throws here and is reported as error.other.
                if (dbStatus == 0
                        && (user.getStatus().equalsIgnoreCase("Active") || user
                                .getStatus().equalsIgnoreCase("A"))) {
                    // activating a user needs a free seat license
                    if (!seatLicenseAvailable()) {
                        throw new N2bbException(
                                "error.userManager.noAvailableLicense");
                    }

                }

                else if (dbStatus == 1
                        && (user.getStatus().equalsIgnoreCase("Inactive") || user
                                .getStatus().equalsIgnoreCase("I"))) {
                    // make sure all resources associated with the users
                    // set to offline

                    ResourceManagement rmService = ServiceRegistry
                            .getDefault().lookup(ResourceManagement.class);
                    Resource resource = rmService.getResourceByUser(user
                            .getUserName());
                    if (resource != null) {

                        // Deactivation is allowed only when the user's resource is
                        // administratively OFFLINE and operationally INVALID, INACTIVE or OFFLINE;
                        // any other combination raises unChangedUser. A user with no resource
                        // passes.
                        if (resource.getAdministrationState() != ResourceState.OFFLINE
                                || (resource.getOperationalState() != ResourceState.INVALID
                                        && resource.getOperationalState() != ResourceState.INACTIVE && resource
                                        .getOperationalState() != ResourceState.OFFLINE)) {
                            throw new N2bbException(
                                    "error.userManager.unChangedUser");
                        }

                    } // end if (resource!=null)
                } // end if (dbStatus == 1 && user.getStatus().equalsIgnoreCase("I"))
            } // end if ( rs.next() )
            // The lookup statement is closed here because the pstmt variable is reused for every
            // update below.
            rs.close();
            pstmt.close();

            try {
                con.setAutoCommit(false);

                // Any status other than "Active" or "A" in any case, including "Inactive", "I" or
                // an unknown value, is stored as 0, so for example "Suspended" deactivates the
                // user.
                int iStatus = 0;

                if (user.getStatus().equalsIgnoreCase("Active")
                        || user.getStatus().equalsIgnoreCase("A")) {
                    iStatus = 1;
                }

                if (passwordModified) {
                    pstmt = con
                            .prepareStatement("update USERS_REALM set USER_PASS=?,PASSWORD_MODIFIED_DATE=sysdate,STATUS=?,UPDATEDATE=sysdate where USER_NAME=?");
                    // The new password is stored as a SHA digest, and its change date is updated
                    // together with status.
                    pstmt.setString(1, DigestUtil.Digest(user.getPassword(),
                            "SHA"));
                    pstmt.setInt(2, iStatus);
                    pstmt.setString(3, user.getUserName());

                } // end if ( passwordModified )

                else {
                    pstmt = con
                            .prepareStatement("UPDATE USERS_REALM SET STATUS=?,UPDATEDATE=SYSDATE WHERE USER_NAME=?");
                    pstmt.setInt(1, iStatus);
                    pstmt.setString(2, user.getUserName());

                } // end else

                pstmt.executeUpdate();
                pstmt.close();

                // The role is written to USER_BIGROLE; if no row exists for the user, nothing is
                // updated and no error is raised.
                pstmt = con
                        .prepareStatement("UPDATE USER_BIGROLE SET BIGROLE=?,UPDATEDATE=SYSDATE WHERE USER_NAME=?");
                pstmt.setString(1, user.getRoleName());
                pstmt.setString(2, user.getUserName());

                pstmt.executeUpdate();
                pstmt.close();

                pstmt = con
                        .prepareStatement("UPDATE USER_DATA SET FIRSTNAME=?,LASTNAME=?,EMAIL=?,PHONE=?,UPDATEDATE=SYSDATE,EMPLOYEEID=?,DEPARTMENT=?,LOCATION=?,EXTENSION=? WHERE USER_NAME=?");
                pstmt.setString(1, user.getFirstName());
                pstmt.setString(2, user.getLastName());
                pstmt.setString(3, user.getEmail());
                pstmt.setString(4, user.getPhone());
                pstmt.setString(5, user.getEmployeeId());
                pstmt.setString(6, user.getDepartment());
                pstmt.setString(7, user.getLocation());
                pstmt.setString(8, user.getExtn());
                pstmt.setString(9, user.getUserName());

                pstmt.executeUpdate();
                pstmt.close();

                con.commit();
                con.setAutoCommit(true);

            } // end try

            catch (Exception ex) {
                // Rolls back all three updates, then maps the cause: N2bbException is rethrown as
                // is, SQLException becomes databaseAccessError, anything else becomes error.other.
                n2bbLog.error(ex.getMessage(), ex);

                con.rollback();
                con.setAutoCommit(true);

                if (ex instanceof N2bbException) {
                    n2bbLog.error("n2bb exception - message... "
                            + ex.getMessage(), ex);
                    throw (N2bbException) ex;
                } else if (ex instanceof SQLException) {
                    n2bbLog.error("SQLException - message... "
                            + ex.getMessage(), ex);
                    throw new N2bbException("error.userManager.databaseAccessError");

                } // end else if
                throw new N2bbException("error.other");

            } // end catch ( Exception ex )

        } // end try

        catch (N2bbException bm) {
            throw bm;

        } // end catch( N2bbException bm )

        catch (SQLException sqlEx) {
            n2bbLog.error("SQLException - message... " + sqlEx.getMessage(),
                    sqlEx);

            throw new N2bbException("error.userManager.databaseAccessError");

        } // end catch ( SQLException sqlEx )

        catch (Exception ex) {
            n2bbLog.error(ex.getMessage(), ex);
            throw new N2bbException("error.other");

        } // end catch( Exception ex )

        finally {
            this.closeStatement(pstmt);
            this.closeConnection(con);

        } // end finally

    } // updateUser

    /**
     * Null-tolerant; a close failure is ignored so cleanup never masks the error that triggered
     * it. Closing an already closed statement has no effect in JDBC, so the explicit closes above
     * are harmless.
     */
    private void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } // end try
            catch (SQLException e) {
            } // end catch( SQLException e )
        } // end if ( stmt != null )

    } // closeStatement

    private void closeConnection(Connection con) {
        if (con != null) {
            try {
                con.close();
            } // end try
            catch (SQLException e) {

            } // end catch( SQLException e )
        } // end if ( con != null )

    } // closeConnection

    /**
     * Package-private; counts USERS_REALM rows with STATUS=1 on a connection of its own.
     */
    int getNumOfActiveUsers() throws N2bbException {
        int result = 0;

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {

            con = getDataSource().getConnection();
            if (con == null) {
                throw new N2bbException(
                        "error.userManager.databaseNoConnection");
            }

            stmt = con.createStatement();

            String query = "select count(*) from USERS_REALM where STATUS=1";
            rs = stmt.executeQuery(query);

            // count(*) always yields one row, so the else branch is defensive and also reports 0.
            if (rs.next()) {
                result = rs.getInt(1);
                n2bbLog.debug("number of active users = " + result);
            } else {
                n2bbLog.debug("users not found");
                result = 0;
            }
            return result;

        } // end try

        catch (N2bbException bm) {
            throw bm;

        } // end catch( N2bbException bm )

        catch (SQLException sqlEx) {
            n2bbLog.error("SQLException - message... " + sqlEx.getMessage(),
                    sqlEx);

            throw new N2bbException("error.userManager.databaseAccessError");

        } // end catch ( SQLException sqlEx )

        catch (Exception ex) {
            n2bbLog.error(ex.getMessage(), ex);

            throw new N2bbException("error.other");

        } // end catch ( Exception ex )

        finally {
            this.closeStatement(stmt);
            this.closeConnection(con);

        } // end finally

    } // getNumOfActiveUsers

    private int getNumOfSeatLicenses() throws InvalidLicenseException {
        // Reads the seat limit: blank or missing means unlimited (Integer.MAX_VALUE), a negative
        // value is an InvalidLicenseException, and 0 is valid. A non-numeric value makes parseInt
        // throw NumberFormatException, which is not converted here.
        int result = -1;

        LicenseManager licManager = LicenseManager.getInstance();
        String seatLicense = licManager.getObject(SEAT_LICENSE);

        n2bbLog.debug("String value for seatLicense: " + seatLicense);

        if ((seatLicense == null) || (seatLicense.trim().length() == 0)) {
            //no license defined, so no limit
            return Integer.MAX_VALUE;
        } else {

            result = Integer.parseInt(seatLicense.trim());

            if (result < 0) {
                throw new InvalidLicenseException(
                        "Invalid License for seatLicense"
                                + " - non-negative value must be specified");
            }
        }

        return result;

    }

    /*
     * sets active users >seatLicense to inactive
     */
    public void init() throws InvalidLicenseException, N2bbException {
        // Brings active users back within the seat limit. With a limit of 5 and 7 active users, 7
        // <= 5 is false, so the two most recently created active users are deactivated.
        int seatLicense = getNumOfSeatLicenses();
        int activeUserCount = getNumOfActiveUsers();

        n2bbLog.debug("numOfSeatLicenses=" + seatLicense);
        n2bbLog.debug("numOfActiveUsers=" + activeUserCount);

        if (activeUserCount <= seatLicense)
        	//all fine, no need to make inactive
            return;

        makeSomeActiveUsersInactive(seatLicense);

    }

    /**
     * keeps the first seatLicense active users (by creation date) active
     * and makes all later active users inactive
     * 
     */
    private void makeSomeActiveUsersInactive(int seatLicense)
            throws N2bbException {
        // All names are read first and only then is auto-commit turned off, so every status change
        // commits in one step at the end.
        Connection con = null;
        Statement stmt = null;
        PreparedStatement prepStmt = null;
        ResultSet rs = null;
        List inactiveList = new ArrayList();

        try {

            con = getDataSource().getConnection();
            if (con == null) {
                throw new N2bbException(
                        "error.userManager.databaseNoConnection");
            }

            stmt = con.createStatement();

            // Ordering by CREATEDATE keeps the oldest accounts active; users with equal dates have
            // no defined order.
            String query = "Select user_name from users_realm where STATUS=1 order by CREATEDATE";
            rs = stmt.executeQuery(query);

            // Collect users that should be made inactive
            int indexCnt = 0;
            while (rs.next()) {
                String userName = rs.getString(1);
                // Skips the first seatLicense rows: with seatLicense 5, rows at indexes 0 to 4
                // stay active and indexes 5 onward are collected.
                if (indexCnt >= seatLicense) {
                    inactiveList.add(userName);
                    n2bbLog.debug("added to inactiveList: " + userName);
                }
                indexCnt++;
            }

            con.setAutoCommit(false);

            // make users inactive NOW
            int iStatus = 0; // inactive

            for (Iterator iter = inactiveList.iterator(); iter.hasNext();) {

                String userName = (String) iter.next();

                // A new statement is prepared and closed for each user, so only the last one would
                // ever be left for cleanup.
                prepStmt = con
                        .prepareStatement("UPDATE USERS_REALM SET STATUS=?,UPDATEDATE=SYSDATE WHERE USER_NAME=?");
                prepStmt.setInt(1, iStatus);
                prepStmt.setString(2, userName);

                prepStmt.executeUpdate();
                prepStmt.close();

            }

            con.commit();
            con.setAutoCommit(true);

        } // end try

        catch (N2bbException bm) {
            throw bm;

        } // end catch( N2bbException bm )

        catch (SQLException sqlEx) {
            n2bbLog.error("SQLException - message... " + sqlEx.getMessage(),
                    sqlEx);

            throw new N2bbException("error.userManager.databaseAccessError");

        } // end catch ( SQLException sqlEx )

        catch (Exception ex) {
            n2bbLog.error(ex.getMessage(), ex);

            throw new N2bbException("error.other");

        } // end catch ( Exception ex )

        finally {
            this.closeStatement(stmt);
            this.closeConnection(con);

        } // end finally

    } // makeSomeActiveUsersInactive

    /**
     * Checks only the activation direction here; the actual flip is done by SecurityManager, which
     * does not receive this connection.
     */
    public void toggleUserStatus(String userName) throws N2bbException {
        n2bbLog.debug("enter user... " + userName);

        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            con = getDataSource().getConnection();
            if (con == null) {
                throw new N2bbException(
                        "error.userManager.databaseNoConnection");
            }

            pstmt = con
                    .prepareStatement("select status from users_realm where USER_NAME=?");
            pstmt.setString(1, userName);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                int dbStatus = rs.getInt(1);
                // Going from 0 to active needs a free seat, checked through separate connections.
                // Deactivating, or a name with no realm row, goes straight to the toggle.
                if (dbStatus == 0) {
                    // activating a user needs a free seat license
                    if (!seatLicenseAvailable()) {
                        n2bbLog.info("throwing n2bbexception - no avail license");
                        throw new N2bbException(
                                "error.userManager.noAvailableLicense");
                    }

                }

            } // end if ( rs.next() )

            SecurityManager.getInstance().toggleUserStatus(userName);

        } // end try

        catch (N2bbException bm) {
            throw bm;

        } // end catch( N2bbException bm )

        catch (SQLException sqlEx) {
            n2bbLog.error("SQLException - message... " + sqlEx.getMessage(),
                    sqlEx);

            throw new N2bbException("error.userManager.databaseAccessError");

        } // end catch ( SQLException sqlEx )

        catch (Exception ex) {
            n2bbLog.error(ex.getMessage(), ex);
            throw new N2bbException("error.other");

        } // end catch ( Exception ex )

        finally {
            this.closeStatement(pstmt);
            this.closeConnection(con);

        } // end finally

    }

    /**
     * Returns the names of all STATUS=0 users in no defined order, or an empty list when there are
     * none.
     */
    public List<String> getInactiveUserNames() throws N2bbException {

        // now find all users that are set to status=0 (inactive)
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        List<String> inactiveList = new ArrayList<String>();

        try {

            con = getDataSource().getConnection();
            if (con == null) {
                throw new N2bbException(
                        "error.userManager.databaseNoConnection");
            }

            stmt = con.createStatement();

            String query = "Select user_name from users_realm where STATUS=0";
            rs = stmt.executeQuery(query);

            // Collect the inactive user names
            while (rs.next()) {
                String userName = rs.getString(1);
                inactiveList.add(userName);

            }

            return inactiveList;

        } // end try

        catch (N2bbException bm) {
            throw bm;

        } // end catch( N2bbException bm )

        catch (SQLException sqlEx) {
            n2bbLog.error("SQLException - message... " + sqlEx.getMessage(),
                    sqlEx);

            throw new N2bbException("error.userManager.databaseAccessError");

        } // end catch ( SQLException sqlEx )

        catch (Exception ex) {
            n2bbLog.error(ex.getMessage(), ex);

            throw new N2bbException("error.other");

        } // end catch ( Exception ex )

        finally {
            this.closeStatement(stmt);
            this.closeConnection(con);

        } // end finally
    }

} // UserManager
