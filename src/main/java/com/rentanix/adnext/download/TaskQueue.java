/*
 * Starts Runnables on new threads. Each one is appended to pending and started while running holds
 * fewer than 5 entries, and the pending list is the lock for both lists.
 */
package com.rentanix.adnext.download;

import java.util.ArrayList;

public final class TaskQueue {
	private static TaskQueue instance = null;

	ArrayList<Runnable> running = new ArrayList<>();
	/** Guards both lists. */
	final ArrayList<Runnable> pending = new ArrayList<>();

	public static TaskQueue getInstance() {
		if (instance == null) instance = new TaskQueue();

		return instance;
	}

	/**
	 * Takes the oldest pending task, moves it to running and starts it. A null entry is dropped,
	 * and an OutOfMemoryError while starting takes the task back out of running.
	 */
	final void runNext() {
		synchronized (pending) {
			Runnable run = null;

			try {
				if (!pending.isEmpty()) {
					run = pending.get(0);
					try {
						pending.remove(0);

						if (run != null) {
							running.add(run);
							new Thread(run).start();
						}
					} catch (Exception e) {
					} catch (OutOfMemoryError e) {
						running.remove(run);
					}
				}
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
				running.remove(run);
			}
		}
	}

	public final void enqueue(final Runnable r) {
		synchronized (pending) {
			pending.add(r);

			if (running.size() < 5) runNext();
		}
	}
}
