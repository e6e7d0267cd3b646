package com.sysavio.workflow.message;

import java.io.Serializable;

/**
 * A message key: the id of the token a request was sent for. The response
 * carries the same key back, so that it can be matched with its request.
 * 
 */
public class MessageKeyImpl implements IMessageKey, Serializable {

	private static final long serialVersionUID = -2405617735216413297L;

	private String key;

	public MessageKeyImpl(String key) {
		this.key = key;
	}

	public MessageKeyImpl(long tokenId) {
		this(Long.toString(tokenId));
	}

	public boolean equals(Object obj) {
		if (obj instanceof MessageKeyImpl) {
			return key != null && key.equals(((MessageKeyImpl) obj).key);
		}
		return false;
	}

	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

	/**
	 * Returns the key text, which is what the marshaller writes and what
	 * the token lookups parse.
	 */
	public String toString() {
		return key;
	}
}
