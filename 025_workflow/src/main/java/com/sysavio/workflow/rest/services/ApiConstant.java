/*
 * Shared string constants for API documentation: a description of the X-API-Version header, a
 * sample-body label, and HTTP status codes paired with their reason phrases.
 */
package com.sysavio.workflow.rest.services;

public class ApiConstant {
    public static final String X_API_VERSION_DESCRIPTION = "The http header to determine the version of the API to be called.";
    public static final String SAMPLE_RESPONSE_BODY = "Sample JSON Response Body";
    /**
     * Codes are strings, not ints. Each RESPONE_CODE_ constant pairs with the RESPONE_DESCRIPTION_
     * constant that has the same suffix, for example RESPONE_CODE_NOT_FOUND "404" with "Not
     * Found".
     */
    public static final String RESPONE_CODE_OK = "200";
    public static final String RESPONE_CODE_ACCEPTED = "202";
    public static final String RESPONE_CODE_BAD_REQUEST = "400";
    public static final String RESPONE_CODE_UNAUTHORIZED = "401";
    public static final String RESPONE_CODE_FORBIDDEN = "403";
    public static final String RESPONE_CODE_NOT_FOUND = "404";
    public static final String RESPONE_CODE_CONFLICT = "409";
    public static final String RESPONE_CODE_PRECONDITION_FAILED = "412";
    public static final String RESPONE_CODE_SERVER_ERROR = "500";
    public static final String RESPONE_CODE_SERVER_UNAVAILABLE = "503";
    public static final String RESPONE_DESCRIPTION_OK = "OK";
    public static final String RESPONE_DESCRIPTION_ACCEPTED = "Accepted";
    public static final String RESPONE_DESCRIPTION_BAD_REQUEST = "Bad Request";
    public static final String RESPONE_DESCRIPTION_UNAUTHORIZED = "Unauthorized";
    public static final String RESPONE_DESCRIPTION_FORBIDDEN = "Forbidden";
    public static final String RESPONE_DESCRIPTION_NOT_FOUND = "Not Found";
    public static final String RESPONE_DESCRIPTION_CONFLICT = "Conflict";
    public static final String RESPONE_DESCRIPTION_PRECONDITION_FAILED = "Precondition Failed";
    public static final String RESPONE_DESCRIPTION_SERVER_ERROR = "Internal Server Error";
    public static final String RESPONE_DESCRIPTION_SERVER_UNAVAILABLE = "Service Unavailable";

    /**
     * The private constructor stops instantiation, so the class only holds static fields.
     */
    private ApiConstant(){
    	
    }
}
