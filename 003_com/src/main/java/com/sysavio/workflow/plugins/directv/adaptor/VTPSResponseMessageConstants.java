package com.sysavio.workflow.plugins.directv.adaptor;

/**
 * This is an Enum containing the Strings used in the VTPS messages
 */
public enum VTPSResponseMessageConstants {

	Disconnect,
	ResponseTimeout,
	PING,
	PONG,
	OK,
	STOPPED_BY_USER,
	STATUS_MESSAGE_FAKE_UID,
	CONTENT;

	/**
	 * Two constants map to other text. The rest return their name, so PING and PONG must match the
	 * wire text exactly.
	 */
	@Override
	public String toString() {
		if(this.name() == STOPPED_BY_USER.name()){
			return "Stopped by user.";
		} else if(this.name() == STATUS_MESSAGE_FAKE_UID.name()) {
			return "030103";
		}
		else {
			return this.name();
		}
	}
}
