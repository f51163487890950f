/*
 * JUnit tests that pin down how TaskQueueManager routes entries between memory and storage, using
 * the Example store and storage. Each test calls start to build a fresh store, storage, listener
 * and manager, then checks queue order, stored counts and notifier events. The task field is
 * shared across start calls within one test, so stopping it carries into later starts.
 */
package app.taskqueue;

import static org.junit.Assert.*;

import app.taskqueue.Example.MemoryStorage;
import app.taskqueue.Example.MemoryStore;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class TaskQueueManagerTest {
	/**
	 * Type t and count 3 are what the restore test expects to see recorded for this task.
	 */
	private Task task = new Task("k", "t", 3, true);
	private List<String> events = new ArrayList<String>();
	private MemoryStore store;
	private MemoryStorage storage;
	private TaskQueueManager manager;

	/**
	 * Each call creates a new store object, so forStore returns a new notifier with only this
	 * listener. The events list is not reset and accumulates across calls.
	 */
	private void start(int queueLimit, boolean storeEnabled, String... data) {
		store = new MemoryStore(queueLimit);
		storage = new MemoryStorage(storeEnabled);
		store.tasks.put("k", task);
		TaskNotifier.forStore(store).addListener(new TaskNotifier.Listener() {
			public void taskAdded(Task added) {
				events.add("added " + added.getKey());
			}

			public void taskRemoved(String key) {
				events.add("removed " + key);
			}
		});
		manager = new TaskQueueManager(store, storage);
		for (String entry : data) {
			manager.addTask(task, new QueueEntry(entry));
		}
	}

	private String poll() {
		QueueEntry queueEntry = manager.poll(task);
		return queueEntry == null ? null : queueEntry.getData();
	}

	private int stored(String key) {
		// Counts by draining up to 100 entries, so it removes what it counts and a second call
		// returns 0.
		return storage.loadTasks(key, "t", 100, 0).size();
	}

	@Test
	public void addTaskKeepsLimitPlusOneInMemoryAndPollGivesThemInOrder() {
		// Limit 2 keeps a, b and c in memory in order and sends d to storage. All four entries
		// still fire an added event.
		start(2, false, "a", "b", "c", "d");
		assertEquals(3, manager.size(task));
		assertEquals(4, events.size());
		assertEquals("a", poll());
		assertEquals("b", poll());
		assertEquals("c", poll());
		assertNull(poll());
		assertEquals(1, stored("k"));
	}

	@Test
	public void loadFromStorageBringsAtMostCountUntilNoneLeft() {
		start(2, false);
		storage.save("k", "t", new QueueEntry("a"));
		storage.save("k", "t", new QueueEntry("b"));
		manager.loadFromStorage(task, 1);
		assertEquals("a", poll());
		// Memory is empty after a load of 1 even though b is still stored, because poll never
		// reads storage.
		assertNull(poll());
		manager.loadFromStorage(task, 1);
		assertEquals("b", poll());
		assertFalse(manager.hasPending(task));
	}

	@Test
	public void hasPendingCountsStoredEntries() {
		start(2, false);
		storage.save("k", "t", new QueueEntry("a"));
		assertTrue(manager.hasPending(task));
	}

	@Test
	public void removeTaskDrainsToStorageAndDeletesOnlyNonDurable() {
		start(2, false, "a");
		Task other = new Task("o", "t", 1, false);
		store.tasks.put("o", other);
		manager.addTask(other, new QueueEntry("b"));
		// k is durable and stays in the store. o is not durable, so it is deleted and its removal
		// is the last event.
		manager.removeTask(task);
		manager.removeTask(other);
		assertEquals(1, stored("o"));
		assertNotNull(store.getTask("k"));
		assertNull(store.getTask("o"));
		assertEquals("removed o", events.get(events.size() - 1));
	}

	@Test
	public void shutdownDrainsAndFlushesThenSendsNewEntriesToStorage() {
		start(2, false, "a");
		// After shutdown, a is drained to storage and b is saved directly rather than queued,
		// giving two stored.
		manager.shutdown();
		assertEquals(1, storage.flushes);
		manager.addTask(task, new QueueEntry("b"));
		assertNull(poll());
		assertEquals(2, stored("k"));
	}

	@Test
	public void restoreTasksRestoresEachTaskTypeAndCount() {
		start(2, false);
		store.tasks.put("o", new Task("o", "u", 4, false));
		manager.restoreTasks();
		assertEquals(Integer.valueOf(3), store.restored.get("t"));
		assertEquals(Integer.valueOf(4), store.restored.get("u"));
	}

	@Test
	public void addTaskSendsToStorageWhenStoppedStoreEnabledOrLimitZero() {
		// Enabled storage sends even the first entry to storage. The next start shows that a queue
		// limit of 0 does the same.
		start(2, true, "a");
		assertEquals(1, stored("k"));
		start(0, false, "a");
		assertEquals(1, stored("k"));
		events.clear();
		// Stopping the shared task before start means the entry is stored, not queued, and no
		// added event fires.
		task.setStopped(true);
		start(2, false, "a");
		assertNull(poll());
		assertEquals(1, stored("k"));
		assertTrue(events.isEmpty());
	}
}
