/*
 * Base type for bus events. It carries an EventObject source, a topic, an optional Throwable, a
 * consume flag and two timestamps: createTime, set at construction, and deliverTime, set by the
 * mediator before each colleague receives the event.
 */
package com.sysavio.workflow.core.event;

import java.util.EventObject;

public abstract class WorkflowEvent extends EventObject {

	private static final long serialVersionUID = 243996022140736264L;
	private String topic;
	protected Throwable throwable;
	private static final String TOPIC_DEFAULT = "";
	protected boolean consume; 

	/**
	 * 创建的时间，通常为发送时间
	 */
	private long createTime;

	/**
	 * 投递的时间
	 */
	private long deliverTime;

	protected WorkflowEvent() {
		// EventObject rejects a null source, so the no-argument constructor passes the shared
		// NO_SOURCE object.
		this(NO_SOURCE, TOPIC_DEFAULT);
		this.createTime = System.currentTimeMillis();
	}

	protected WorkflowEvent(Object source) {
		this(source, TOPIC_DEFAULT);
		this.createTime = System.currentTimeMillis();

	}

	protected WorkflowEvent(Object source, Throwable t) {
		// Unlike the other constructors, this one skips the topic check and leaves topic null
		// instead of TOPIC_DEFAULT.
		super(source);
		this.throwable = t;
		this.createTime = System.currentTimeMillis();
	}

	protected WorkflowEvent(Object source, String topic) {
		super(source);
		if (topic == null) {
			throw new IllegalArgumentException("Topic must not be null");
		}
		this.topic = topic;
		this.createTime = System.currentTimeMillis();
	}

	public String getTopic() {
		return topic;
	}

	private static final Object NO_SOURCE = new Object();

	public Throwable getThrowable() {
		return throwable;
	}

	public boolean isConsume() {
		return consume;
	}

	public void setConsume(boolean consume) {
		this.consume = consume;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long receivedTime) {
		this.createTime = receivedTime;
	}

	public long getDeliverTime() {
		return deliverTime;
	}

	public void setDeliverTime(long deliverTime) {
		this.deliverTime = deliverTime;
	}

}
