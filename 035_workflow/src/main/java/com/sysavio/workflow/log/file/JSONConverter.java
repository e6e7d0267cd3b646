/*
 * Converts between JSON streams or files and string-keyed maps using Jackson's ObjectMapper.
 * Deserializer relies on read, and write creates any missing parent directories before writing.
 */
package com.sysavio.workflow.log.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Reads and writes field maps as JSON.
 */
public class JSONConverter {

	/**
	 * Any parse or I/O failure is swallowed and an empty map is returned, so bad input looks the
	 * same as an empty object. The caller's stream is closed through the buffered wrapper.
	 */
	public static Map<String,Object> read(InputStream is) {
		InputStream in = null;
		Map<String, Object> deserialized = new HashMap<String, Object>();
		try {
			in = new BufferedInputStream(is);
			ObjectMapper mapper = new ObjectMapper();
			deserialized = mapper.readValue(in, new TypeReference<HashMap<String,Object>>(){});
		} catch ( Exception e) {
			
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return deserialized;
	}
	
	public static Map<String,Object> read(File file) {
		// A zero-length file gives an immutable empty map without being opened; a missing file
		// gives an empty mutable map.
		if (file.length() == 0) return Collections.emptyMap();
		Map<String, Object> deserialized = new HashMap<String, Object>();
		try {
			deserialized = read(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			
		}
		return deserialized;
	}
	
	public static void write(Map<String, Object> serialized, File file) {
		OutputStream out = null;
		try {
			File parent = file.getParentFile();
			parent.mkdirs();
			out = new BufferedOutputStream(new FileOutputStream(file));
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(out, serialized);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Flushing before close pushes the buffered bytes to the file. Failures here surface
			// as RuntimeException, like failures while writing.
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
}
