package com.sysavio.workflow.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A chunk of archive messages processed together, with views of the messages
 * by process id, split into those still in progress and the others.
 * 
 */
public class ArchiveMessageChunk {

	private final List<ArchiveMessage> messages;

	/**
	 * @param capacity the expected number of messages
	 */
	public ArchiveMessageChunk(int capacity) {
		messages = new ArrayList<ArchiveMessage>(capacity);
	}

	/**
	 * Adds a message to the chunk.
	 */
	public void setMessage(ArchiveMessage message) {
		messages.add(message);
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	public List<ArchiveMessage> getArchiveMessageList() {
		return messages;
	}

	/**
	 * Returns all the messages by process id, in chunk order.
	 */
	public Map<Long, ArchiveMessage> getArchiveMessageMap() {
		Map<Long, ArchiveMessage> map = new LinkedHashMap<Long, ArchiveMessage>();
		for (ArchiveMessage message : messages) {
			map.put(message.getProcessId(), message);
		}
		return map;
	}

	/**
	 * Returns the messages of work orders still in progress, by process id.
	 */
	public Map<Long, ArchiveMessage> getInProgressMessageMap() {
		Map<Long, ArchiveMessage> map = new LinkedHashMap<Long, ArchiveMessage>();
		for (ArchiveMessage message : messages) {
			if (message.isInProgress()) {
				map.put(message.getProcessId(), message);
			}
		}
		return map;
	}

	public List<Long> getInProgressMessageWoIds() {
		return getWoIds(true);
	}

	public List<Long> getNotInProgressMessageWoIds() {
		return getWoIds(false);
	}

	private List<Long> getWoIds(boolean inProgress) {
		List<Long> ids = new ArrayList<Long>();
		for (ArchiveMessage message : messages) {
			if (message.isInProgress() == inProgress) {
				ids.add(message.getProcessId());
			}
		}
		return ids;
	}
}
