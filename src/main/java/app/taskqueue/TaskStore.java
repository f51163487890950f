/*
 * Caller-supplied registry of tasks by key, with the queue limit and a hook that rebuilds a queue
 * from a type and count.
 */
package app.taskqueue;

import java.util.Map;

/**
 * 任务的store，由调用方实现
 */
public interface TaskStore {
	/**
	 * 开启存储的最小任务队列数
	 */
	int getQueueLimit();

	Map<String, Task> getTasks();

	Task getTask(String key);

	void deleteTask(String key);

	/**
	 * 按类型和数量恢复一个Task的队列
	 */
	void restoreQueue(String type, int count);
}
