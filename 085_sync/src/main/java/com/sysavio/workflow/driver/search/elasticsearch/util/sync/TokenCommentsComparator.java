package com.sysavio.workflow.driver.search.elasticsearch.util.sync;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import org.jbpm.graph.exe.Comment;

/**
 * Orders the comments of a token from the latest to the earliest, so that the first comment after
 * sorting is the token's latest one. Comments without a time come last.
 */
public class TokenCommentsComparator implements Comparator<Comment>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Comment c1, Comment c2) {
        Date t1 = c1.getTime();
        Date t2 = c2.getTime();
        if (t1 == null || t2 == null) {
            return t1 == t2 ? 0 : (t1 == null ? 1 : -1);
        }
        return t2.compareTo(t1);
    }
}
