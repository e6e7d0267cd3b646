/*
 * Offers a space-stripping string helper and gathers the users of every role whose ACL grants
 * either permission id 18 or 19. Both managers are fetched once per instance when it is
 * constructed.
 */
package com.sysavio.workflow.web.util;

import com.evtario.user.UserBean;
import com.sysavio.workflow.web.util.N2bbException;
import com.sysavio.workflow.auth.ACLEntry;
import com.sysavio.workflow.auth.AuthorizationException;
import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.auth.IAuthorizationManager;
import com.sysavio.workflow.auth.Role;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FormBeansHelper {
	 IAuthorizationManager authorizationManager = AuthorizationManager.getInstance(); 
	 com.evtario.security.SecurityManager securityManager = com.evtario.security.SecurityManager.getInstance();
	 
	public static final long PERFORM_OWN_TASK = 18;
	public static final long PERFORM_OTHERS_TASK = 19;
	public static final String REMOVE_SPACES = "RemoveSpaces";
	
	/**
	 * Only REMOVE_SPACES is recognised; any other operation returns null, and a null operation
	 * throws.
	 */
	public String stringHelper(String originalString, String strOperation){
		String modifiedString = null;
		
		if (strOperation.equals(REMOVE_SPACES)){
			modifiedString = removeSpaces(originalString);
		}
		return modifiedString;
	}
	
	private String removeSpaces(String originalString){
			String string = null;
			// Removes only the plain space character, so "a b\tc" becomes "ab\tc".
			string = originalString.replaceAll(" ","");
		return string;
	}
	
	/**
	 * Goes through each ACL entry of each role and adds the users named by that entry's role. The
	 * HashSet merges a user reached through several roles or entries into one element, according
	 * to UserBean equality.
	 */
	public Set<UserBean> populateUsersForResourceTypeHuman() throws AuthorizationException, N2bbException{
		Set<UserBean> userSet = new HashSet<UserBean>();			
		List<Role> roles = this.authorizationManager.getRoles();
		Iterator<Role> i = roles.iterator();
		while (i.hasNext()){
			Role r = i.next();	
			Set<ACLEntry> setAclEntry = r.getACL();			
			Iterator<ACLEntry> j = setAclEntry.iterator();			
			while (j.hasNext()){ 				
				ACLEntry a = j.next();
				if ((a.getPermission().getId() == PERFORM_OWN_TASK ||
					 a.getPermission().getId() == PERFORM_OTHERS_TASK)) {
					 userSet.addAll(securityManager.getUserData(a.getRole().getName()));
				}				
			}
		}
		return userSet;
	}

}
