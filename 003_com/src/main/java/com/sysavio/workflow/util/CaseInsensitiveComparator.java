/*
 * Orders strings ignoring case, then breaks ties between case variants by ordinary case-sensitive
 * order.
 */
package com.sysavio.workflow.util;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
        String s1 = o1;
        String s2 = o2;
        String s1Upper = s1.toUpperCase();
        String s2Upper = s2.toUpperCase();
        // When "ABC" and "abc" tie here, compareTo decides and "ABC" sorts first.
        if (s1Upper.equals(s2Upper)) {
            return s1.compareTo(s2);
        } else {
            return s1Upper.compareTo(s2Upper);
        }
    }
}
