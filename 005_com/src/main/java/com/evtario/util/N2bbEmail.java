package com.evtario.util;

import com.sysavio.workflow.web.util.N2bbException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates an address left to right with one cursor, pos, shared by the validate methods. Each
 * method leaves pos just past what it consumed, so they must run in this order. Failures throw
 * N2bbException carrying a message key.
 */
public class N2bbEmail {
	
	private Log n2bbLog = LogFactory.getLog("n2bbLog");
 	private String user = null;
 	private String host = null;
 	
 	/**
 	 * Instance state starting at 0, so each address needs a new instance.
 	 */
 	private int pos = 0;	// keeps track of where we're at in validation for each method

 	// constructor throws N2bbException with a message key when the address is invalid

 	public N2bbEmail(String sEmail) throws N2bbException {
 		
 		n2bbLog.debug("enter email... '"+sEmail+"'");

 		//1st, make sure not null or empty
 		if(sEmail == null || sEmail.trim().equals(""))
 			throw new N2bbException("error.email.noAddress");

 		// 2nd, remove leading/trailing whitespace
 		sEmail = sEmail.trim();
 		
 		StringBuffer sbUser = new StringBuffer();
 		StringBuffer sbHost = new StringBuffer();
 		
 		try {	/* a bunch of validation routines */
 			
 			//3rd, get contents from chars before @ sign (user name)
 			
 			if( sEmail.charAt(pos) == '"' ) {
 				try {
 					sbUser.append( validateQuotedUser(sEmail) );
 				} catch( N2bbException e ) {
 					throw e;
 				}
 			} else {
 				try {
 					sbUser.append( validateUnquotedUser(sEmail) );
 				} catch( N2bbException e ) {
 					throw e;
 				}
 			}

 			n2bbLog.debug("user... '"+sbUser.toString()+"'");
 			
 			// Next, make sure we have something
 			if( sbUser.toString().length() == 0 )
 				throw new N2bbException("error.email.noUser");

 			// Check and skip '@' sign
 			if( pos == sEmail.length() || sEmail.charAt(pos) != '@' )
 				throw new N2bbException("error.email.noAtAfterUser");
 			++pos;

 			// 4th, make sure domain is there and all valid chars
 			if( pos == sEmail.length() || sEmail.charAt(pos) == '.' )
 				throw new N2bbException("error.email.noDomain");
 			
 			// validateDomain relies on a '.' after the '@' to stop.
 			if(sEmail.indexOf(".", pos) == -1)
 				throw new N2bbException("error.email.noDotAfterDomain");

 			try {
 				sbHost.append( validateDomain(sEmail) );
 			} catch( N2bbException e ) {
 				throw e;
 			}
 			
 			n2bbLog.debug("domain without ext... '"+sbHost.toString()+"'");

 			// check and skip extension dot
 			if( pos == sEmail.length() - 1 )
 				throw new N2bbException("error.email.noExt");
 			// validateDomain stops on this dot without consuming it.
 			sbHost.append('.');
 			++pos;
 			
 			// 5th, make sure extension is there and all valid chars
 			try {
 				sbHost.append( validateExtension(sEmail) );
 			} catch( N2bbException e ) {
 				throw e;
 			}
 			
 			n2bbLog.debug("domain with ext... '"+sbHost.toString()+"'");

 		} catch ( N2bbException nbe ) {
 			
 			n2bbLog.debug("n2bb exception - message... "+nbe.getMessage());
 			throw nbe;
 			
 		} catch (Exception e) {

 			n2bbLog.error("exception - message... "+e.getMessage(), e);
 			throw new N2bbException("error.email.validationFailed");
 		} 		
 		
 		// not here until all succeed
 		this.user = sbUser.toString();
 		this.host = sbHost.toString();
	}

 	/**
 	 * Expects pos on the opening quote. Searching from index 2 requires a character before any
 	 * closing quote. The returned user keeps both quotes. Running out of input before the closing
 	 * quote is reported as validationFailed.
 	 */
 	private String validateQuotedUser(String sEmail) throws N2bbException {

 		StringBuffer sbUser = new StringBuffer();
 		
		try {
			
			// Check that there is a closing quote on the user name and user not empty
			if(sEmail.indexOf('"', 2) == -1) {
				n2bbLog.debug("email has no closing quote or no text between quotes");
				throw new N2bbException("error.email.noQuote");
			}	
			sbUser.append('"');

			// skip opening "
			++pos;

			// extract everything up to the closing "
			while (true) {
				// closing quote ends the user name
				if( sEmail.charAt(pos) == '"') {
					sbUser.append('"');
					++pos;
					break;
				}

				// Must be a regular user name character, just add
				char c = sEmail.charAt(pos);
				// Inside quotes, only NUL, line breaks, quotes and backslashes are refused.
				if( c <= 0 || c == '\n' || c == '\r' || c == '"' || c == '\\') {
					throw new N2bbException("error.email.invalidQuote");
				}
				sbUser.append(c);
				
				++pos;
			}

		} catch ( N2bbException nbe ) {
			
 			n2bbLog.debug("n2bb exception - message... "+nbe.getMessage());
 			throw nbe;
 			
		} catch ( Exception e ) {
 			n2bbLog.error(e.getMessage(), e);
 			throw new N2bbException("error.email.validationFailed");
		}

 		return sbUser.toString();
 	}

 	/**
 	 * Reads up to the first '@', whose presence is checked first so the loop ends. An address
 	 * starting with '@' returns "", which the constructor reports as noUser.
 	 */
 	private String validateUnquotedUser(String sEmail) throws N2bbException {

 		StringBuffer sbUser = new StringBuffer();
 		
 		// characters not allowed in an unquoted user name
 		char[] ac = { '<', '>', '(', ')', '[', ']', '\\', ',', ';', ':', '@', '"' };

 		try {
 			
 			// Check that there is an '@' sign - if not then we have no user
 			
 			if(sEmail.indexOf("@") == -1) {
 				n2bbLog.debug("email has no @ sign");
 				throw new N2bbException("error.email.noAtAfterUser");
 			}	

 			// extract everything up to the '@' sign
 			while ( sEmail.charAt(pos) != '@' ) {
 				char c = sEmail.charAt(pos);

 				// control characters and spaces are illegal unless quoted
 				if(c <= 31 || c == 127 || c == ' ') {
 					throw new N2bbException("error.email.invalidUnQuote");
 				}

 				// special characters are illegal unless quoted
 				for(int i=0;i<ac.length;++i) {
 					if(c == ac[i]){
 						throw new N2bbException("error.email.invalidUnQuote");
 					}
 				}
 				sbUser.append(c);
 				++pos;
 			}

 			// 3rd, make sure user name doesn't END WITH '.'
 			if( sbUser.length() > 0 && sbUser.charAt(sbUser.length()-1) == '.') {
 				throw new N2bbException("error.email.userNameDot");
 			}

 		} catch ( N2bbException nbe ) {
			
 			n2bbLog.debug("n2bb exception - message... "+nbe.getMessage());
 			throw nbe;
 			
 		} catch ( Exception e ) {
 			n2bbLog.error(e.getMessage(), e);
 			throw new N2bbException("error.email.validationFailed");
 		} 		
 		
 		return sbUser.toString();
 	}
 	
 	private String validateDomain(String sEmail) throws N2bbException {
 		
 		StringBuffer sbDomain = new StringBuffer();
 		String sReturn = "";
 		
 		try {
 			
 			char c = 'x';
 	 		
 			// the constructor has already checked that a '.' follows the domain
 			
 			// draw in rest of domain...

 			while ( true ) {

 				c = sEmail.charAt(pos);

 				// check for the start and end of the domain name or illegal character
 				if ( (c >= 'A' & c <= 'Z') || (c >= 'a' & c <= 'z') || (c >= '0' & c <= '9') || (c == '-') ) {
 					sbDomain.append(c);
 					++pos;
 				} else if( c == '.' ) {
 					// Check it wasn't a consecutive dot
 					if(sEmail.charAt(pos-1) == '.') {
 						throw new N2bbException("error.email.consecutiveDots");
 					}
 					
 					// the last '.' ends the domain; what follows is the extension
 		 			if(sEmail.indexOf(".", pos+1) == -1) {
 	 					sReturn = sbDomain.toString();
 	 		 			// domain name (not extension) cannot START or END with '-'
 	 		 			if( sReturn.startsWith("-") || sReturn.endsWith("-") ) {
 	 		 				throw new N2bbException("error.email.domainHyphen");
 	 		 			}
 		 				break;
 		 			}
 		 			// inner '.' is part of the domain
 	 				sbDomain.append(c);
 	 				++pos;
 				} else {
 					throw new N2bbException("error.email.invalidDomain");
 				}

 			}

 		} catch ( N2bbException nbe ) {
			
 			n2bbLog.debug("n2bb exception - message... "+nbe.getMessage());
 			throw nbe;
 			
 		} catch ( Exception e ) {
 			n2bbLog.error(e.getMessage(), e);
 			throw new N2bbException("error.email.validationFailed");
 		} 		

 		return sReturn;
 	}
 	
 	/**
 	 * Letters only, up to the end of the address. The constructor has already ensured at least one
 	 * character follows the last dot.
 	 */
 	private String validateExtension(String sEmail) throws N2bbException {
 		
 		StringBuffer sbExtension = new StringBuffer();
 		String sReturn = "";
 		
 		try {
 	 			
 			// pos is at the first character after the last '.'
 			while( pos != sEmail.length() ) {
 				char c = sEmail.charAt(pos);
 				if( !((c >= 'A' & c <= 'Z') || (c >= 'a' & c <= 'z')) ) {
 					throw new N2bbException("error.email.invalidExt");
 				} else {
 					sbExtension.append(c);
 					++pos;
 				}
 			}

 			sReturn = sbExtension.toString();

 		} catch ( N2bbException nbe ) {
			
 			n2bbLog.debug("n2bb exception - message... "+nbe.getMessage());
 			throw nbe;
 			
 		} catch ( Exception e ) {
 			n2bbLog.error(e.getMessage(), e);
 			throw new N2bbException("error.email.validationFailed");
 		} 		

 		return sReturn;
 	}
 	
}
