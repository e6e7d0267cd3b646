/*
 * A jBPM process definition that only adds a set of protection keys. The getter returns the live
 * HashSet, so changes made through it or through addProtectionKey reach the same set until
 * setProtectionKeys replaces it.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.auth.ProtectionKey;

import java.util.HashSet;
import java.util.Set;

import org.jbpm.graph.def.ProcessDefinition;

public class WFSInvisibleTemplate extends ProcessDefinition {

	private static final long serialVersionUID = 6720097763579601376L;

	private Set<ProtectionKey> protectionKeys = new HashSet<ProtectionKey>();

	public Set<ProtectionKey> getProtectionKeys() {
		return protectionKeys;
	}

	public void setProtectionKeys(Set<ProtectionKey> protectionKeys) {
		this.protectionKeys = protectionKeys;
	}

	public void addProtectionKey(ProtectionKey protectionKey) {
		protectionKeys.add(protectionKey);
	}

}
