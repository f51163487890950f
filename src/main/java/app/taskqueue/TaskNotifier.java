/*
 * Broadcasts task add and remove events to registered listeners, keeping one notifier per
 * TaskStore object in a static map. Callers get the notifier through forStore and register
 * listeners on it. Each notify call then runs every listener on the calling thread, in
 * registration order.
 */
package app.taskqueue;

import com.google.common.collect.MapMaker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 任务的增删通知，每个TaskStore一个
 */
public class TaskNotifier {
	// Weak keys: one notifier per store object, dropped with it.
	private static final Map<TaskStore, TaskNotifier> notifiers = new MapMaker().weakKeys().makeMap();
	// Copied on write so a listener can be added while a notification runs.
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public interface Listener {
		void taskAdded(Task task);

		void taskRemoved(String key);
	}

	/**
	 * 获取store的通知器，每次返回同一个
	 * @param taskStore
	 */
	public static TaskNotifier forStore(TaskStore taskStore) {
		// Guava weak keys compare by identity, so each distinct store object gets its own notifier
		// even when two stores are equal by equals.
		return notifiers.computeIfAbsent(taskStore, store -> new TaskNotifier());
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void notifyAdded(Task task) {
		// A listener that throws ends the loop, so later listeners are skipped and the exception
		// reaches the caller.
		for (Listener listener : listeners) {
			listener.taskAdded(task);
		}
	}

	public void notifyRemoved(String key) {
		for (Listener listener : listeners) {
			listener.taskRemoved(key);
		}
	}
}
