/*
 * Reads a classpath resource fully into a String, closing the stream through try-with-resources;
 * IOUtils.toString(InputStream) decodes with the platform default charset, and a missing resource
 * surfaces as an IOException.
 */
package com.sysavio.workflow.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ClassPathResource;

/**
 * Utility access to resource text files
 */
public class TextUtils {
	public static String loadText(String classPath) throws IOException{
		ClassPathResource c =new ClassPathResource(classPath);
		try (InputStream in = c.getInputStream()) {
			return IOUtils.toString(in);
		}
	}
}
