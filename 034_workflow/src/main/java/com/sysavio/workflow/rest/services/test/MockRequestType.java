/*
 * HTTP methods a test can pass to execute for a mock request.
 */
package com.sysavio.workflow.rest.services.test;

public enum MockRequestType
{
    GET,
    POST,
    PUT,
    DELETE
}
