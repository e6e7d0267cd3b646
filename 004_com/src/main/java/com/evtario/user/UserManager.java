package com.evtario.user;

import com.evtario.security.SecurityManager;
import com.evtario.security.UserSecurityData;
import com.evtario.util.DigestUtil;
import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.PropertyManager;
import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.core.licensing.LicenseManager;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Manages the user infrastructure
 */
public class UserManager {
	
	private static final Logger n2bbLog = Logger.getLogger(UserManager.class);
	private static final String SEAT_LICENSE = "seatLicense";
	
	private static UserManager instance;
	
	
	private UserManager( ) {
		
	}
	
	/**
	 * Returns the UserManager instance
	 * 
	 * @return UserManager instance
	 */
	public static synchronized UserManager getInstance( ) {
		if (instance == null) {
			instance = new UserManager();
		}
		return instance;
	}

	/**
	 * Lists all users
	 * 
	 * @return Vector containing list of UserBean objects
	 */
	public Vector listUsers( ) throws N2bbException {
		n2bbLog.debug("enter");

		Connection con = null;
		Statement stmt = null;
		ResultSet  rs  = null;

		Vector usersVector = new Vector( );
		
		try {
			con = getDataSource().getConnection();
			
			if (con == null) {
				throw new N2bbException("error.userManager.databaseNoConnection");
			}

			// create database query
			stmt = con.createStatement();
			String query = "Select * from user_data";
			
			// perform database query
			rs = stmt.executeQuery(query);
			
			while (rs.next()) {
				UserBean bean = new UserBean( );
				bean.setUserName(rs.getString(1));
				bean.setFirstName(rs.getString(2));
				bean.setLastName(rs.getString(3));
				bean.setEmail(rs.getString(4));
				bean.setPhone(rs.getString(5));
				
				try {
					UserSecurityData securityData = SecurityManager.getInstance().getUserSecurityData(bean.getUserName());
					bean.setStatus(securityData.getStatus());
					bean.setRoleName(securityData.getRole());
				} catch (N2bbException n2bbe) {
					n2bbLog.error("failed to retrieve user framework data... " + bean.getUserName(), n2bbe);
					bean.setStatus("undetermined");
					bean.setRoleName("undetermined");
				}
				
				usersVector.add(bean);
			}
			
			n2bbLog.debug("users found... " + usersVector.size());
			
		} catch (N2bbException n2bbe) {
			throw n2bbe;
		} catch (SQLException sqle) {
			n2bbLog.error("SQLException - message... " + sqle.getMessage(), sqle);
			throw new N2bbException("error.userManager.databaseAccessError");
		}  catch (Exception e) {
			n2bbLog.error(e.getMessage(), e);
			throw new N2bbException("error.other");
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}

		return usersVector;
	}
	
	private DataSource getDataSource( ) {
		return PropertyManager.getUIDataSource( );
	}
	
	
	/**
	 * Creates a new user
	 * 
	 * @param bean UserBean object
	 */
	public void saveUser(UserBean bean) throws N2bbException {
		n2bbLog.debug("enter user... " + bean.getUserName());
		
		if (!seatLicenseAvailable()) {
			throw new N2bbException("error.userManager.noAvailableLicense");
		}
		
		Connection con    = null;
		PreparedStatement pstmt = null;
		
		try {
			if (SecurityManager.getInstance().userExists(bean.getUserName())) {
				n2bbLog.warn("user already exists... " + bean.getUserName());
				throw new N2bbException("error.userManager.duplicateUserName");
			}
			
			con = getDataSource().getConnection();
			
			if (con == null) {
				throw new N2bbException("error.userManager.databaseNoConnection");
			}


			try {
				con.setAutoCommit(false);
				SecurityManager.getInstance().createUser(bean.getUserName(), bean.getPassword(), bean.getStatus(), bean.getRoleName(), con);

				// create database statement
				pstmt = con.prepareStatement("insert into USER_DATA (USER_NAME,FIRSTNAME,LASTNAME,EMAIL,PHONE," +
										 "EMPLOYEEID,DEPARTMENT,LOCATION,EXTENSION) " +
										 "values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
				
				pstmt.setString(1, bean.getUserName());
				pstmt.setString(2, bean.getFirstName());
				pstmt.setString(3, bean.getLastName());
				pstmt.setString(4, bean.getEmail());
				pstmt.setString(5, bean.getPhone());
				pstmt.setString(6, bean.getEmployeeId());
				pstmt.setString(7, bean.getDepartment());
				pstmt.setString(8, bean.getLocation());
				pstmt.setString(9, bean.getExtn());

				// perform database statement
				pstmt.executeUpdate();
				pstmt.close();
				con.commit();
				con.setAutoCommit(true);
			} catch (N2bbException n2bbe) {
				con.rollback();
				con.setAutoCommit(true);
				throw n2bbe;
			} catch (Exception e) {
				n2bbLog.error(e.getMessage(), e);
				con.rollback( );
				con.setAutoCommit(true);
				throw new N2bbException("error.other");
			}
			
		} catch (N2bbException n2bbe) {
			throw n2bbe;
		} catch (SQLException sqle) {
			n2bbLog.error("SQLException - message... " + sqle.getMessage(), sqle);
			throw new N2bbException("error.userManager.databaseAccessError");
		}  catch (Exception e) {
			n2bbLog.error(e.getMessage(), e);
			throw new N2bbException("error.other");
		} finally {
			closeStatement(pstmt);
			closeConnection(con);
		} 		
	}
	
	private boolean seatLicenseAvailable( ) throws N2bbException 
	{
		int numOfActiveUsers = getNumOfActiveUsers( );
		int numOfSeatLicenses = 0;
		
		try
		{
			numOfSeatLicenses = getNumOfSeatLicenses( );
		}
		catch (InvalidLicenseException ile)
		{
			throw new N2bbException("error.userManager.cannotReadLicense");
		}

		if (numOfActiveUsers >= numOfSeatLicenses)
		{
			// license is not available
			return false;
		}
		
		return true;
	}

	
	/**
	 * Deletes user with specified user name
	 * 
	 * @param name the user's user name
	 */
	public void deleteUser(String name) throws N2bbException {
		n2bbLog.debug("enter user... " + name);
		
		Connection con    = null;
		PreparedStatement pstmt = null;
		
		try {
			con = getDataSource().getConnection();
			
			if (con == null) {
				throw new N2bbException("error.userManager.databaseNoConnection");
			}

			try {
				con.setAutoCommit(false);
				// create database statement
				pstmt = con.prepareStatement("delete from user_data where user_name = ?");
														   
				pstmt.setString(1, name);

				// perform database statement
				pstmt.executeUpdate();
				pstmt.close();
				
				SecurityManager.getInstance().deleteUser(name, con);
				con.commit();
				con.setAutoCommit(true);
			} catch (N2bbException n2bbe) {
				con.rollback();
				con.setAutoCommit(true);
				throw n2bbe;
			} catch (Exception e) {
				n2bbLog.error(e.getMessage(), e);
				con.rollback( );
				con.setAutoCommit(true);
				throw new N2bbException("error.other");
			}
			
		} catch (N2bbException n2bbe) {
			throw n2bbe;
		} catch (SQLException sqle) {
			n2bbLog.error("SQLException - message... " + sqle.getMessage(), sqle);
			throw new N2bbException("error.userManager.databaseAccessError");
		}  catch (Exception e) {
			n2bbLog.error(e.getMessage(), e);
			throw new N2bbException("error.other");
		} finally {
			closeStatement(pstmt);
			closeConnection(con);
		}			
	}

	/**
	 * Returns the user with specified user name
	 * 
	 * @param name the user's user name
	 */
	public UserBean getUser(String name) throws N2bbException {
		n2bbLog.debug("enter user... " + name);

		Connection con    = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		UserBean bean = new UserBean( );
		
		try {
			con = getDataSource().getConnection();
			
			if (con == null) {
				throw new N2bbException("error.userManager.databaseNoConnection");
			}

			// create database statement
			String query = "select USER_NAME," +
						"FIRSTNAME," +
						"LASTNAME," +
						"EMAIL," +
						"PHONE," +
						"EMPLOYEEID," +
						"DEPARTMENT," +
						"LOCATION," +
						"EXTENSION" +
						 " from user_data where user_name=?";
			
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, name);

			// perform database statement
			rs = pstmt.executeQuery();

			if (rs.next( )) {
				
				bean.setUserName(rs.getString("USER_NAME"));
				bean.setFirstName(rs.getString("FIRSTNAME"));
				bean.setLastName(rs.getString("LASTNAME"));
				bean.setEmail(rs.getString("EMAIL"));
				bean.setPhone(rs.getString("PHONE"));
				bean.setEmployeeId(rs.getString("EMPLOYEEID"));
				bean.setDepartment(rs.getString("DEPARTMENT"));
				bean.setLocation(rs.getString("LOCATION"));
				bean.setExtn(rs.getString("EXTENSION"));
				
				UserSecurityData securityData = SecurityManager.getInstance().getUserSecurityData(name);
				bean.setStatus(securityData.getStatus());
				bean.setRoleName(securityData.getRole());
			} else {
				n2bbLog.debug("user not found");
			}
		} catch (N2bbException n2bbe) {
			throw n2bbe;
		} catch (SQLException sqle) {
			n2bbLog.error("SQLException - message... " + sqle.getMessage(), sqle);
			throw new N2bbException("error.userManager.databaseAccessError");
		}  catch (Exception e) {
			n2bbLog.error(e.getMessage(), e);
			throw new N2bbException("error.other");
		} finally {
			closeStatement(pstmt);
			closeConnection(con);
		}

		return bean;
	}
	
	
	/**
	 * Updates the specified user
	 * 
	 * @param bean UserBean object
	 */
	public void updateUser(UserBean bean, boolean changePassword) throws N2bbException {
		n2bbLog.debug("enter user... " + bean.getUserName());
		n2bbLog.debug("change password... " + changePassword);
		
		Connection con    = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			con = getDataSource().getConnection();

			if (con == null) {
				throw new N2bbException("error.userManager.databaseNoConnection");
			}
			
			// before we perform any db manipulation, make sure we do not exceed the limit
			// get current status of the user, if current status is I, and we are changing it to A, make sure we do have license.
			// if current status is A, and we are changing it to I, make sure the user's resource is offline.
			// in all other cases, everything is ok.
			// note: we are issuing 2 separate queries, so things can change before we perform db manipulation
			//       if improper update is issued, the ramification is minor in comparison to needless locking.
			pstmt = con.prepareStatement("select status from users_realm where USER_NAME=?");
			pstmt.setString(1, bean.getUserName());
			
			rs = pstmt.executeQuery();
			
			// N.B. on true and false, we fall through this if statement to update user info
			if (rs.next( )) {
				int status= rs.getInt(1);
				if (status == 0 && (bean.getStatus().equalsIgnoreCase("Active") || bean.getStatus().equalsIgnoreCase("A"))) {
					// user is currently at I, and we are changing it to A
					if (!seatLicenseAvailable()) {
						throw new N2bbException("error.userManager.noAvailableLicense");
					}
				} else if (status == 1 && (bean.getStatus().equalsIgnoreCase("Inactive") || bean.getStatus().equalsIgnoreCase("I"))) {
					// user is currently at A, and we are changing it to I
					// so make sure there is no resource for that user
					ResourceManagement resourceManagement = ResourceManager.getInstance( );
					Resource resource = resourceManagement.getResourceByUser(bean.getUserName());
					if (resource != null) {
						if (resource.getAdministrationState() != ResourceState.OFFLINE ||
								(resource.getOperationalState() != ResourceState.INVALID &&
								 resource.getOperationalState() != ResourceState.INACTIVE &&
								 resource.getOperationalState() != ResourceState.OFFLINE)) {
							// resource administration state was not offline
							// which means we get error
							// or resource operational state was not invalid/inactive/offline
							// which means we get error again
							throw new N2bbException("error.userManager.unChangedUser");
						}
					}
				}
			}
			rs.close();
			pstmt.close();
				
			
			try {
				con.setAutoCommit(false);
				
				int iStatus = 0;
				if (bean.getStatus().equalsIgnoreCase("Active") || bean.getStatus().equalsIgnoreCase("A"))
					iStatus = 1;
				
				if (changePassword){
						
					pstmt = con.prepareStatement("update USERS_REALM set USER_PASS=?,PASSWORD_MODIFIED_DATE=sysdate,STATUS=?,UPDATEDATE=sysdate where USER_NAME=?");
					pstmt.setString(1, DigestUtil.Digest(bean.getPassword(), "SHA"));
					pstmt.setInt(2, iStatus);
					pstmt.setString(3, bean.getUserName());
					
				} else {
					//update status
					pstmt = con.prepareStatement("UPDATE USERS_REALM SET STATUS=?,UPDATEDATE=SYSDATE WHERE USER_NAME=?");
					
					pstmt.setInt(1, iStatus);
					pstmt.setString(2, bean.getUserName());
				}
				// perform database statement - first statement
				pstmt.executeUpdate();
				pstmt.close();
				
				//update role
				pstmt = con.prepareStatement("UPDATE USER_BIGROLE SET BIGROLE=?,UPDATEDATE=SYSDATE WHERE USER_NAME=?");
				
				pstmt.setString(1, bean.getRoleName());
				pstmt.setString(2, bean.getUserName());
				
				// perform database statement - 2nd statement
				pstmt.executeUpdate();
				pstmt.close();
				
				pstmt = con.prepareStatement("UPDATE USER_DATA SET " +
								 "FIRSTNAME=?," +
								 "LASTNAME=?," +
								 "EMAIL=?," +
								 "PHONE=?," +
								 "UPDATEDATE=SYSDATE," +
								 "EMPLOYEEID=?," +
								 "DEPARTMENT=?," +
								 "LOCATION=?," +
								 "EXTENSION=? " +
								 "WHERE USER_NAME=?");

				pstmt.setString(1, bean.getFirstName());
				pstmt.setString(2, bean.getLastName());
				pstmt.setString(3, bean.getEmail());
				pstmt.setString(4, bean.getPhone());
				pstmt.setString(5, bean.getEmployeeId());
				pstmt.setString(6, bean.getDepartment());
				pstmt.setString(7, bean.getLocation());
				pstmt.setString(8, bean.getExtn());
				pstmt.setString(9, bean.getUserName());
				
				// perform database statement - 3rd statement
				pstmt.executeUpdate();
				pstmt.close();
			
				con.commit();
				con.setAutoCommit(true);
			} catch (Exception e) {
				n2bbLog.error(e.getMessage(), e);
				con.rollback( );
				con.setAutoCommit(true);
				if( e instanceof N2bbException ) {
					n2bbLog.error("n2bb exception - message... " + e.getMessage(), e);
					throw (N2bbException)e;
				}
				if( e instanceof SQLException ) {
					n2bbLog.error("SQLException - message... " + e.getMessage(), e);
					throw new N2bbException("error.userManager.databaseAccessError");
				}
				throw new N2bbException("error.other");
			}
		} catch (N2bbException n2bbe) {
			throw n2bbe;
		} catch (SQLException sqle) {
			n2bbLog.error("SQLException - message... " + sqle.getMessage(), sqle);
			throw new N2bbException("error.userManager.databaseAccessError");
		}  catch (Exception e) {
			n2bbLog.error(e.getMessage(), e);
			throw new N2bbException("error.other");
		} finally {
			closeStatement(pstmt);
			closeConnection(con);
		}

	}	
	
	private void closeStatement( Statement stmt ) {
		if( stmt != null ) {
			try {
				stmt.close( );
			} catch (SQLException ignored) {}
		}	
	}
	
	private void closeConnection( Connection con ) {
		if (con != null) {
			try {
				con.close( );
			} catch (SQLException ignored) {}
		}			
	}
	
	/**
	 * gets number of active users
	 */
	int getNumOfActiveUsers( ) throws N2bbException {
		int result = 0;
		
		Connection   con  = null;
		Statement    stmt = null;
		ResultSet    rs   = null;
		try {
			con = getDataSource().getConnection();
			
			if (con == null) {
				throw new N2bbException("error.userManager.databaseNoConnection");
			}

			// create database query
			stmt = con.createStatement();
			String query = "select count(*) from USERS_REALM where STATUS=1";
			
			// perform database query
			rs = stmt.executeQuery(query);
			
			if (rs.next()) {
				result = rs.getInt(1);
				n2bbLog.debug("number of active users = " + result);
			} else {
				n2bbLog.debug("users not found");
				result = 0;
			}
		} catch (N2bbException n2bbe) {
			throw n2bbe;
		} catch (SQLException sqle) {
			n2bbLog.error("SQLException - message... " + sqle.getMessage(), sqle);
			throw new N2bbException("error.userManager.databaseAccessError");
		}  catch (Exception e) {
			n2bbLog.error(e.getMessage(), e);
			throw new N2bbException("error.other");
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		
		return result;
	}


	private int getNumOfSeatLicenses( ) throws InvalidLicenseException {
		int result = -1;
		
		LicenseManager licManager = LicenseManager.getInstance( );
		String seatLicense = licManager.getObject(SEAT_LICENSE);
		n2bbLog.debug("String value for "+SEAT_LICENSE+": "+seatLicense);
		
		if( seatLicense == null || seatLicense.trim().length() == 0 ) {
			// if seat license is not specified, allow for max possible value - virtually unlimited
			return Integer.MAX_VALUE;
		}
		result = Integer.parseInt( seatLicense.trim() );
		if( result < 0 ) {
			throw new InvalidLicenseException("Invalid License for "+SEAT_LICENSE+" - non-negative value must be specified");
		}
		return result;
	}
	
	/**
	 * Makes the active users beyond the seat license count inactive, keeping the earliest created ones active.
	 * @throws InvalidLicenseException 
	 * @throws N2bbException 
	 */
	public void init( ) throws InvalidLicenseException, N2bbException {
		int numOfSeatLicenses = getNumOfSeatLicenses( );
		int numOfActiveUsers = getNumOfActiveUsers( );
		n2bbLog.debug("numOfSeatLicenses="+numOfSeatLicenses);
		n2bbLog.debug("numOfActiveUsers="+numOfActiveUsers);
		
		if (numOfActiveUsers <= numOfSeatLicenses) {
			// if there are not too many users, there is nothing to do
			return;
		}
		
		// make some of the users inactive
		makeSomeActiveUsersInactive(numOfSeatLicenses);
	}
	
	private void makeSomeActiveUsersInactive(int numOfSeatLicenses) throws N2bbException {
		Connection   con  = null;
		Statement    stmt = null;
		PreparedStatement    prepStmt = null;

		ResultSet    rs   = null;
		List<String> inactiveUserNames = new ArrayList<String>( );
		try {
			con = getDataSource().getConnection();
			
			if (con == null) {
				throw new N2bbException("error.userManager.databaseNoConnection");
			}

			// create database query
			stmt = con.createStatement();
			String query = "Select user_name from users_realm where STATUS=1 order by CREATEDATE";
			
			// perform database query
			rs = stmt.executeQuery(query);
			
			int activeUserCount = 0;
			while (rs.next()) {
				String userName = rs.getString(1);
				if (activeUserCount >= numOfSeatLicenses) {
					inactiveUserNames.add(userName);
					n2bbLog.debug("added to inactiveList: "+userName);
				}
				activeUserCount++;
			}

			con.setAutoCommit(false);
			// make some users inactive - reduce this activeUserCount to numberOfSeats
			int iStatus = 0;
			for (String userName: inactiveUserNames) {
				prepStmt = con.prepareStatement("UPDATE USERS_REALM SET STATUS=?,UPDATEDATE=SYSDATE WHERE USER_NAME=?");
				
				prepStmt.setInt(1, iStatus);
				prepStmt.setString(2, userName);
				
				// perform database statement
				prepStmt.executeUpdate();
				prepStmt.close();
			}

			con.commit();
			con.setAutoCommit(true);
		} catch (N2bbException n2bbe) {
			throw n2bbe;
		} catch (SQLException sqle) {
			n2bbLog.error("SQLException - message... " + sqle.getMessage(), sqle);
			throw new N2bbException("error.userManager.databaseAccessError");
		}  catch (Exception e) {
			n2bbLog.error(e.getMessage(), e);
			throw new N2bbException("error.other");
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}
	
	
	/**
	 * change the status of the user to inactive if active, active ifinactive
	 *  
	 * @param userName
	 * @throws N2bbException
	 */
	public void toggleUserStatus(String userName) throws N2bbException {
		n2bbLog.debug("enter user... " + userName);
		
		Connection con    = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			con = getDataSource().getConnection();

			if (con == null) {
				throw new N2bbException("error.userManager.databaseNoConnection");
			}
			
			// before we perform any db manipulation, make sure we do not exceed the limit
			// get current status of the user, if current status is 0, and we are changing it to 1, make sure we do have license.
			// note: we are issuing 2 separate queries, so things can change before we perform db manipulation
			//       if improper update is issued, the ramification is minor in comparison to needless locking.
			pstmt = con.prepareStatement("select status from users_realm where USER_NAME=?");
			pstmt.setString(1, userName);
			
			rs = pstmt.executeQuery();
			
			// N.B. on true and false, we fall through this if statement ot update user info
			if (rs.next( )) {
				int status= rs.getInt(1);
				if (status == 0) {
					// user is currently at 0, and we are changing it to 1
					if (!seatLicenseAvailable()) {
						n2bbLog.info("throwing n2bbexception - no avail license");
						throw new N2bbException("error.userManager.noAvailableLicense");
					}
				}
			}
			
			
			SecurityManager.getInstance().toggleUserStatus(userName);
		} catch (N2bbException n2bbe) {
			throw n2bbe;
		} catch (SQLException sqle) {
			n2bbLog.error("SQLException - message... " + sqle.getMessage(), sqle);
			throw new N2bbException("error.userManager.databaseAccessError");
		}  catch (Exception e) {
			n2bbLog.error(e.getMessage(), e);
			throw new N2bbException("error.other");
		} finally {
			closeStatement(pstmt);
			closeConnection(con);
		}
	}


	public List<String> getInactiveUserNames( ) throws N2bbException 
	{
		Connection   con  = null;
		Statement    stmt = null;
		ResultSet    rs   = null;
		List<String> inactiveUserNames = new ArrayList<String>( );
		try {
			con = getDataSource().getConnection();
			
			if (con == null) {
				throw new N2bbException("error.userManager.databaseNoConnection");
			}

			// create database query
			stmt = con.createStatement();
			String query = "Select user_name from users_realm where STATUS=0";
			
			// perform database query
			rs = stmt.executeQuery(query);
			
			while (rs.next()) {
				String userName = rs.getString(1);
				inactiveUserNames.add(userName);
			}
		} catch (N2bbException n2bbe) {
			throw n2bbe;
		} catch (SQLException sqle) {
			n2bbLog.error("SQLException - message... " + sqle.getMessage(), sqle);
			throw new N2bbException("error.userManager.databaseAccessError");
		}  catch (Exception e) {
			n2bbLog.error(e.getMessage(), e);
			throw new N2bbException("error.other");
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return inactiveUserNames;
	}
	
}
