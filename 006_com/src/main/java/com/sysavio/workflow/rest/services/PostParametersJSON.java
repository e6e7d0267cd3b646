/*
 * A string-to-string map type that Jackson can fill from a flat JSON object of POST parameters.
 */
package com.sysavio.workflow.rest.services;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties (ignoreUnknown = true)
public class PostParametersJSON extends HashMap <String, String>
{
	private static final long serialVersionUID = 1L;
}
