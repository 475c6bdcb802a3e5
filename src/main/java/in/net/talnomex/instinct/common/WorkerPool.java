/*
 * Keeps a list of workers for one ThreadManager. Each worker wraps an app thread that polls that
 * manager's task pool. init builds the workers, start launches them once, and stop shuts them
 * down; a started flag makes sure start and stop alternate. The static instance method hands back
 * one shared pool.
 */
package in.net.talnomex.instinct.common;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class WorkerPool {
	private static Object lock = new Object();
	private final ThreadManager threadManager;
	private final AtomicBoolean started = new AtomicBoolean(false);
	private final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * One fewer than the available processors, and at least one: 8 CPUs give 7 workers, 1 CPU
	 * gives 1.
	 */
	private final static int POOL_SIZE = Math.max(1, CPU_COUNT -1);   
	private static WorkerPool instance;
	private LinkedList<Worker> workerPool;
	
	public WorkerPool(ThreadManager threadManager) {
		this.workerPool = new LinkedList<Worker>();
		this.threadManager = threadManager;
	}
	
	public void init() {
		setupPool();
	}
	
	private final AtomicInteger threadCount = new AtomicInteger();
	
	private void setupPool() {
		// The counter is never reset, so a second init adds no more workers.
		while(threadCount.incrementAndGet() <= POOL_SIZE) {
			workerPool.add(new Worker(this.threadManager));
		}
	}
	
	void start() {
		// Only the call that switches started from false to true launches the workers; repeat
		// calls do nothing until stop.
		if(started.compareAndSet(false, true)) {
			for(Worker worker : workerPool) {
				worker.run();
			}
		}
	}
	
	void stop() {
		if(started.compareAndSet(true, false)) {
			for(Worker worker : workerPool) {
				worker.shutdown();
			}
		}
	}
	
	public static class Worker{
		private ThreadManager.TaskWorkerThread executor;
		private ThreadManager threadManager;

		public Worker(ThreadManager threadManager) {
			this.threadManager = threadManager;
			this.executor = (ThreadManager.TaskWorkerThread) this.threadManager.getApplicationThread(threadManager.taskPool, false);
		}

		public void run() {
			// A thread starts only once: after a stop, a new one takes the place of the old.
			if(executor.getState() == Thread.State.TERMINATED) {
				executor = (ThreadManager.TaskWorkerThread) threadManager.getApplicationThread(threadManager.taskPool, false);
			}
			if(! executor.isAlive()) {
				this.executor.start();
			}
		}

		void shutdown() {
			// Clears the wrapper's executing flag, then interrupts its app thread so the poll loop
			// ends.
			this.executor.shutdown();
			this.executor.interrupt();
		}
	}
	
	public static WorkerPool instance(ThreadManager threadManager) {
		synchronized (lock) {
			// The first caller's ThreadManager builds the shared pool, and later calls get that
			// same pool whatever manager they pass.
			if(instance == null) {
				synchronized (lock) {
					instance = new WorkerPool(threadManager);
				}
			}
		}
		return instance;
	}
}
