package com.sysavio.workflow.web;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The token information that the SSO provider's validate endpoint returns for a valid token.
 * Only the user name is kept; the other fields of the answer are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenInfo {

    private String user_name;

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }
}
