// Stand-in for the maker's utility library (jp.ac.tokushima_u.db.common): a pool of worker threads.
package jp.ac.tokushima_u.db.common;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Runs queued tasks on up to a given number of worker threads. */
public class TaskWorkers {
  /** One queued task. */
  public interface WorkerTask {
    void run();
  }

  private final int workers;
  private final Deque<WorkerTask> queue = new ArrayDeque<>();
  private int queueSize = Integer.MAX_VALUE;
  private boolean keepAlive = false;
  private boolean daemon = false;
  private int priority = Thread.NORM_PRIORITY;
  private int threads = 0;
  private int idle = 0;
  private long queued = 0;
  private long finished = 0;

  public TaskWorkers(int workers) {
    this.workers = Math.max(1, workers);
  }

  /** startWorker waits while this many tasks are queued. */
  public synchronized void setTaskQueueSize(int size) { queueSize = Math.max(1, size); }
  /** Idle workers wait for more tasks instead of ending. */
  public synchronized void setWorkerKeepAlive(boolean keep) { keepAlive = keep; }
  public synchronized void setWorkerAsDaemon(boolean d) { daemon = d; }
  public synchronized void setWorkerPriority(int p) { priority = p; }

  public <T> void startWorker(Consumer<T> task, T t) {
    queue(() -> task.accept(t));
  }

  public <T, U> void startWorker(BiConsumer<T, U> task, T t, U u) {
    queue(() -> task.accept(t, u));
  }

  private synchronized void queue(WorkerTask task) {
    while (queue.size() >= queueSize) pause();
    queue.addLast(task);
    ++queued;
    if (queue.size() > idle && threads < workers) {
      ++threads;
      Thread thread = new Thread(this::work, "TaskWorker-" + threads);
      thread.setDaemon(daemon);
      thread.setPriority(priority);
      thread.start();
    }
    notifyAll();
  }

  private void work() {
    for (;;) {
      WorkerTask task;
      synchronized (this) {
        while (queue.isEmpty()) {
          if (!keepAlive) { --threads; return; }
          ++idle; pause(); --idle;
        }
        task = queue.removeFirst();
        notifyAll();
      }
      try {
        task.run();
      } catch (RuntimeException ex) {
        ex.printStackTrace(System.err);
      } finally {
        synchronized (this) { ++finished; notifyAll(); }
      }
    }
  }

  /** Returns when every task queued so far has run. */
  public synchronized void waitForWorkers() {
    long target = queued;
    while (finished < target) pause();
  }

  private void pause() {
    try {
      wait();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(ex);
    }
  }
}
