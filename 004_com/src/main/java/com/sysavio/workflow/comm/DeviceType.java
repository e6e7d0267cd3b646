/*
 * Enumerates four device kinds: TCP, EJB, FTP and HTTP.
 */
package com.sysavio.workflow.comm;

public enum DeviceType { 
	TCP, 
	EJB, 
	FTP, 
	HTTP };
