package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.message.command.ICreateIdGenerator;

/**
 * 
 * Factory creating ICreateIdGenerator objects
 * 
 */
public class CreateIDContextFactory {

	/**
	 * Each call returns a new generator; no instance is cached or shared.
	 */
	public static ICreateIdGenerator createJavaUUIDGenerator() {
		return new JavaUUIDGenerator();
	}

}
