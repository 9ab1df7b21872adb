/*
 * Queues Runnables in arrival order and runs at most five at once, each on a new thread. A task
 * reports back through onTaskFinished, which frees its slot and starts the next queued one.
 */
package com.renrino.appviewer.network;

import java.util.ArrayList;

/**
 *	Singleton class responsible for queing network requests
 */
public class RequestThrottler {
	private static RequestThrottler instance;
	private ArrayList<Runnable> runningTasks = new ArrayList<Runnable>();
	private ArrayList<Runnable> queuedTasks = new ArrayList<Runnable>();
	
	public static synchronized RequestThrottler getInstance() {
		if (instance == null) {
			instance = new RequestThrottler();
		}
		
		return instance;
	}
	
	private void startNextTask() {
		if (!queuedTasks.isEmpty()) {
			Runnable next = queuedTasks.get(0);
			queuedTasks.remove(0);
			runningTasks.add(next);
			new Thread(next).start();
		}
	}
	
	public synchronized void enqueue(Runnable task) {
		queuedTasks.add(task);
		// For example, six quick enqueues start five threads and leave the sixth waiting.
		if (runningTasks.size() < 5) {
			startNextTask();
		}
	}
	
	public synchronized void onTaskFinished(Runnable task) {
		runningTasks.remove(task);
		startNextTask();
	}
}
