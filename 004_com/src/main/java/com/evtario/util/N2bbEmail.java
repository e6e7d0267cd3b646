package com.evtario.util;

import com.sysavio.workflow.web.util.N2bbException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses and checks the address on construction and throws N2bbException with a message key at the
 * first broken rule. user and host are set only when every check passes.
 */
public class N2bbEmail {
  private Log n2bbLog = LogFactory.getLog(N2bbSettings.N2BB_LOG);
  private String user = null;
  private String host = null;
  /**
   * Shared cursor into the address. The helpers advance it and must run in order: user, '@',
   * domain, extension.
   */
  private int pos = 0;


  public N2bbEmail(String email) throws N2bbException {
    n2bbLog.debug("enter email... '" + email+"'");
    if (email == null || email.trim().equals("")) {
      throw new N2bbException("error.email.noAddress");
    }
    else {
      // Trimmed first, so surrounding spaces are accepted.
      email = email.trim();
      StringBuffer userTemp = new StringBuffer();
      StringBuffer hostTemp = new StringBuffer();

      try {
        // User portion

        if (email.charAt(pos) == '"') {
          try {
            userTemp.append(validateQuotedUser(email));
          } catch (N2bbException e) {
            throw e;
          }
        }
        else {
          try {
            userTemp.append(validateUnquotedUser(email));
          }
          catch (N2bbException e) {
            throw e;
          }
        }
        n2bbLog.debug("user... '" + userTemp.toString()+"'");
        // An address starting with '@' leaves the user empty.
        if (userTemp.toString().length() == 0) {
          throw new N2bbException("error.email.noUser");
        }

        // Remaining portion

        // Should be the at sign seperating user and host

        if (pos == email.length() || email.charAt(pos) != '@') {
          throw new N2bbException("error.email.noAtAfterUser");
        }

        // Move past @ sign
        pos++;

        // Make sure we're not at the end. No host portion

        if (pos == email.length() || email.charAt(pos) == '.') {
          throw new N2bbException("error.email.noDomain");
        }

        //If there is no dot  issue exception
        if(email.indexOf(".",pos)==-1){
            throw new N2bbException("error.email.noDotAfterDomain");
        }
        try {
          hostTemp.append(validateDomain(email));
        } catch (N2bbException e) {
          throw e;
        }
        n2bbLog.debug("domain without ext... '" + hostTemp.toString()+"'");
        // validateDomain leaves pos on the last dot. If that dot ends the string, there is no
        // extension, as in "a@b.".
        if(pos == email.length()-1){
            throw new N2bbException("error.email.noExt");
         }
        // Puts back the last dot, which validateDomain does not include.
        hostTemp.append('.');

        pos ++;
        try {
          hostTemp.append(validateExtension(email));
        } catch (N2bbException e) {
          throw e;
        }
        n2bbLog.debug("domain with ext... '" + hostTemp.toString()+"'");
      } catch (N2bbException e) {
        n2bbLog.debug("n2bb exception - message... "+e.getMessage());
        throw e;
      }
      catch (Exception afe) {
        n2bbLog.error("exception - message... "+afe.getMessage(), afe);
        throw new N2bbException("error.email.validationFailed");
      }

      user = userTemp.toString();
      host = hostTemp.toString();
    }  // end if else object null
  } // end function

  /**
   * Copies the user from the opening to the closing quote, keeping both quotes. Searching for the
   * closing quote from index 2 requires at least one character between the quotes. pos ends just
   * after the closing quote.
   */
  private String validateQuotedUser(String email) throws N2bbException {
    char c;
    StringBuffer userTemp = new StringBuffer();

    try {
      if (email.indexOf('"',2) == -1) {
        n2bbLog.debug("email has no closing quote or no text between quotes");
        throw new N2bbException("error.email.noQuote");
      } else {
          // Start an open quote. Check for closing quote.
          // Adds open quote

          userTemp.append('"');
          pos++;

          // Iterate past any valid Characters

          for (;;) {
            // Found the closing quote.

            if (email.charAt(pos) == '"') {
              userTemp.append('"');
              pos++;
              break;
            }

            c = email.charAt(pos);

            // Invalid character in check (null,CR,LF,",\)

            if ((c <= 0) || (c == 10) || (c == 13) || (c == '"') || (c == '\\'))
              throw new N2bbException("error.email.invalidQuote");
            userTemp.append(c);

            // Move to next character to process
            pos++;

          }
        }
      }
    catch (N2bbException e) {
      n2bbLog.debug("n2bb exception - message... "+e.getMessage());
      throw e;
    }
    catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.email.validationFailed");
    }
    return userTemp.toString();
  } // end fuction

  /**
   * Copies characters up to the first '@'. Rejects control characters, space, DEL and the listed
   * specials.
   */
  private String validateUnquotedUser(String email) throws N2bbException {
    char c;
    char[] specialChars= {'<','>','(',')','[',']','\\',',',';',':','@','"'};
    StringBuffer userTemp = new StringBuffer();

    try {
      if (email.indexOf("@") == -1){
          n2bbLog.debug("email has no @ sign");
          throw new N2bbException("error.email.noAtAfterUser");
      }

      while (email.charAt(pos) != '@') {
          c = email.charAt(pos);
            /* White space and control characters are not allowed. The ASCII
            values of these Characters are 0-31 decimal; these correspond to
            hex 00-1f and octal 000-037.*/

          if((c<=31)||(c==127)||(c==32))throw new N2bbException("error.email.invalidUnQuote");
          for(int i=0;i<specialChars.length;i++){
            if(c==specialChars[i]) throw new N2bbException("error.email.invalidUnQuote");
          }
          // Valid character, save it.
          userTemp.append(c);

          // Move to next character

          pos++;
        } // While still characters to process
        // This looks at the last character of the user part.
        if (userTemp.length() > 0 && userTemp.charAt(userTemp.length()-1) == '.'){
            throw new N2bbException("error.email.userNameDot");
        }
      } //catch exception thrown from valid method
    catch (N2bbException e) {
      n2bbLog.debug("n2bb exception - message... "+e.getMessage());
      throw e;
    } catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.email.validationFailed");
    } // end catch
    return userTemp.toString();
  } // end function


  private String validateDomain(String email) throws N2bbException {
      char c;
      StringBuffer domainTemp = new StringBuffer();
      String domain = "";
      try {
          // Check for valid server name. 0-9 and a-z and hyphens (-) and dots.

          for (;;) {
              c = email.charAt(pos);
              if ((c >= 'A') && (c <= 'Z') || (c >= 'a') && (c <= 'z') || (c >= '0') && (c <= '9') || c == '-') {
                  domainTemp.append(c);
              }else
                  if (c == '.'){
                    // Two dots in a row are rejected. For the first host character, pos-1 is the
                    // '@'.
                    if (email.charAt(pos-1) == '.'){
                      throw new N2bbException("error.email.consecutiveDots");
                      }
                    else if (email.indexOf(".",pos+1) == -1){
                          // Last dot reached, the rest is the extension
                          domain = domainTemp.toString();
                          // Only the two ends of the whole domain text are checked for hyphens.
                          if(domain.startsWith("-") || domain.endsWith("-")){
                            throw new N2bbException("error.email.domainHyphen");
                          }else{
                            return domain;
                          }
                        }else{
                          domainTemp.append(c);
                        }
                  }else{
                    throw new N2bbException("error.email.invalidDomain");
                }

                // Move to next character

                pos++;

            } // While still characters to process
        }   //catch exception thrown from valid method
        catch (N2bbException e) {
          n2bbLog.debug("n2bb exception - message... "+e.getMessage());
          throw e;
        }   //end catch
        catch (Exception e) {
          n2bbLog.error(e.getMessage(), e);
          throw new N2bbException("error.email.validationFailed");
        }   // end catch
    }   // end function

    /**
     * Letters only, up to the end of the address. pos finishes at the address length.
     */
    private String validateExtension(String email) throws N2bbException {
      char c;
      StringBuffer extTemp = new StringBuffer();
      String ext = "";
      try {
          while (pos != email.length()) {
              c = email.charAt(pos);
              if ((c >= 'A') && (c <= 'Z')||(c >= 'a') && (c <= 'z')){
                  extTemp.append(c);
                  pos++;
                }else{
                  throw new N2bbException("error.email.invalidExt");

                }
          ext = extTemp.toString();
        }
      }catch (N2bbException e) {
            n2bbLog.debug("n2bb exception - message... "+e.getMessage());
            throw e;
          }   //end catch
          catch (Exception e) {
            n2bbLog.error(e.getMessage(), e);
            throw new N2bbException("error.email.validationFailed");
          }   // end catch
          return ext;
    }

} // end class
