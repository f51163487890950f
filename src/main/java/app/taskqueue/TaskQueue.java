/*
 * Concurrent in-memory FIFO of one task's entries, tagged with a type and with a flag that records
 * whether storage still holds entries for its key.
 */
package app.taskqueue;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 一个Task在内存中的消息队列
 */
public class TaskQueue extends ConcurrentLinkedQueue<QueueEntry> {
	private String type;
	// True while storage holds entries for this queue's key.
	private boolean persisted = false;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	public boolean needsLoad() {
		return persisted;
	}
}
