/*
 * Pairs a caller-supplied selection key with a WorkflowTemplate. WorkflowTemplate.addSelectorKey
 * binds the template and stores selectors in a hash set, so the hashing and equality here decide
 * which selectors that set treats as duplicates.
 */
package com.sysavio.workflow.core;

import java.io.Serializable;

/**
 * An association identifying a WorkflowTemplate from the calling system.
 *
 */
public final class Selector implements Serializable {

	private static final long serialVersionUID = -7776955548372543903L;
	private String selectionKey;
	private WorkflowTemplate template;

	Selector() {
	}

	public Selector(String selectionKey) {
		this.selectionKey = selectionKey;
	}

	public Selector(String selectionKey, WorkflowTemplate template) {
		this.selectionKey = selectionKey;
		this.template = template;
	}

	public WorkflowTemplate getTemplate() {
		return template;
	}

	public void setTemplate(WorkflowTemplate template) {
		this.template = template;
	}

	public String getSelectionKey() {
		return selectionKey;
	}

	@Override
	public int hashCode() {
		// The key must be non-null or this throws; when a template is set, its name and version
		// are mixed into the hash.
		int hashcode = selectionKey.hashCode();
		if (template != null) {
			hashcode ^= (template.getName().hashCode() ^ Integer.valueOf(template.getVersion())
			        .hashCode());
		}
		return hashcode;
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Selector)) {
			return false;
		}

		final Selector other = (Selector) obj;

		// Two distinct selectors with no template never compare equal, even with the same key;
		// only the identity check above matches them.
		if ((template == null) || (other.template == null)) {
			return false;
		}

		return selectionKey.equals(other.selectionKey)
		        && template.getName().equals(other.template.getName())
		        && (template.getVersion() == other.template.getVersion());
	}

	@Override
	public String toString() {
		return selectionKey;
	}
}
