package com.evtario.util;

public class N2bbUtility {
  /**
   * @return whether the parameter is a valid name, that is, only letters (upper and lower case),
   * digits, apostrophes, spaces, dashes, underscores and dots are allowed.
   */
  public static boolean isName(String name) {
    // Trimmed first, so outer spaces are ignored. Blank input returns true and null throws
    // NullPointerException.
    name = name.trim();
    String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789' -_.";
    for (int i = 0; i < name.length(); i++) {
        if (characters.indexOf(name.charAt(i)) == -1)
          return false;
    }
    return true;
  }

  /**
   * No sign or decimal point is allowed. An empty or blank string returns true.
   */
  public static boolean isDigits(String name) {
    name = name.trim();
    String characters = "0123456789";
    for (int i = 0; i < name.length(); i++) {
        if (characters.indexOf(name.charAt(i)) == -1)
          return false;
    }
    return true;
  }
    
/**
   * @return whether the parameter is a valid login name, that is, only letters (upper and lower case),
   * digits, dashes, underscores and dots are allowed.
 */
    public static boolean isLoginName(String name) {
      // Not trimmed, so any space fails. An empty string returns true.
      String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_";
      for (int i = 0; i < name.length(); i++) {
          if (characters.indexOf(name.charAt(i)) == -1)
            return false;
      }
      return true;
    }


}
