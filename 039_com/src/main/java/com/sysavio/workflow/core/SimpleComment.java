package com.sysavio.workflow.core;

import java.io.Serializable;
import java.util.Date;

/**
 * Plain form of a token comment, written to and read from JSON: who or what made it (the comment
 * type), when, and its text.
 */
public class SimpleComment implements Serializable {

    private static final long serialVersionUID = -3001553416826371459L;
    private String commentType;
    private Date time;
    private String message;

    public String getCommentType() {
        return commentType;
    }

    public void setCommentType(String commentType) {
        this.commentType = commentType;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
