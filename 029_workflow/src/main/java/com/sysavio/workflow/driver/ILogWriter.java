package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.service.Service;

import java.util.Map;

/**
 * Service that persists log entries given as maps of field name to value.
 */
public interface ILogWriter extends Service {
	/**
	 * Saves the given log entry.
	 * 
	 * @param log
	 */
	public void save(Map<String, Object> log);
}
