package com.sysavio.workflow.util;

import java.util.Comparator;

/**
 * This can be used when setting the comparator of a TreeMap.
 * If the string is equal except for case, then they will be compared as how the regular compareTo in 
 * Strings with case considered.
 *
 * example
 *    TreeMap<String,String> map = new TreeMap<String,String> (new CaseInsensitiveComparator());
 */
public class CaseInsensitiveComparator implements Comparator<String> {
    @Override
    public int compare(String o1, String o2) {
        String s1 = o1;
        String s2 = o2;
        
        // Case is compared only when the upper-cased forms are equal, so "a" < "B", but "a" and
        // "A" still differ ("A" sorts first). A TreeMap therefore keeps both as separate keys.
        // Null arguments throw NullPointerException.
        String s1Upper = s1.toUpperCase();
        String s2Upper = s2.toUpperCase();
        
        //If the string is equal except for case, then they will be compared as how the regular compareTo in 
        //Strings with case considered.
        if (s1Upper.equals(s2Upper)) {
            return s1.compareTo(s2);
        }

        return s1Upper.compareTo(s2Upper);
    }
}
