package com.sysavio.workflow.message;

import java.io.Serializable;

/**
 * The UID of a WPCL message, with its readable name. A UID is six digits:
 * two for the sending system, two for the receiving system and two for the
 * message number. The workflow server is system "01", so a message whose
 * receiver is another system is outgoing; for example "010706" goes from the
 * workflow server to the file subsystem, while "070107" comes back from it.
 * 
 */
public class MessageUIDImpl implements IMessageUID, Serializable {

	private static final long serialVersionUID = 3866420957716347123L;

	/**
	 * System code of the workflow server.
	 */
	private static final String WORKFLOW_SYSTEM = "01";

	private String uid;

	private String name;

	public MessageUIDImpl(String uid) {
		this(uid, null);
	}

	public MessageUIDImpl(String uid, String name) {
		this.uid = uid;
		this.name = name;
	}

	public String getUID() {
		return uid;
	}

	public String getName() {
		return name;
	}

	/**
	 * A message is outgoing when the receiving system, the third and fourth
	 * digits of the UID, is not the workflow server.
	 */
	public boolean isMessageOutgoing() {
		return uid != null && uid.length() >= 4
				&& !WORKFLOW_SYSTEM.equals(uid.substring(2, 4));
	}

	/**
	 * Two UIDs are equal when their UID text is, whatever their names.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof IMessageUID) {
			return uid != null && uid.equals(((IMessageUID) obj).getUID());
		}
		return false;
	}

	public int hashCode() {
		return uid == null ? 0 : uid.hashCode();
	}

	public String toString() {
		return uid;
	}
}
