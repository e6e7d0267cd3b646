/*
 * Kinds of field value that search and sort parameters are built with.
 */
package com.sysavio.workflow.driver.search;

public enum SearchType
{
	NUMERIC,
	DATE,
	STRING,
	PROCESSSTATUS
}
