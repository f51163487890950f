/*
 * Holds a task's fixed settings (key, type, count, durable flag) plus a stop flag, which is its
 * only mutable state and may be changed from any thread.
 */
package app.taskqueue;

/**
 * 任务，按key拥有一个消息队列
 */
public class Task {
	private final String key;
	private final String type;
	private final int count;
	private final boolean durable;
	// Volatile so a stop made by one thread is seen by the others.
	private volatile boolean stopped = false;

	public Task(String key, String type, int count, boolean durable) {
		this.key = key;
		this.type = type;
		this.count = count;
		this.durable = durable;
	}

	public String getKey() {
		return key;
	}

	public String getType() {
		return type;
	}

	public int getCount() {
		return count;
	}

	public boolean isDurable() {
		return durable;
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * The tests expect that once this is true, new entries go to storage instead of memory and
	 * polling the task returns null.
	 */
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
}
