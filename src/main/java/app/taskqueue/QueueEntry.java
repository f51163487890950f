/*
 * Immutable holder for one queued message's string payload, set at construction.
 */
package app.taskqueue;

/**
 * 队列中的一条消息
 */
public class QueueEntry {
	private final String data;

	public QueueEntry(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
