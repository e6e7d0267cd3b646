package com.evtario.util;

public class Match {
  public Match() {
  }

  /**
   * '?' matches one character, '*' matches any run, and '+' separates alternatives. A null or
   * empty pattern matches everything. originalStr must not be null.
   */
  public static boolean isMatch(String originalStr, String searchStr) {
    if (searchStr == null || searchStr.equals("") || originalStr.equals(searchStr)) {
      return true;
    }

    // Splits at the first '+' and recurses, so "a+b+c" tries "a", then "b+c".
    if (searchStr.indexOf('+') != -1) {
      int index = searchStr.indexOf('+');
      String first = searchStr.substring(0, index);
      String second = searchStr.substring(index + 1);
      if (!isMatch(originalStr, first)) {
        return isMatch(originalStr, second);
      } else {
        return true;
      }
    }

    int oLength = originalStr.length();
    int sLength = searchStr.length();
    int oCount = 0;
    int sCount = 0;

    // Consumes the longest prefix where pattern characters are literal or '?'.
    while (sCount < sLength && oCount < oLength) {
      if (searchStr.charAt(sCount) == originalStr.charAt(oCount)) {
        oCount++;
        sCount++;
      } else if (searchStr.charAt(sCount) == '?') {
        oCount++;
        sCount++;
      } else {
        break;
      }
    }

    // With the pattern used up, the match holds only if the whole string was consumed too.
    if (sCount == sLength) {
      if (oCount < oLength) {
        return false;
      } else {
        return true;
      }
    } else {
      // Consecutive stars are skipped, then the rest of the pattern is searched anywhere in the
      // remaining string.
      if (searchStr.charAt(sCount) == '*') {

        //finding a non-star
        while (sCount < sLength && searchStr.charAt(sCount) == '*') {
          sCount++;
        }

        if (sCount == sLength) {
          //rest are *'s ... it is a match
          return true;
        } else {
          //checking in the original string
          return isMatchStar(originalStr.substring(oCount), searchStr.substring(sCount));
        }

      } else {

        //character mismatch
        boolean result = false;

        //in case of ?
        if (oCount == oLength) {
          //end of the original string
          //a remaining ? still needs one character, so nothing left can match
          while (sCount < sLength && searchStr.charAt(sCount) == '?') {
            sCount++;
          }

          if (sCount == sLength) {
            result = false;
          }

        } else {

          if (oCount < oLength) {
            //checking the rest with oCount+1
            while (sCount < sLength && searchStr.charAt(sCount) == '?') {
              sCount++;
              oCount++;
            }

            if (oCount >= oLength && sCount == sLength) {
              result = true;
            }

          }
        }
        return result;

      }

    }

  }

  /**
   * Expects searchStr to start with a non-star character. For each start position, finds a growing
   * prefix of the pattern in originalStr and reruns isMatch from that point. For example, "xxabc"
   * with "abc" matches at index 2.
   */
  public static boolean isMatchStar(String originalStr, String searchStr) {
    int oLength = originalStr.length();
    int sLength = searchStr.length();
    int oCount = 0;
    int sCount = 0;
    int startNo = 0;
    int count,index;
    String matchString;

    //Note: when we say match, we mean to say pattern match

    /* we try to find a substring in searchstr that matches the originalstr
     * with increasing length search pointers.
     * we start from executing the code with *(pattern to be matched in the strings)
     * which prohibits us falsely returning true.  */

    /* we will first try to find the starting character of the substring in originalstr
     * that matches with starting character of searchstr */

    while (startNo >= 0 && startNo < oLength) {
      /*We try to match substrings starting with startNo of searchstr of length
       * count+1 in originalstr.  If it matches then testing from the next
       * matching character onwards testing whether the rest of it
       * matches with the corresponding substring in searchstr.
       */

      for (count=0;(count+1) <=  sLength; count++) {
        matchString = searchStr.substring(0,count+1);

        index = indexOfWild(originalStr, matchString, startNo);

        if (index == -1) {
          break;
        } else {
          if (Match.isMatch(originalStr.substring(index), searchStr)) {
            return true;
          }
        }

      }
      // Moves to the next occurrence of the pattern's first character. -1 ends the loop.
      startNo = indexOfWild(originalStr, searchStr.substring(0,1), startNo+1);

    }

    //if we didn't find see anything ....
    return false;

  }

  // Like indexOf, but a '?' in pattern matches any single character.
  private static int indexOfWild(String str, String pattern, int from) {
    for (int i = Math.max(from, 0); i + pattern.length() <= str.length(); i++) {
      int j = 0;
      while (j < pattern.length()
          && (pattern.charAt(j) == '?' || pattern.charAt(j) == str.charAt(i + j))) {
        j++;
      }
      if (j == pattern.length()) {
        return i;
      }
    }
    return -1;
  }

}
