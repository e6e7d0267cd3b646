/*
 * Writes one object as JSON at the requested detail level.
 */
package com.sysavio.workflow.rest.util;

import java.io.IOException;

public interface IJSONSerializer {

	void serialize(RepresentationDetail detail) throws IOException;
	
}
