package com.sysavio.workflow.rest.util;

/**
 * One error of a REST error response: an optional code such as "AB-123" and its message. The
 * text form is the message.
 */
public class Error {
    private String code;
    private String message;

    public Error() {
    }

    public Error(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
