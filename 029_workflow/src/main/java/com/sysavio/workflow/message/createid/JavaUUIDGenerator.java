package com.sysavio.workflow.message.createid;

import com.sysavio.workflow.message.command.ICreateIdGenerator;

import java.util.UUID;

/**
 * Implement the ICreateIdGenerator using the Java UUID implemetation
 * @see java.util.UUID
 *
 */
public class JavaUUIDGenerator implements ICreateIdGenerator {

	public JavaUUIDGenerator() {

	}

	@Override
	public String newUUID() {
		// Random type 4 UUID in the 36-character form: hex groups of 8-4-4-4-12 digits separated
		// by hyphens.
		return UUID.randomUUID().toString();
	}

}
