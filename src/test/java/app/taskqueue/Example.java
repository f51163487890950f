/*
 * Runnable demo that plays the library's caller, with in-memory TaskStore and TaskStorage
 * implementations behind a TaskQueueManager. main adds entries, polls them, loads overflow back
 * from storage, removes a task and shuts down. It then restarts with a new manager that restores
 * queues and drains what is left. A listener prints each add and remove event.
 */
package app.taskqueue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 示例：扮演库的调用方，运行每个任务
 */
public class Example {
	public static class MemoryStore implements TaskStore {
		public final Map<String, Task> tasks = new ConcurrentHashMap<String, Task>();
		/**
		 * Counts are summed per type, so two tasks sharing a type restore into one total.
		 */
		public final Map<String, Integer> restored = new ConcurrentHashMap<String, Integer>();
		private final int queueLimit;

		public MemoryStore(int queueLimit) {
			this.queueLimit = queueLimit;
		}

		public int getQueueLimit() {
			return queueLimit;
		}

		public Map<String, Task> getTasks() {
			return tasks;
		}

		public Task getTask(String key) {
			return tasks.get(key);
		}

		public void deleteTask(String key) {
			tasks.remove(key);
		}

		public void restoreQueue(String type, int count) {
			// For example, restoreQueue("t", 3) followed by restoreQueue("t", 4) leaves t mapped
			// to 7.
			restored.merge(type, count, Integer::sum);
		}
	}

	public static class MemoryStorage implements TaskStorage {
		/**
		 * Guarded by the synchronized methods. Each key's deque keeps save order, so loads come
		 * back FIFO.
		 */
		private final Map<String, Queue<QueueEntry>> entries = new HashMap<String, Queue<QueueEntry>>();
		private final boolean storeEnabled;
		public int flushes = 0;

		public MemoryStorage(boolean storeEnabled) {
			this.storeEnabled = storeEnabled;
		}

		public boolean isStoreEnabled() {
			return storeEnabled;
		}

		public synchronized void save(String key, String type, QueueEntry queueEntry) {
			entries.computeIfAbsent(key, k -> new ArrayDeque<QueueEntry>()).add(queueEntry);
		}

		/**
		 * type and timeout are ignored. The loop stops at count or when the key's deque empties,
		 * so the result can be shorter than count, or empty. Holding the same reentrant lock lets
		 * it call hasStored.
		 */
		public synchronized List<QueueEntry> loadTasks(String key, String type, int count, long timeout) {
			List<QueueEntry> loaded = new ArrayList<QueueEntry>();
			while (loaded.size() < count && hasStored(key)) {
				// hasStored has just confirmed the deque is non-empty, so poll never adds null
				// here.
				loaded.add(entries.get(key).poll());
			}
			return loaded;
		}

		public synchronized boolean hasStored(String key) {
			return entries.containsKey(key) && !entries.get(key).isEmpty();
		}

		public synchronized void flush() {
			flushes++;
		}
	}

	public static void main(String[] args) {
		// With limit 2, the tests show three entries kept in memory and later ones sent to
		// storage. Storage is disabled, so that is the only reason entries overflow.
		MemoryStore store = new MemoryStore(2);
		MemoryStorage storage = new MemoryStorage(false);
		TaskNotifier.forStore(store).addListener(new TaskNotifier.Listener() {
			public void taskAdded(Task task) {
				System.out.println("added to " + task.getKey());
			}

			public void taskRemoved(String key) {
				System.out.println("removed " + key);
			}
		});
		Task task = new Task("mail", "email", 5, true);
		store.tasks.put(task.getKey(), task);
		TaskQueueManager manager = new TaskQueueManager(store, storage);
		// The default four entries leave a, b and c in memory and d in storage.
		for (String data : args.length > 0 ? args : new String[] {"a", "b", "c", "d"}) {
			manager.addTask(task, new QueueEntry(data));
		}
		System.out.println("size " + manager.size(task) + ", pending " + manager.hasPending(task));
		pollAll(manager, task);
		// Brings one stored entry, d, back into memory so the next pollAll prints it.
		manager.loadFromStorage(task, 1);
		pollAll(manager, task);
		Task other = new Task("sms", "text", 1, false);
		store.tasks.put(other.getKey(), other);
		manager.addTask(other, new QueueEntry("x"));
		manager.removeTask(other);
		// Per the tests, this drains memory queues into storage and calls flush once.
		manager.shutdown();
		System.out.println("flushes " + storage.flushes);
		// The new manager starts with empty memory queues. The sms task was non-durable and
		// deleted on removal, so only mail's type and count get restored.
		manager = new TaskQueueManager(store, storage);
		manager.restoreTasks();
		System.out.println("restored " + store.restored);
		// 1000 is far above what storage holds, so this loads every remaining entry.
		manager.loadFromStorage(task, 1000);
		pollAll(manager, task);
		task.setStopped(true);
		// A stopped task polls as null.
		System.out.println("stopped task polled " + manager.poll(task));
	}

	private static void pollAll(TaskQueueManager manager, Task task) {
		QueueEntry queueEntry;
		// Stops at the first null. poll only reads memory, so entries still in storage are not
		// printed.
		while ((queueEntry = manager.poll(task)) != null) {
			System.out.println("polled " + queueEntry.getData());
		}
	}
}
