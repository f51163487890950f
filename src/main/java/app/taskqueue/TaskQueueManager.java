/*
 * Keeps one in-memory queue of entries per task key and backs it with a TaskStorage that takes
 * entries whenever in-memory queuing is not allowed. Entries go to storage when the manager or
 * task is stopped, when storing is always on, when queueLimit is 0, or when the queue is already
 * over its limit. Storage can later refill the queue through loadFromStorage. Calls for the same
 * key serialize on an interned key string, while different keys run in parallel. shutdown sets
 * stopped, drains each queue through removeTask and flushes storage.
 */
package app.taskqueue;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
  * 消息队列管理
  *
  */
public class TaskQueueManager {
	private static final Log log = LogFactory.getLog(TaskQueueManager.class);
	
	private Map<String, TaskQueue> queues = new ConcurrentHashMap<String, TaskQueue>();
	
	// 开启存储的最小任务队列数
	private int queueLimit = 10;
	// 是否一直开启
	private boolean storeEnabled  = false;
	private TaskStore taskStore;
	private TaskStorage storage;
	private boolean stopped = false;
	/**
	 * A weak interner gives equal keys one shared String instance, so synchronized blocks on the
	 * same key share one monitor, and keys no longer in use can be collected.
	 */
	private Interner<String> keyInterner = Interners.newWeakInterner();

	/**
	 * 构造函数
	 * @param taskStore 任务的store
	 * @param tStorage 用于持久化/读取入队Task的持久化工具实现
	 */
	public TaskQueueManager(TaskStore taskStore, TaskStorage tStorage) {
		this.taskStore = taskStore;
		storage = tStorage;
		// These values replace the field defaults, so the 10 and false above only show until the
		// constructor finishes.
		queueLimit = taskStore.getQueueLimit();
		storeEnabled = storage.isStoreEnabled();
	}
	
	/**
	 * 按store中已有的Task恢复队列
	 */
	public void restoreTasks() {
		Map<String, Task> tasks = taskStore.getTasks();
		for (String key : tasks.keySet()) {
			Task task = tasks.get(key);
			taskStore.restoreQueue(task.getType(), task.getCount());
		}
	}
	
	/**
	 * 将队列中已有的任务保存到存储
	 */
	public void shutdown() {
		stopped = true;
		log.info("Shutting down task queue.");
		if (queues == null || queues.isEmpty()) {
			return;
		}
		// Keys whose task is no longer in the store are skipped, so their queues are not drained
		// here.
		for (String key : queues.keySet()) {
			Task task = taskStore.getTask(key);
			if (task != null)
				removeTask(task);
		}
		storage.flush();
	}

	/**
	 * 清空队列中的Task
	 * @param task
	 */
	public void removeTask(Task task) {
		String key = task.getKey();
		synchronized(keyInterner.intern(key)) {
			// 删除任务
			if (!task.isDurable()) {
				taskStore.deleteTask(key);
			}
			// The queue leaves the map before draining, so a later call for this key builds a
			// fresh queue through getOrCreateQueue.
			TaskQueue queue = queues.remove(key);
			if (queue != null && queue.size() > 0) {
				QueueEntry entry = null;
				while((entry = queue.poll()) != null) {
					storage.save(key, queue.getType(), entry);
				}
			}
			TaskNotifier.forStore(taskStore).notifyRemoved(key);
		}
	}
	
	/**
	 * 从存储中加载最多count条Task到队列
	 * @param task
	 * @param count
	 */
	public void loadFromStorage(Task task, int count) {
		String key = task.getKey();
		synchronized(keyInterner.intern(key)) {
			// The task is re-read under the lock, so the stop check uses the store's current state
			// rather than the caller's copy.
			task = taskStore.getTask(key);
			if (stopped || task ==null || task.isStopped()) {
				log.info("Queue:" + key + " is stop by load.");
				return;
			}
			TaskQueue queue = getOrCreateQueue(task);
			if (storeEnabled || queue.needsLoad()) {
				List<QueueEntry> entries = storage.loadTasks(key, task.getType(), count, 1000L);
				if (entries == null || entries.isEmpty()) {
					// An empty load clears the persisted flag, marking that storage has nothing
					// left for this queue.
					queue.setPersisted(false);
				} 
				else {
					queue.addAll(entries);
				}
			}
		}
	}
	
	public QueueEntry poll(Task task) {
		String key = task.getKey();
		synchronized(keyInterner.intern(key)) {
			task = taskStore.getTask(key);
			if (stopped || task ==null || task.isStopped()) {
				log.info("Queue:" + key + " is stop by get.");
				return null;
			}
			TaskQueue queue = getOrCreateQueue(task);
			return queue.poll();
		}
	}
	
	/**
	 * 将Task加入队列中
	 * @param task
	 * @param queueEntry
	 */
	public void addTask(Task task, QueueEntry queueEntry) {
		String key = task.getKey();
		synchronized(keyInterner.intern(key)) {
			TaskQueue queue = getOrCreateQueue(task);
			log.info("Get queue " + key + ", count:"+queue.size());
			// With queueLimit 10, a queue of size 11 sends the entry to storage and marks the
			// queue persisted, while size 10 keeps it in memory. A queueLimit of 0 sends every
			// entry to storage.
			if (stopped || task.isStopped() || storeEnabled || queueLimit == 0 ||  queue.size() > queueLimit) {
				log.info("Queue " + key + " save");
				storage.save(key, task.getType(), queueEntry);
				queue.setPersisted(true);
            }else{
			log.info("Queue " + key + "add");
			queue.offer(queueEntry);
            }
			
			if (!stopped && !task.isStopped()) {
				TaskNotifier.forStore(taskStore).notifyAdded(task);
			}
		}
	}
	
	/**
	 * 获取Task的队列中的信息条数
	 * @param task
	 */
	public int size(Task task) {
		// Asking the size for an unknown key creates and registers an empty queue as a side
		// effect.
		TaskQueue taskQueue = getOrCreateQueue(task);
		if (taskQueue != null) {
			return taskQueue.size();
		}
		return 0;
	}
	
	public boolean hasPending(Task task) {
		TaskQueue queue = getOrCreateQueue(task);
		if (queue != null && queue.size() > 0) {
			return true;
		}
		// An empty in-memory queue falls back to asking storage whether entries are stored for the
		// key.
		return storage.hasStored(task.getKey());
	}
	
	/**
	 * 获取Task的队列，不存在时创建
	 * @param task
	 */
	private TaskQueue getOrCreateQueue(Task task) {
		TaskQueue queue;
		String key = task.getKey();
		// The check outside the lock is a fast path, and the recheck inside it stops two threads
		// from each creating a queue for one key.
		if (!queues.containsKey(key)) {
			synchronized(keyInterner.intern(key)) {
				if (!queues.containsKey(key)) {
					queue = new TaskQueue();
					// A new queue starts as persisted when storage already holds entries for the
					// key.
					queue.setPersisted(storage.hasStored(key));
					queue.setType(task.getType());
					queues.put(key, queue);
					log.info("Create queue " + task.getKey());
				}
			}
		}
		return queues.get(key);
	}

	public TaskStorage getStorage() {
		return storage;
	}
}
