package com.sysavio.workflow.message;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.ISource;

/**
 * Messages passed between workflow and the WPC.
 * UID is used to identify the Message type, such as is it control vs. acknowledgment.
 * payload holds the data being passed, which can be in a multi-levelHashMap
 * attachment can be used for non-text items like audio or video.
 * 
 */
public class WorkflowMessage {
	protected IMessageUID uid;
	protected IMessageKey key;
	protected WorkflowPayload payload;
	protected IMessageAttachment attachment;
	protected ISource source;
	protected IDestination responseDestination;
	protected MessageType type;
	protected WPCLCommand command;

	
	// the type is set if we use the static Message Factory to create messages.
	public enum MessageType{
		control, ack, nack, notification, error
	}
	
	public WorkflowMessage(IMessageUID uid ){
		// Messages default to the control type with no key.
		this(uid, null, MessageType.control);
	}
	
	public WorkflowMessage(IMessageUID uid, IMessageKey key ){
		this(uid, key, MessageType.control);
	}
	
	public WorkflowMessage(IMessageUID uid, MessageType type ){
		this(uid, null, type);
	}
	
	public WorkflowMessage(IMessageUID uid, IMessageKey key, MessageType type){
		this.key = key;
		this.uid = uid;
		this.type = type;
		// The payload is never null after construction; setPayload keeps this by substituting an
		// empty payload for null.
		payload = new WorkflowPayload();
	}
	
	public IMessageUID getMessageUID(){
		return uid;
	}
	
	public void setMessageUID(IMessageUID uid){
		this.uid = uid;
	}
	
	public IMessageKey getKey(){
		return this.key;
	}
	
	public void setKey(IMessageKey key){
		this.key = key;
	}

	public WorkflowPayload getPayload(){
		return payload;
	}
	
	public void setPayload(WorkflowPayload payload){
		if( payload == null) payload = new WorkflowPayload();
		this.payload = payload;
	}
	
	public String getValue( String name){
		return payload.getValue(name);
	}

	public void putValue( String name, String value ){
		payload.putValue(name, value);
	}
	
	public MessageType getType(){
		return type;
	}
	
	public void setType(MessageType type){
		this.type = type;
	}
	
	public WPCLCommand getCommand(){
		return this.command;
	}
	
	public void setCommand( WPCLCommand command ){
		this.command = command;
	}
	
	public IMessageAttachment getAttachment(){
		return attachment;
	}
	
	/**
	 * Holds a single attachment, so a second call replaces the first.
	 */
	public void addAttachment( IMessageAttachment attachment ){
		this.attachment = attachment;
	}
	
	public ISource getSource() {
		return source;
	}
	
	public void setSource( ISource source ){
		this.source = source;
	}
	
	public IDestination getResponseDestination() {
		return responseDestination;
	}

	public void setResponseDestination(IDestination responseDestination) {
		this.responseDestination = responseDestination;
	}
	
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Only the UID, the payload and any attachment are printed. Key, type, source and command
		// are left out.
		buf.append("Message [").append(uid).append("], payload=").append(payload);

		if (attachment != null) {
			buf.append(", attachment=").append(attachment);
		}
		return buf.toString();
	}
}
