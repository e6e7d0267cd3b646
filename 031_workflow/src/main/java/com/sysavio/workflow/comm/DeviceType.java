/*
 * Names five protocol kinds as enum constants, with no further data.
 */
package com.sysavio.workflow.comm;

/**
 * Supported Protocols 
 * 
 */
public enum DeviceType {
	TCP, EJB, FTP, HTTP, URL
}
