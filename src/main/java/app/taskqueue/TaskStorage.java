/*
 * Caller-supplied persistence: saves entries per key and type, loads them back in FIFO batches,
 * reports whether any remain, and flushes.
 */
package app.taskqueue;

import java.util.List;

/**
 * 用于持久化/读取入队Task的持久化工具，由调用方实现
 */
public interface TaskStorage {
	boolean isStoreEnabled();

	void save(String key, String type, QueueEntry queueEntry);

	/**
	 * 按入队顺序取出最多count条，timeout为毫秒
	 */
	List<QueueEntry> loadTasks(String key, String type, int count, long timeout);

	boolean hasStored(String key);

	void flush();
}
