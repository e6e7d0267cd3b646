/*
 * Keeps security roles (the "bigRole" tables) and realm users in a database reached through
 * PropertyManager's UI DataSource. It also holds a static list of module permission areas parsed
 * from security XML. One instance is created by init, fetched with getInstance and dropped by
 * destroy; the parsed module list is static and outlives destroy. Methods that take no Connection
 * open and close their own, while those given one leave closing and commit to the caller. Failures
 * pass through wrappedException, so callers see N2bbException with a message key.
 */
package com.evtario.security;

import com.evtario.user.UserBean;
import com.evtario.util.DigestUtil;
import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.PropertyManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *
 * SecurityManager 
 * 
 * manages security roles and users
 * 
 */
public class SecurityManager {
	
	/**
	 * Stored as the user's role by getUserSecurityData when the user has no row in user_bigRole.
	 */
	private static final String NO_ROLE_DEFINED = "no role defined";

    /**
     * Table names are joined into SQL text; updateRole, getRole and getUserData write some names
     * out literally instead.
     */
    private static final String USER_TABLE = "users_realm";
    private static final String BIGROLE_TABLE = "bigRole";
    private static final String BIGROLE_ROLE_TABLE = "bigRole_role";
    private static final String BIGROLE_PERMISSION_TABLE = "TTV_BIGROLEPERMISSION";
    private static final String USER_BIGROLE_TABLE = "user_bigRole";
    private static final String USER_DATA = "user_data";

	private static Logger n2bbLog = Logger.getLogger(SecurityManager.class);	
	/**
	 * The single instance: set by init, cleared by destroy, returned by getInstance.
	 */
	private static SecurityManager secMgr;	
    /**
     * Shared by every instance; loadRoleDisplayList appends one ModuleAreaList per parsed XML
     * document, and destroy does not clear it.
     */
    private static List moduleAreaLists = Collections.synchronizedList( new LinkedList() );	
    public static final String DEFAULT_SECURITY_FILE = "security.xml";
    private DataSource ds;
    
	// instances are created through init
	private SecurityManager() {
	}
	
	/**
	 * Looked up on every call rather than cached, so each DB method asks PropertyManager afresh.
	 */
	private DataSource getDataSource() {
		return PropertyManager.getUIDataSource();
	}

	/**
	 * @return null if init has not been called
	 */
	public static SecurityManager getInstance(){
		// Not synchronized; before init, or after destroy, it logs errors and returns null instead
		// of throwing, so callers must check for null.
		n2bbLog.debug("enter");
		if(secMgr == null){
			n2bbLog.error("security manager not properly initialized");
			n2bbLog.error("  please call init(dataSource, securityConfig) to initialize");
			return null;
		}
		return secMgr;
	}
	
	public static void destroy(){	
		n2bbLog.debug("enter");		
		// Only the reference is dropped; the next init builds a new instance, and moduleAreaLists
		// keeps what was loaded.
		secMgr = null;
	}
	
	/**
	 * creates the single instance if it does not exist yet
	 */
    public static synchronized SecurityManager init( ServletContext servletContext, String securityDir ){
        n2bbLog.debug("enter");
        
		// Synchronized, so concurrent first calls make one instance; later calls return the
		// existing one unchanged.
		if(secMgr != null){
			return secMgr;
		}
        
		secMgr = new SecurityManager();
		
		return secMgr;
	}
	
	/**
	 * creates privileged "Admin" role and "admin" user if they don't already exist
	 * so these roles and privileges are hardcoded here
	 * 
	 * @throws N2bbException
	 */
	private void createAdminRoleAndUser() throws N2bbException, SQLException {
		// The role must exist first because createAdminUser maps the new user to "Admin" in
		// user_bigRole.
		createAdminRole();		
		createAdminUser();
	}
	
	private void createAdminRole() throws N2bbException {
		if(roleExists("Admin"))
			return;
		n2bbLog.info("admin role does not exist; creating...");
		// An empty list means saveRole inserts only the "Base Role" mapping for Admin.
		saveRole("Admin", "Default System Administrator", new Vector());		
	}
	
	private void createAdminUser() throws N2bbException, SQLException {
		if(userExists("admin"))
			return;
		
		Connection con = null;
		PreparedStatement pstmt = null;
		try{
			n2bbLog.info("admin user does not exist; creating...");
			
			con = getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");
			// createUser and the user_data insert share this connection; under JDBC's default
			// auto-commit each statement commits on its own.
			createUser("admin", "administrator", "A", "Admin", con);
			
			// user_data holds the profile row that getUserData joins against user_bigRole.
			pstmt = con.prepareStatement(
				"insert into " + USER_DATA +
				" (user_name, firstName, lastName, email, phone)"+
				" values(?, ?, ?, ?, ?)"
			);
			
			pstmt.setString(1, "admin");
			pstmt.setString(2, "Super");
			pstmt.setString(3, "User");
			pstmt.setString(4, "admin@site.example");
			pstmt.setString(5, "");
			pstmt.executeUpdate();
		}
		finally{
			closeStatement(pstmt);
			closeConnection(con);
		}
	}
	
	/**
	 * admin role is given all available permissions
	 * 
	 * @throws N2bbException
	 */
	private void insertAdminRoles() throws N2bbException{
		// Gathers the webXMLRole of every permission in every area of every loaded module;
		// duplicates are kept.
		List allWebXMLRoles = new LinkedList();
        Iterator it1 = moduleAreaLists.iterator(); 
        while( it1.hasNext() ){
            ModuleAreaList mal = (ModuleAreaList)it1.next();
            List areaPermissions = mal.getAreaPermissionLists();
            Iterator it2 = areaPermissions.iterator();
            while( it2.hasNext() ){
                AreaPermissionList apl = (AreaPermissionList)it2.next();
                List permissions = apl.getPermissions();
                Iterator it3 = permissions.iterator();
                while( it3.hasNext() ){
                    AreaPermissionList.Permission perm = (AreaPermissionList.Permission)it3.next();
                    n2bbLog.debug("xml role... "+perm.getWebXMLRole());
                    allWebXMLRoles.add( perm.getWebXMLRole() );
                }
            }
        }		
		// updateRole replaces all Admin mappings and appends "Base Role"; e.g. modules giving
		// roles A,B and B,C yield inserts A,B,B,C,Base Role, five rows.
		updateRole("Admin", "Default System Administrator", allWebXMLRoles);		
	}	

	/**
	 * loads the roles of a module from its security xml
	 * 
	 * @param securityConfigXml
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws N2bbException
	 */
	private void loadRoles(InputStream securityConfigXml)
					throws ParserConfigurationException,SAXException,IOException, N2bbException {
		// Parsing comes first; a parse failure throws before anything is added to moduleAreaLists.
		Document secDoc = getXMLDocument(securityConfigXml);
		loadRoleDisplayList(secDoc);
	}
	
	
	private Document getXMLDocument( InputStream xml )
							throws ParserConfigurationException,SAXException,IOException{
		// A fresh factory per call, so the settings below apply only to this parse.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references stay as reference nodes in the DOM instead of being replaced by their
		// text.
		factory.setExpandEntityReferences(false);
		Document xmlDocument = 
			factory.newDocumentBuilder().parse( xml );
		return xmlDocument;		
	}	
	
	
    /**
     * Expects a root element whose display attribute names the module and whose children are area
     * elements.
     */
    private void loadRoleDisplayList( Document secDoc )  throws N2bbException {	
		n2bbLog.debug("enter");		
		
		String module = null;
        try { 
    		Element security = secDoc.getDocumentElement();
    		module = security.getAttribute("display");
    		// A blank or missing display still registers the module, under the empty name.
    		if( isEmpty( module ) ){
    			n2bbLog.warn("module has no display name in security xml file");
    			module = "";
    		} else {
    			n2bbLog.info("processing module... '"+module+"'"); 
    		}
    		
            NodeList areas = security.getChildNodes();
    		List areaPermissions = getAreaPermissions(areas);      
               
           	n2bbLog.info("permissions list initialized for module... '"+module+"'"); 
    		// Added even when no area yielded permissions, so the list can hold modules with empty
    		// area lists.
    		moduleAreaLists.add( new ModuleAreaList(module, areaPermissions) );
            
        } catch(Exception e){
        	// Any failure is logged and rethrown as the generic "error.other" key, hiding the
        	// parser's message from callers.
        	n2bbLog.error("error loading permissions for module... '"+module+"'");
			n2bbLog.error(e.getMessage(), e);
			throw new N2bbException("error.other");
        }		
	}
	
	private List getAreaPermissions(NodeList areas){
		n2bbLog.debug("enter");
		List areaPermissions = new LinkedList();
		for( int i=0; i<areas.getLength(); i++ ){
			// Text and comment nodes have no children and are skipped here, so the cast below only
			// meets nodes that have children.
			if( !areas.item(i).hasChildNodes() ) 
				continue;

			String areaDis = 
				((Element)areas.item(i)).getAttribute("display");

			// Areas without a display name are dropped with all their roles.
			if( isEmpty( areaDis ) ) continue;
			
			n2bbLog.info("processing area... '"+areaDis+"'"); 
			NodeList roles = areas.item(i).getChildNodes();			
			AreaPermissionList permList = new AreaPermissionList(areaDis);						
			
			for(int j=0; j<roles.getLength(); j++){		
				// Whitespace text between role elements is skipped.
				if( !(roles.item(j) instanceof Element) ) 
					continue;				

				Element role = (Element)roles.item(j);				
				String webXMLRole = role.getAttribute("webXMLRole");
				String roleDis = role.getAttribute("display");
				
				// A role needs both attributes; one missing means it is silently left out.
				if( isEmpty(webXMLRole) || isEmpty(roleDis) ) 
					continue;
								
				n2bbLog.info("adding permission... "+roleDis+" with webXMLRole... "+webXMLRole); 
				permList.addPermission( roleDis, webXMLRole );	
			}	
			// Areas with no valid role are not kept.
			if(!permList.isEmpty())
				areaPermissions.add(permList);
		}
		return areaPermissions;
	}
	
	/**
	 * returns true if given string is null or blank
	 * @param s
	 * @return
	 */
	private boolean isEmpty(String s){
		// Whitespace-only strings count as empty as well as null.
		return s == null || s.trim().equals("");
	}
			
	/**
	 * returns RoleBean Vector
	 * 
	 * @return
	 * @throws N2bbException
	 */
	public Vector getRoleMap() throws N2bbException {
		n2bbLog.debug("enter");
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		Vector roles = new Vector();			
		try{
			con = getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");
			stmt = con.createStatement();
			// Columns are read by position from select *, so column 1 must be the role name and
			// column 2 the description.
			String query = "select * from " + BIGROLE_TABLE;
			rs = stmt.executeQuery(query);
			RoleBean rb;
			while(rs.next()){
				rb = new RoleBean();
				rb.setN2RoleName( rs.getString(1) );
				rb.setDescription( rs.getString(2) );
				// One extra count query per role, run on the same open connection.
				rb.setUserCount( getUserCount(rb.getN2RoleName(), con) );
				roles.add( rb );
			}
			// Closed early here; the finally block closes again, which JDBC treats as a no-op.
			rs.close(); stmt.close();
		}
		catch (Exception e) {
			throw wrappedException(e);
		}
		finally {
			closeResultSet(rs); closeStatement(stmt); closeConnection(con); 
		}		
		return roles; 
	}

    
	/**
	 * Uses the caller's connection and leaves it open; closing the statement also closes its
	 * result set under JDBC.
	 */
	int getUserCount(String bigRole, Connection con)	throws SQLException {
		PreparedStatement pstmt = null;
		try{
			String query = "select count(*) "+ 
				" from " + USER_BIGROLE_TABLE +
				" where " + "bigRole" + " = ?";
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, bigRole);
			ResultSet rs = pstmt.executeQuery();
			// count(*) always returns one row, so next() is true even for a role with no users,
			// giving 0.
			rs.next();

			return rs.getInt(1);
		}
		finally{
			closeStatement(pstmt);			
		}						
	}
	
	/**
	 * adds a role to the database
	 * 
	 * @param name
	 * @param description
	 * @param roles
	 * @throws N2bbException
	 */
	public void saveRole(String name, String description, List roles) throws N2bbException {
		n2bbLog.debug("enter n2 role... "+name);
		Connection con = null;
		PreparedStatement pstmt = null;
		try{
			con = getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");			

			//will throw duplicate name exception now, not after attempted insertion
			if( roleExists(name) ){
				n2bbLog.warn("n2 role already exists... "+name);
				throw new N2bbException("error.securityManager.duplicateN2RoleName");
			}
			
			try{
				// Auto-commit off groups the bigRole row and all its mappings, so a failure rolls
				// back every insert.
				con.setAutoCommit(false); //used to rollback insertions if should fail
				pstmt = con.prepareStatement(
					"insert into  "+BIGROLE_TABLE+"  (bigrole, description) values(?, ?)");
				pstmt.setString(1, name);
				pstmt.setString(2, description);
				pstmt.executeUpdate(); pstmt.close();					
			
				pstmt = con.prepareStatement(
					"insert into  "+BIGROLE_ROLE_TABLE+" (bigrole, role) values(?,?)" );
				pstmt.setString(1, name);
				// The statement is reused: parameter 1 stays bound to the role name and only
				// parameter 2 changes per row.
				for(Iterator iterator = roles.iterator(); iterator.hasNext(); ){
					String role = (String)iterator.next();
					n2bbLog.debug("role... "+role);
					pstmt.setString(2, role);
					pstmt.executeUpdate();
				}
				
				n2bbLog.debug("base role... Base Role");
				// "Base Role" is always added last; e.g. roles [X, Y] give rows (name,X),
				// (name,Y), (name,Base Role).
				pstmt.setString(2, "Base Role");
				pstmt.executeUpdate();		
				pstmt.close();
				// mark end of transaction
				con.commit();
				con.setAutoCommit(true);
			}
			catch(Exception ex){
				n2bbLog.error(ex.getMessage(), ex);
				// Rollback, then auto-commit is switched back on before the connection is closed.
				con.rollback();
				con.setAutoCommit(true);
				throw new N2bbException("error.other");
			}
		}
		catch (Exception e) {
			// The N2bbException thrown by the inner catch comes back unchanged; a SQLException
			// from rollback becomes databaseAccessError.
			throw wrappedException(e);
		}
		finally {
			closeStatement(pstmt); closeConnection(con); 
		}
	}
	
	
	public void deleteRole(String n2RoleName) throws N2bbException {
		n2bbLog.debug("n2 role... "+n2RoleName);
		Connection con = null;
		PreparedStatement pstmt=null;
		String query=null;
		
		try{
			con = getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");
			try{
				// All three deletes commit together or not at all.
				con.setAutoCommit(false);
				
				// Rows that refer to the role are removed before the bigRole row itself;
				// user_bigRole rows are not touched here.
				query="delete from "+BIGROLE_PERMISSION_TABLE+" where bigRole=?";
				pstmt = con.prepareStatement(query);
				pstmt.setString(1, n2RoleName);
				pstmt.executeUpdate(); pstmt.close();		
				n2bbLog.debug("deleted from TTV_BIGROLEPERMISSION");
				
				query="delete from "+BIGROLE_ROLE_TABLE+" where bigRole=?";
				pstmt = con.prepareStatement(query);
				pstmt.setString(1, n2RoleName);
				pstmt.executeUpdate(); pstmt.close();
				n2bbLog.debug("deleted from BIGROLE_ROLE");
				
				
				query="delete from "+BIGROLE_TABLE+" where bigRole=?";
				pstmt = con.prepareStatement(query);
				pstmt.setString(1, n2RoleName);
				pstmt.executeUpdate(); pstmt.close();		
				n2bbLog.debug("deleted from BIGROLE");
				
				con.commit();
				con.setAutoCommit(true);
			}
			catch(Exception ex){
				n2bbLog.error(ex.getMessage(), ex);
				con.rollback();
				con.setAutoCommit(true);
				
				throw new N2bbException("error.other");
			}
		}
		catch (Exception e) {
			throw wrappedException(e);
		}
		finally {
			closeStatement(pstmt); closeConnection(con); 
		}		
	}
	
	
	/**
	 * Update a role to a new set of permissions.
	 * 
	 * @throws N2bbException
	 */
	public void updateRole(String name, String description, List roles) throws N2bbException {
		n2bbLog.debug("role... "+name);
		Connection con = null;
		PreparedStatement pstmt = null;	
		try{
			con = getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");
			try{
				con.setAutoCommit(false);
				//Modify description of a Role
				String query = "update bigRole set description=? where bigRole=?";
				pstmt = con.prepareStatement(query);
				pstmt.setString(1, description);
				pstmt.setString(2, name);
				pstmt.executeUpdate(); pstmt.close();										
			
				//Delete existing Role2Permissions				 
				query = "delete from bigRole_role where bigRole=?";
				pstmt = con.prepareStatement(query);
				pstmt.setString(1, name);
				pstmt.executeUpdate(); pstmt.close();
				// Copied so the caller's list is not changed and an unmodifiable list can still be
				// used.
				roles = new ArrayList(roles);
				// Matches saveRole: every role keeps the "Base Role" mapping after an update.
				roles.add("Base Role");
				//Insert new Role2Permissions				 
				query = "insert into bigRole_role (bigrole, role)values (?,?)";
				pstmt = con.prepareStatement(query);
				pstmt.setString(1, name);
				for(Iterator iterator = roles.iterator(); iterator.hasNext(); ){
					String role = (String)iterator.next();
					n2bbLog.info("mapping "+name+" to "+role);
					
					pstmt.setString(2, role);
					pstmt.executeUpdate();
				}

				con.commit();
				con.setAutoCommit(true);
			}
			catch(Exception ex){
				n2bbLog.error(ex.getMessage(), ex);
				con.rollback();
				con.setAutoCommit(true);
				
				throw new N2bbException("error.other");
			}
		}
		catch (Exception e) {
			throw wrappedException(e);
		}
		finally {
			closeStatement(pstmt); closeConnection(con); 					
		}
	}
	
	
	public RoleForm getRole(String name) throws N2bbException {
		n2bbLog.debug("enter n2 role... "+name);
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null; 
		try{
			con = getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");			
			
			//Retrieve the Role Description
			String query = "select description from "+BIGROLE_TABLE+" where bigRole=?";
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, name);
			rs = pstmt.executeQuery();		
			// A missing role gives an empty description and an empty permission array rather than
			// an error.
			String description="";
			if(rs.next())
				description = rs.getString(1);
			rs.close(); pstmt.close();			
			
			//Retrieve the Role Permissions
			query = "select role from bigRole_role where bigRole=?";
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, name);
			rs = pstmt.executeQuery();		
			List permissions = new Vector();
			while(rs.next())
				permissions.add( rs.getString(1) );
			
			rs.close(); pstmt.close();		
			
			RoleForm form = new RoleForm();
			form.setN2RoleName( name );
			form.setDescription( description );
			// Permissions come back in database order and include the "Base Role" row that
			// saveRole and updateRole add.
			form.setPermissions( (String[])permissions.toArray(new String[0]) );
			return form;
		}
		catch (Exception e) {
			throw wrappedException(e);
		}
		finally {
			closeResultSet(rs); closeStatement(pstmt); closeConnection(con); 
		}
	}	

	private boolean roleExists(String name) throws N2bbException {
		n2bbLog.debug("enter n2 role... "+name);
		Connection con = null;
		PreparedStatement pstmt = null; 
		ResultSet rs = null;
		boolean bExists = false;		
		try{
			con = getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");
				
			String query = "select * from "+BIGROLE_TABLE+" where bigRole=?";
			pstmt = con.prepareStatement( query );
			pstmt.setString(1, name);
			rs = pstmt.executeQuery();	
			
			// True when at least one row matches; the row contents are not read.
			bExists = rs.next();
			rs.close(); pstmt.close();
			
			return bExists;
		}
		catch (Exception e) {
			throw wrappedException(e);
		}
		finally {
			closeResultSet(rs); closeStatement(pstmt); closeConnection(con); 
		}
	}	
	    
    /**
     * @return a List of ModuleAreaList instances constructed from the 
     *  data in the loaded xml configuration files
     */
    public List getModuleAreaLists(){
        // Returns the live shared list, not a copy, so callers see later loads.
        return moduleAreaLists;
    }	
	
	public Vector getRoleNames() throws N2bbException {
		n2bbLog.debug("enter");
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		Vector n2RoleVector = new Vector();			
		try{
			con = getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");
			stmt = con.createStatement();
			String query = "select bigRole from "+BIGROLE_TABLE;
			rs = stmt.executeQuery(query);
			
			while(rs.next())
				n2RoleVector.addElement(rs.getString(1));
			
			rs.close(); stmt.close();
			return n2RoleVector;
		}
		catch (Exception e) {
			throw wrappedException(e);
		}
		finally {
			closeResultSet(rs); closeStatement(stmt); closeConnection(con); 			
		}
	}		
	
	/**
	 * The caller owns the connection and decides when it commits; the password is stored as
	 * DigestUtil's SHA digest.
	 */
	public void createUser(String name, String pass, String status, String n2Role, Connection con) throws N2bbException {
		n2bbLog.debug("enter user... "+name);
		PreparedStatement pstmt = null;		
		try{		
			n2bbLog.debug("insert user, password, and status");			
			pstmt = con.prepareStatement(
				"insert into "+USER_TABLE+
				" (user_name, user_pass, password_modified_date, status)"+
				"values(?, ?, ?, ?)"
			);
			pstmt.setString(1, name);
			pstmt.setString(2, DigestUtil.Digest(pass, "SHA"));
			// password_modified_date is set to now on every create, including the recreate done by
			// updateUser.
			pstmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));			
			int istat=0;
			// Case-insensitive "Active" or "A" stores 1; any other value stores 0, e.g. "a" gives
			// 1 and "Inactive" gives 0; a null status ends as error.other.
			if(status.equalsIgnoreCase("Active") || status.equalsIgnoreCase("A"))
				istat = 1;
			pstmt.setInt(4, istat );
			pstmt.executeUpdate(); pstmt.close();
			
			n2bbLog.debug("insert user and n2 role");
			// Exactly one role row is written per user; getUserSecurityData reads only the first.
			pstmt = con.prepareStatement(
				"insert into "+USER_BIGROLE_TABLE+"(user_name, bigrole) values(?, ?)"
			);
			pstmt.setString(1, name);
			pstmt.setString(2, n2Role);
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (Exception e) {
			throw wrappedException(e);
		}		
		finally {
			closeStatement(pstmt); 
		}

	}
	
	public void updateUser(String username, String status, String n2Role, Connection con) throws N2bbException{
		// Reads the stored digest on a separate connection; a missing user throws userNotFound
		// before anything changes.
		UserSecurityData securityData = getUserSecurityData(username);
		String password = securityData.getPassword();
		// The user is recreated with the digest of the placeholder, then the old digest is written
		// back with encrypt false so it is not hashed twice.
		updateUser(username, "temp", status, n2Role, con);
		setPassword(username, password, false, con);
	}
	/**
	 * updates a user by deleting first, then re-adding
	 * 
	 * @param name
	 * @param pass
	 * @param status
	 * @param n2Role
	 * @throws N2bbException
	 */
	public void updateUser(String name, String pass, String status, String n2Role, Connection con) throws N2bbException {
		// Delete-then-create replaces the realm row and role mapping; user_data is not touched,
		// and status goes through createUser's mapping again.
		deleteUser(name, con);
		createUser(name, pass, status, n2Role, con);
	}
	
	public void deleteUser(String name, Connection con) throws N2bbException {
		n2bbLog.debug("enter user... "+name);
		PreparedStatement pstmt = null;
		try{
			// Mappings go first, then the realm row; the user_data row is left in place.
			n2bbLog.debug("delete user role mappings");
			String query = "delete from "+USER_BIGROLE_TABLE+" where user_name=?";
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, name);
			pstmt.executeUpdate(); pstmt.close();
			n2bbLog.debug("delete user");
			pstmt = con.prepareStatement(
				"delete from "+USER_TABLE+" where user_name=?"
			);
			pstmt.setString(1, name);
			pstmt.executeUpdate(); pstmt.close();
		}		
		catch (Exception e) {
			throw wrappedException(e);
		} 
		finally {
			// the connection is closed by the caller
			closeStatement(pstmt);			
		}
	}	
	
	public UserSecurityData getUserSecurityData(String name) throws N2bbException {
		n2bbLog.debug("enter");
		UserSecurityData userSecurityData;
		Connection con  = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			con = this.getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");
			
			String query = "select user_pass, status from "+USER_TABLE;
			query += " where user_name = ?";
							
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, name);
			rs = pstmt.executeQuery();	
			
			
			// The stored integer status is turned into "A" or "I" by getStatusString.
			if(rs.next())
				userSecurityData = new UserSecurityData(name, rs.getString(1), getStatusString(rs.getInt(2)));
			else{
				n2bbLog.error("user not found");
				throw new N2bbException("error.securityManager.userNotFound");
			}
			rs.close(); pstmt.close();
			
			query =  "select bigRole from "+USER_BIGROLE_TABLE;
			query += " where user_name = ?";
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, name);
			rs = pstmt.executeQuery();
			// Only the first role is used; with no row the role becomes NO_ROLE_DEFINED.
			userSecurityData.setRole( rs.next() ? rs.getString(1) : NO_ROLE_DEFINED );

			// Extra role rows are only logged, not returned.
			if( rs.next() )
				n2bbLog.warn("more than one n2 role assigned to user... "+name);
			
			return userSecurityData;			
		}
		catch (Exception e) {
			throw wrappedException(e);
		}
		finally {
			closeResultSet(rs); closeStatement(pstmt); closeConnection(con); 
		}
	}
	
	public boolean userExists(String name) throws N2bbException {
		n2bbLog.debug("enter user... "+name);		
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean bExists = false;		
		try{
			con = getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");
				
			String query = "select * from "+USER_TABLE+" where user_name = ?";
			pstmt = con.prepareStatement( query );
			pstmt.setString(1, name);
			rs = pstmt.executeQuery();	
			
			// True when any realm row has that name.
			bExists = rs.next();
			rs.close(); pstmt.close();
			
			return bExists;
		}
		catch (Exception e) {
			throw wrappedException(e);
		}
		finally {
			closeResultSet(rs); closeStatement(pstmt); closeConnection(con); 
		}
	}	
	
	public boolean userExistsForRole(String roleName) throws N2bbException {
		n2bbLog.debug("userExistsForRole enter "+roleName);
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean bExists = false;		
		try{
			con = getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");
				
			String query = "select * from "+USER_BIGROLE_TABLE+" where bigrole = ?";
			pstmt = con.prepareStatement( query );
			pstmt.setString(1, roleName);
			rs = pstmt.executeQuery();	
			
			// True as soon as one user is mapped to the role.
			bExists = rs.next();
			rs.close(); pstmt.close();
			
			return bExists;
		}
		catch (Exception e) {
			throw wrappedException(e);
		}
		finally {
			closeResultSet(rs); closeStatement(pstmt); closeConnection(con); 
		}
	}	

	/**
	 * returns Set of UserBean
	 * 
	 * @param roleName
	 * @return
	 * @throws N2bbException
	 */
	public Set <UserBean> getUserData(String roleName) throws N2bbException {
		n2bbLog.debug("enter user... "+roleName);		
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Set <UserBean> userBeanSet = new LinkedHashSet <UserBean> ();
		try{
			con = getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");
				
			// The inner join returns only users that also have a user_data row, ordered by first
			// name ignoring case.
			String query = "SELECT  USER_BIGROLE.USER_NAME,FIRSTNAME,LASTNAME,EMAIL,PHONE,"
						+"USER_DATA.CREATEDATE,USER_DATA.UPDATEDATE,EMPLOYEEID,DEPARTMENT,"
						+"LOCATION,EXTENSION FROM USER_BIGROLE , USER_DATA "
						+"WHERE BIGROLE =? AND USER_BIGROLE.USER_NAME = USER_DATA.USER_NAME "
						+"ORDER BY UPPER(FIRSTNAME)";
			
			pstmt = con.prepareStatement( query );
			pstmt.setString(1, roleName);
			rs = pstmt.executeQuery();	
			
			while( rs.next() ){
				UserBean userBean = new UserBean();
				// Only these four fields are set on each bean, although the query selects more
				// columns.
				userBean.setUserName(rs.getString("USER_NAME"));
				userBean.setFirstName(rs.getString("FIRSTNAME"));
				userBean.setLastName(rs.getString("LASTNAME"));
				userBean.setEmail(rs.getString("EMAIL"));
				// The LinkedHashSet keeps the query's first-name order.
				userBeanSet.add(userBean);
			}
			rs.close(); pstmt.close();			
		}
		catch (Exception e) {
			throw wrappedException(e);
		}
		finally {
			closeResultSet(rs); closeStatement(pstmt); closeConnection(con); 
		}
		return userBeanSet;
	}		
	
	public void toggleUserStatus(String userName) throws N2bbException {		
		n2bbLog.debug("enter user... "+userName);
		Connection con = null;
		PreparedStatement pstmt = null;
		try{		
			con = getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");
				
			
			String query = "select status from "+USER_TABLE+" where user_name = ?";
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, userName);
			ResultSet rs = pstmt.executeQuery();			
			int newStatus;
			if( rs.next() )
				newStatus = rs.getInt(1) == 1 ? 0 : 1;
			else{
				n2bbLog.error("user not found");
				throw new N2bbException("error.securityManager.userNotFound");
			}
			rs.close(); pstmt.close();
						
			// The read and the update run as two separate statements on one connection, with no
			// transaction around them.
			query = "update "+USER_TABLE+
					" set status = ? where user_name = ?";
			pstmt = con.prepareStatement(query);
			pstmt.setInt(1, newStatus);
			pstmt.setString(2, userName);
			pstmt.executeUpdate();
		}
		catch (Exception e) {
			throw wrappedException(e);
		}		
		finally {
			closeStatement(pstmt); closeConnection(con); 
		}
	}	

	/**
	 * uses its own database connection to update password
	 * 
	 * @param userName
	 * @param pass
	 * @throws N2bbException
	 */
	public void setPassword(String userName, String pass, boolean encrypt) throws N2bbException {
		n2bbLog.debug("enter user... "+userName);		
		Connection con = null;			
		try{
			con = getDataSource().getConnection();
			if(con == null)
				throw new N2bbException("error.userManager.databaseNoConnection");
				
			// Delegates to the connection overload, then closes the connection it opened.
			setPassword(userName, pass, encrypt, con);
		}
		catch (Exception e) {
			throw wrappedException(e);
		}		
		finally {
			closeConnection(con); 
		}
	}	

    public void changeExpiredPassword(String username, String newPassword) throws IdenticalPasswordException, N2bbException{
            Connection con = null;
            try {
                    con = getDataSource().getConnection();
                    if(con == null)
                            throw new N2bbException("error.userManager.databaseNoConnection");
                    // The new password is compared by digest with the stored one; an equal digest
                    // throws IdenticalPasswordException and nothing is written.
                    if(!isPasswordSame(username, newPassword, con))
                        setPassword(username, newPassword, true, con);
                    else throw new IdenticalPasswordException();
            }
            catch (SQLException e) {
                    // Only SQLException is caught here, from getConnection; N2bbException from the
                    // helpers passes through unchanged.
                    throw wrappedException(e);
            }		
            finally {
                    closeConnection(con);
            }
    }

    private boolean isPasswordSame(String userName, String password, Connection con) throws N2bbException {

            String query = "select USER_NAME from "+USER_TABLE+" where user_name = ? " + 
                                                    " and   user_pass = ?";
            PreparedStatement pstmt = null;
            boolean different = false;
            try{
                    pstmt = con.prepareStatement(query);
                    pstmt.setString(1, userName);
                    pstmt.setString(2, DigestUtil.Digest(password, "SHA"));
                    // True when a row matches both the name and the SHA digest, meaning the new
                    // password equals the current one.
                    different = pstmt.executeQuery().next();
            } catch (SQLException e){
                    throw wrappedException(e);
            } finally {
                    closeStatement(pstmt);
            }
            return different;
    }

	public void setPassword(String userName, String pass, boolean encrypt, Connection con) throws N2bbException {
		n2bbLog.debug("enter user... "+userName);		
			
		PreparedStatement pstmt=null;
		try{				
			String query = "update "+USER_TABLE+
					" set user_pass = ?," +
					"     PASSWORD_MODIFIED_DATE = ? " + 
                                        " where user_name = ?";
			pstmt = con.prepareStatement(query);
			// With encrypt false the value is stored as given; updateUser uses this to restore a
			// digest that is already hashed.
			if(encrypt)
				pstmt.setString(1, DigestUtil.Digest(pass, "SHA"));
			else
				pstmt.setString(1, pass);
			// Every password write also resets PASSWORD_MODIFIED_DATE to now.
			pstmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			pstmt.setString(3, userName);
			pstmt.executeUpdate(); pstmt.close();
		}
		catch (Exception e) {
			throw wrappedException(e);
		}		
		finally {
			// the connection is closed by the caller
			closeStatement(pstmt);			
		}
	}		
	
	private N2bbException wrappedException(Exception e){
        // An N2bbException keeps its own message key; other exceptions are logged and mapped to a
        // generic key.
        if( e instanceof N2bbException ){
	        n2bbLog.error("n2bb exception - message... "+e.getMessage(), e);
            return (N2bbException)e;
        }
        else if(e instanceof SQLException){
            n2bbLog.error("SQLException - message... "+e.getMessage(), e);
            return new N2bbException("error.userManager.databaseAccessError");
        } else {
            n2bbLog.error(e.getMessage(), e);
            return new N2bbException("error.other");            
        }
    }
	

	private static String getStatusString(int statusCode){
		// 1 maps to "A" and any other code to "I", the reverse of createUser's status mapping.
		return statusCode == 1 ? "A" : "I";
	}
	
	private void closeConnection(Connection con){
        if( con != null ){
            try{
                con.close();
            } catch (SQLException e) {}
        }	
	}	
	
	private void closeStatement(Statement statement){
        if( statement != null ){
            try{
                statement.close();
            } catch (SQLException e) {}
        }

	}
	
	private void closeResultSet(ResultSet rs){
        if( rs != null ){
            try{
                rs.close();
            } catch (SQLException e) {}
        }	
	}	

}
