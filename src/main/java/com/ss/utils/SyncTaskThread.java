package com.ss.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * One worker thread that takes tasks in order: preRunInBackground() runs on the worker, then run()
 * on the main looper. A task already queued is not queued again.
 */
public class SyncTaskThread {
    private final LinkedList<SyncTask> queue = new LinkedList<>();
    // The main looper, since an instance may be built off the main thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Thread worker;
    private SyncTask running;

    public synchronized void push(SyncTask task) {
        if (queue.contains(task)) return;

        queue.add(task);
        if (worker == null) {
            worker = new Thread(this::work, "SyncTaskThread");
            worker.setDaemon(true);
            worker.start();
        }
        notifyAll();
    }

    /**
     * Drops the task from the queue, and its run() if that is pending.
     */
    public synchronized void cancel(SyncTask task) {
        queue.remove(task);
        handler.removeCallbacks(task);
        if (running == task) running = null;
    }

    private void work() {
        while (true) {
            SyncTask task;
            synchronized (this) {
                while (queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                running = task = queue.removeFirst();
            }

            task.preRunInBackground();

            synchronized (this) {
                if (running == task) handler.post(task);
                running = null;
            }
        }
    }

    public static abstract class SyncTask implements Runnable {
        public abstract void preRunInBackground();
    }
}
