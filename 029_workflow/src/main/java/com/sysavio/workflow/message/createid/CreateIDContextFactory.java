/*
 * Hands out ICreateIdGenerator objects, each a new generator returning random java.util.UUID
 * strings.
 */
package com.sysavio.workflow.message.createid;

import com.sysavio.workflow.message.command.ICreateIdGenerator;

/**
 * 
 * Factory creating ICreateIdGenerator objects
 * 
 */
public class CreateIDContextFactory {

	public static ICreateIdGenerator createJavaUUIDGenerator() {
		return new JavaUUIDGenerator();
	}

}
